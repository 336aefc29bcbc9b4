/*
 * Script-facing database object that forwards every operation to a single DatabaseHelper created
 * in the constructor. Row and column counts and cell getters take no query, so they read whatever
 * state the helper holds from earlier calls such as exec or select. getObjectApiInfo maps script
 * names onto these methods, and getXmlData and getDataByValue expose the helper's data as XML or
 * as a list.
 */
package org.fenmevex.moml.framework.pub.object;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DatabaseHelper;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * 
 * 앱 내부에서 사용할 저장공간 db 객체.
 * 
 *
 */
public class MOMLDBObject extends DeviceBase {
    public static final String OBJ_NAME = "db";
	public static final String OBJ_RESULT_NAME = "db.result";
	public static final String CLASS_NAME =  MOMLDBObject.class.getName();
	private DatabaseHelper database;
	
	public MOMLDBObject(MOMLContext ctx) {
		super(ctx);
		
		// This one helper instance is kept for the object's life and receives every later call.
		database = new DatabaseHelper(ctx); 
		
	}
	
	/* object api info */
	public static ObjectApiInfo objApiInfo = null;
	/**
	 * When the script name differs from the Java method, the second argument names the method, as
	 * with rowCount to getRowCount, getData to getDataByName and data to getDataByValue. The third
	 * is the argument count, so data resolves to the two-argument getDataByValue, not the
	 * no-argument overload.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
					"db.result"
					, "1.0.1"
					, "1.0.1"
					, ""
					, MOMLDBObject.class.getSuperclass());
			objApiInfo.registerMethod("exec"
							, null
							, 1
							, "1.0.1"
							, "1.0.1"
							, "");
			objApiInfo.registerMethod("rowCount"
					, "getRowCount"
					, 0
					, "1.0.1"
					, "1.0.1"
					, "");
			objApiInfo.registerMethod("columnCount"
					, "getColumnCount"
					, 0
					, "1.0.1"
					, "1.0.1"
					, "");
			objApiInfo.registerMethod("getData"
					, "getDataByName"
					, 2
					, "1.0.1"
					, "1.0.1"
					, "");
			objApiInfo.registerMethod("data"
					, "getDataByValue"
					, 2
					, "1.0.1"
					, "1.0.1"
					, "");
			objApiInfo.registerMethod("getXmlData"
					, null
					, 0
					, "1.0.1"
					, "1.0.1"
					, "");
					
		}
		return objApiInfo;
	}
	
	public void create(String primaryColumn, String[] columns){
		database.create(primaryColumn, columns);
	}
	
	public boolean exec(String query){
		database.exec(query);
		return true;
	}
	
	public int getRowCount() {
		return database.getRowCount();
	}
	
	public int getColumnCount() {
		return (database == null) ? 0 : database.getColumnCount();
	}
	
	public boolean select(String columns, String tableName, String whereClause, String groupBy, String orderBy) {
		database.select(columns, tableName, whereClause, groupBy, orderBy);
		
		return false;
	}
	
	public void insert(String table, String colls, String rows){
		database.insert(table, colls, rows);
	}
	
	public void update(String table, String where, String value, String orderby) {
		database.update(table, where, value, orderby);
	}
	
	public void delete(String table, String where) {
		database.delete(table, where);
	}
	
	/**
	 * 'col1', 'col2', 'col3', ...으로 배열된 객체를 파싱해 해당 콜럼에 해당 항목의 데이타를 리턴
	 * @param rowValue 레코드의 Row값
	 * @param begin 콜럼명
	 * @return 해당 레코드의 해당 콜럼의 데이타
	 */
	public String getDataByName(int rowValue, String begin) {
		return database.getDataByName(rowValue, begin);
	}
	
	/**
	 * 배열 index를 이용해 해당 콜럼의 데이타를 리턴
	 * @param rowValue 레코드의 Row 값
	 * @param begin 콜럼의 인덱스 값
	 * @return 해당 레코드의 해당 콜럼의 데이타
	 */
	public String getDataByValue(int rowValue, int begin) {
		return database.getDataByValue(rowValue, begin);
	}
	
	/**
	 * DB 데이타를 콜릭션으로 변환해 리턴
	 * @return 콜릭션으로 변환된 DB객체
	 */
	public ArrayList getDataByValue() {
		// This overload shares its name with the two-argument cell getter. Scripts reach only that
		// one through data, because data is registered with two arguments.
		return database.getDataList();
	}
	
	/**
	 * DB데이타를 XML data로 변환
	 * @return XML data
	 */
	public String getXmlData() {
		return database.getXmlData();
	}
	
	@Override
	public String getDefaultName() {
		// The object registers as db (OBJ_NAME), while its API description above is created as
		// db.result (OBJ_RESULT_NAME).
		return OBJ_NAME;
	}

	public String errorCode(String contextId, String objName, String objFunc) {
		return null;
	}	

}
