/*
 * Keeps script variables as named entries in one map per data-file path, serialized to
 * saveVariable.dat under the application's data path. Reads and writes go through getSaveMap,
 * which loads the file into the shared static cache on first use. setValue then edits that cached
 * map in place, and scheduleSave posts a delayed SaveRunnable so that several edits made close
 * together end in a single write by save. Each entry is itself a map holding a numeric type code
 * and the value, both as strings, and getValue turns the numeric codes back into a Double.
 */
package org.fenmevex.moml.framework.pub.object;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.JniResultKeys;
import org.fenmevex.moml.core.framework.SaveRunnable;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLSaveVariable extends DeviceBase {

	/**
	 * Static, so every instance pointing at the same data path shares one loaded map, keyed by the
	 * full file path.
	 */
	private static HashMap cache = new HashMap();
	/**
	 * Per instance, this stays true from the first change until save runs, so no second save is
	 * posted while one is already pending.
	 */
	private boolean dirty = false;

	public MOMLSaveVariable(MOMLContext momlContext) {
		super(momlContext);
	}

	/**
	 * Returns the cached map and calls load on a miss; load always caches a non-null map, empty if
	 * the file is absent or unreadable.
	 */
	private HashMap getSaveMap() {
		final String path = getFilePath();
		HashMap savemap = (HashMap) cache.get(path);
		if (savemap == null) {
			load();
			savemap = (HashMap) cache.get(path);
		}
		return savemap;
	}

	private String getFilePath() {
		return getMomlContext().getApplicationInfo().getDataPath() + "saveVariable.dat";
	}

	private void scheduleSave() {
		if (!dirty) {
			dirty = true;
			getMomlContext().mainUIHandler.postDelayed(new SaveRunnable(this), 100);
		}
	}

	public Object[] getValue(String objName, String function, Object[] args) {
		HashMap savemap = getSaveMap();
		Object[] arrVal = new Object[JniResultKeys.LENGTH];
		arrVal[0] = 0;
		HashMap value = (HashMap) savemap.get(function);
		if (value != null) {
			arrVal[0] = JniResultKeys.SUCCESS;
			// Type codes come from setValue: 0 String, 1 Integer, 2 Long, 3 Double; code 5 (any
			// other class) leaves the type and value slots empty even though slot 0 reports
			// success.
			int type = Integer.parseInt((String) value.get("type"));
			if (type == 0) {
				arrVal[JniResultKeys.TYPE_INDEX] = String.class.getName();
				arrVal[JniResultKeys.VALUE_INDEX] = value.get("value");
			} else if (1 == type || 3 == type || 2 == type) {
				arrVal[JniResultKeys.TYPE_INDEX] = Double.class.getName();
				arrVal[JniResultKeys.VALUE_INDEX] = Double.parseDouble((String) value.get("value"));
			}
		}
		return arrVal;
	}

	public void load() {
			InputStream fis = null;
			ObjectInputStream oin = null;
			final String path = getFilePath();
			HashMap readmap = new HashMap();
			try {
				//check save variable file
				if (FileUtil.exists(path) ) {
					fis = new FileInputStream(getFilePath());
					oin = new ObjectInputStream(fis);
					Object readObj = oin.readObject();
					// A missing file or a failed read leaves readmap empty, so the cache still
					// gets an entry for this path.
					readmap = (readObj != null) ? (HashMap)readObj : readmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null ) fis.close();
					if (oin != null ) oin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
			cache.put(path, readmap);
	}

	public void save() {

		if (dirty) {
			dirty = false;
			final String path = getFilePath();
			HashMap savemap = (HashMap) cache.get(path);
			FileOutputStream fos = null;
			ObjectOutputStream out = null;
			// The old file is deleted first and the whole map is rewritten rather than appended.
			FileUtil.delete(path);
			// the data folder of a new application does not exist yet
			FileUtil.createParentDirs(path);
			try {
				fos = new FileOutputStream(path);
				out = new ObjectOutputStream(fos);
				out.writeObject(savemap);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null ) fos.close();
					if (out != null ) out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public Object[] setValue(String objName, String function, Object value) {
		HashMap savemap = getSaveMap();
		Object[] arrVal = new Object[JniResultKeys.LENGTH];
		HashMap valueObj = (HashMap) savemap.get(function);
		if (value != null) {
			if (valueObj == null) {
				valueObj = new HashMap();
				savemap.put(function, valueObj);
			}
			// 5 marks any class other than Double, Integer, Long or String; such values get a type
			// entry but no value entry.
			int type = 5;
			if (value.getClass().getName().equals(Double.class.getName())) {
				type = 3;
			} else if (value.getClass().getName().equals(Integer.class.getName())) {
				type = 1;
			} else if (value.getClass().getName().equals(Long.class.getName())) {
				type = 2;
			} else if (value.getClass().getName().equals(String.class.getName())) {
				type = 0;
			}
			valueObj.put("type", Integer.toString(type));
			
			if (value.getClass().getName().equals(Double.class.getName())) {
				valueObj.put("value", Double.toString((Double) value));
			} else if (value.getClass().getName().equals(Integer.class.getName())) {
				valueObj.put("value", Integer.toString((Integer) value));
			} else if (value.getClass().getName().equals(Long.class.getName())) {
				valueObj.put("value", Long.toString((Long) value));
			} else if (value.getClass().getName().equals(String.class.getName())) {
				valueObj.put("value", (String) value);
			}
			arrVal[0] = JniResultKeys.SUCCESS;
		} else {
			// A null value deletes the entry and returns 0 in slot 0, yet still schedules a save
			// so the removal is written.
			if (valueObj != null) savemap.remove(function);
			arrVal[0] = 0;
		}
		scheduleSave();
		return arrVal;
	}
}
