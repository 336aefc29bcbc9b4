/*
 * Keeps one open SQLiteDatabase per helper and reopens it when the application's data path
 * changes, so switching applications switches files. Every public statement method goes through
 * exec or select, and both clear the kept result first, so the result always belongs to the last
 * statement run. givesRows chooses between rawQuery, which keeps rows, and execSQL from the
 * statement's first keyword alone.
 */
package org.fenmevex.moml.core.framework;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * The SQLite database of the db script object: one file, database.db, in the data folder of
 * the application (DATAPATH), opened on first use. Statements that give rows (SELECT and the
 * like) keep them as the result that rowCount, columnCount, getData, data and getXmlData read;
 * every other statement clears it. Statements that fail throw android.database.SQLException,
 * after the result was cleared.
 */
public class DatabaseHelper {
	/** The table create makes. */
	public static final String DEFAULT_TABLE = "data";

	private static final String FILE_NAME = "database.db";

	private final MOMLContext context;
	private SQLiteDatabase database;
	private String databasePath;

	/**
	 * columns and rows together form the kept result. Every row array has columns.length entries,
	 * and the readers rely on that.
	 */
	private String[] columns = new String[0];
	private ArrayList<String[]> rows = new ArrayList<String[]>();

	public DatabaseHelper(MOMLContext context) {
		this.context = context;
	}

	/** The database of the application now loaded; another application's is closed. */
	private SQLiteDatabase open() {
		// The data path and the file name are joined without a separator, so the data path must
		// end with one.
		String path = context.getApplicationInfo().getDataPath() + FILE_NAME;
		// A changed path closes the old handle before the new file is opened, so a helper never
		// has more than one database open.
		if (database == null || !path.equals(databasePath)) {
			close();
			// openOrCreateDatabase does not create missing folders, so the parent folders are
			// created first.
			FileUtil.createParentDirs(path);
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			databasePath = path;
		}
		return database;
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	private void clearResult() {
		columns = new String[0];
		rows = new ArrayList<String[]>();
	}

	private void keepResult(Cursor cursor) {
		try {
			columns = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				String[] row = new String[columns.length];
				// SQL NULL becomes "", so readers cannot tell NULL from an empty string. Other
				// values come back as text through getString: an INTEGER 30 becomes "30".
				for (int i = 0; i < row.length; i++)
					row[i] = cursor.isNull(i) ? "" : cursor.getString(i);
				rows.add(row);
			}
		} finally {
			// The cursor is closed even when reading fails, and any rows read before the failure
			// stay in the result.
			cursor.close();
		}
	}

	private static boolean givesRows(String sql) {
		// Locale.US keeps keyword matching stable in locales such as Turkish, where 'i' does not
		// uppercase to 'I'. Example: "  select 1" matches SELECT.
		String s = sql.trim().toUpperCase(Locale.US);
		return s.startsWith("SELECT") || s.startsWith("PRAGMA") || s.startsWith("WITH")
				|| s.startsWith("VALUES") || s.startsWith("EXPLAIN");
	}

	//----------------------- statements -----------------------

	/** Runs one SQL statement. */
	public void exec(String sql) {
		// The result is cleared before open, so a failure to open the database also leaves an
		// empty result.
		clearResult();
		SQLiteDatabase db = open();
		if (givesRows(sql))
			keepResult(db.rawQuery(sql, null));
		else
			db.execSQL(sql);
	}

	/**
	 * Creates the table "data" unless it exists: primaryColumn numbers its rows
	 * (INTEGER PRIMARY KEY AUTOINCREMENT), the other columns hold text.
	 */
	public void create(String primaryColumn, String[] columnNames) {
		// Column names go into the SQL as given. create("id", {"name","age"}) runs CREATE TABLE IF
		// NOT EXISTS data (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age TEXT). An existing
		// table is left as it is, even if its columns differ.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(DEFAULT_TABLE).append(" (")
				.append(primaryColumn).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i = 0; i < columnNames.length; i++)
			sql.append(", ").append(columnNames[i]).append(" TEXT");
		exec(sql.append(')').toString());
	}

	/**
	 * Selects rows as the result: columns is a comma list ("" for all), the other parts are SQL
	 * text without their keyword and may be empty.
	 */
	public void select(String columnList, String table, String where, String groupBy, String orderBy) {
		clearResult();
		String[] names = null;
		if (columnList != null && columnList.trim().length() > 0) {
			// Example: " name , age" gives {"name", "age"}. A blank list leaves names null, which
			// query takes to mean every column.
			names = columnList.split(",");
			for (int i = 0; i < names.length; i++)
				names[i] = names[i].trim();
		}
		// A blank where, groupBy or orderBy becomes null, which query treats as no clause; having
		// is always null.
		keepResult(open().query(table, names, emptyToNull(where), null, emptyToNull(groupBy), null,
				emptyToNull(orderBy)));
	}

	/** columns and values are comma lists in SQL: "name, age" and "'Kim', 30". */
	public void insert(String table, String columnList, String values) {
		// Example: insert("data", "name, age", "'a', 1") runs INSERT INTO data (name, age) VALUES
		// ('a', 1). exec sees INSERT, so no rows are kept.
		exec("INSERT INTO " + table + " (" + columnList + ") VALUES (" + values + ")");
	}

	/**
	 * Sets value ("age = 31") in the rows where selects. orderBy is not sent: an UPDATE without
	 * a row limit ends the same in any order, and SQLite's takes none.
	 */
	public void update(String table, String where, String value, String orderBy) {
		// Example: update("data", "id = 3", "age = 31", x) runs UPDATE data SET age = 31 WHERE id
		// = 3. A blank where updates every row.
		exec("UPDATE " + table + " SET " + value + whereClause(where));
	}

	public void delete(String table, String where) {
		// A blank where deletes every row of the table.
		exec("DELETE FROM " + table + whereClause(where));
	}

	private static String whereClause(String where) {
		// Blank means null or whitespace only; a non-blank where is added untrimmed.
		return where != null && where.trim().length() > 0 ? " WHERE " + where : "";
	}

	private static String emptyToNull(String s) {
		return s != null && s.trim().length() > 0 ? s : null;
	}

	//----------------------- the result -----------------------

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	/** The value in the row (from 0) of the column named so, in any case; "" when there is none. */
	public String getDataByName(int row, String column) {
		// When names repeat, as with a join that returns two id columns, the first matching column
		// wins.
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(column))
				return getDataByValue(row, i);
		}
		return "";
	}

	/** The value in the row and column (both from 0); "" when there is none. */
	public String getDataByValue(int row, int column) {
		// An index out of range gives "" instead of throwing; this includes any read after a
		// statement that kept no rows.
		if (row < 0 || row >= rows.size() || column < 0 || column >= columns.length)
			return "";
		return rows.get(row)[column];
	}

	/** The rows, each a map from column name to value in column order. */
	public ArrayList getDataList() {
		ArrayList list = new ArrayList();
		for (int r = 0; r < rows.size(); r++) {
			// LinkedHashMap keeps the column order. A repeated column name keeps only the last
			// value, at the first name's position.
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			for (int c = 0; c < columns.length; c++)
				map.put(columns[c], rows.get(r)[c]);
			list.add(map);
		}
		return list;
	}

	/**
	 * The result as &lt;DATA&gt;&lt;ROW&gt;&lt;column&gt;value&lt;/column&gt;...&lt;/ROW&gt;...&lt;/DATA&gt;;
	 * characters a column name may not have in an XML name become '_'.
	 */
	public String getXmlData() {
		StringBuilder sb = new StringBuilder("<DATA>");
		String[] names = new String[columns.length];
		for (int c = 0; c < names.length; c++) {
			// Example: "first name" becomes "first_name", and "2nd" becomes "_2nd" because a name
			// must start with a letter or '_'.
			names[c] = columns[c].replaceAll("[^\\p{L}\\p{N}_.-]", "_");
			if (!names[c].matches("^[\\p{L}_].*"))
				names[c] = "_" + names[c];
		}
		for (int r = 0; r < rows.size(); r++) {
			sb.append("<ROW>");
			for (int c = 0; c < names.length; c++) {
				sb.append('<').append(names[c]).append('>');
				// Only &, < and > are escaped, which suffices inside element text. & goes first,
				// or the entities added for < and > would be escaped again.
				sb.append(rows.get(r)[c].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				sb.append("</").append(names[c]).append('>');
			}
			sb.append("</ROW>");
		}
		return sb.append("</DATA>").toString();
	}
}
