/*
 * Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves: keeps entity
 * objects in Android's SQLite. An entity's table is named after its class with the dots turned
 * into underscores (com.hk515.cnbook.download.BookInfo -> com_hk515_cnbook_download_BookInfo);
 * its field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT, and every other field that is not
 * static or transient is a column of the same name (int, long, boolean and enums, by ordinal, as
 * INTEGER; String as TEXT). A table is created the first time an entity of its class is saved or
 * read.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	/** One instance per database file, until close() */
	private static final HashMap<String, DbUtils> daoMap = new HashMap<String, DbUtils>();

	private final String path;
	private final SQLiteDatabase database;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DbUtils(Context context, String path) {
		this.path = path;
		this.database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized DbUtils create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getPath();
		DbUtils dao = daoMap.get(path);
		if (dao == null) {
			dao = new DbUtils(context.getApplicationContext(), path);
			daoMap.put(path, dao);
		}
		return dao;
	}

	/** Inserts the entity and sets its id to the new row's id. */
	public boolean saveBindingId(Object entity) throws DbException {
		try {
			createTableIfNotExist(entity.getClass());
			long rowId = database.insertOrThrow(tableName(entity.getClass()), null, values(entity));
			Field id = entity.getClass().getDeclaredField("id");
			id.setAccessible(true);
			if (id.getType() == long.class) {
				id.setLong(entity, rowId);
			} else {
				id.setInt(entity, (int) rowId);
			}
			return true;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Inserts an entity that has no id yet, else updates its row (a deleted row stays deleted). */
	public void saveOrUpdate(Object entity) throws DbException {
		long id = idOf(entity);
		if (id == 0) {
			saveBindingId(entity);
			return;
		}
		try {
			createTableIfNotExist(entity.getClass());
			database.update(tableName(entity.getClass()), values(entity), "id=?",
					new String[] { String.valueOf(id) });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Object entity) throws DbException {
		try {
			createTableIfNotExist(entity.getClass());
			database.delete(tableName(entity.getClass()), "id=?",
					new String[] { String.valueOf(idOf(entity)) });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Every row of the entity's table, in the order of their ids. */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		Cursor cursor = null;
		try {
			createTableIfNotExist(entityType);
			cursor = database.query(tableName(entityType), null, null, null, null, null, "id");
			List<T> result = new ArrayList<T>();
			while (cursor.moveToNext()) {
				T entity = entityType.newInstance();
				for (Field field : columns(entityType)) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0 && !cursor.isNull(index)) {
						field.set(entity, read(cursor, index, field.getType()));
					}
				}
				result.add(entity);
			}
			return result;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Cursor execQuery(String sql) throws DbException {
		try {
			return database.rawQuery(sql, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void execNonQuery(String sql) throws DbException {
		try {
			database.execSQL(sql);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void close() {
		synchronized (DbUtils.class) {
			daoMap.remove(path);
		}
		database.close();
	}

	private static String tableName(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private synchronized void createTableIfNotExist(Class<?> type) {
		if (tables.contains(type)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
				.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(type)) {
			if (!"id".equals(field.getName())) {
				sql.append(", ").append(field.getName())
						.append(field.getType() == String.class ? " TEXT" : " INTEGER");
			}
		}
		database.execSQL(sql.append(")").toString());
		tables.add(type);
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static long idOf(Object entity) throws DbException {
		try {
			Field id = entity.getClass().getDeclaredField("id");
			id.setAccessible(true);
			return ((Number) id.get(entity)).longValue();
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static ContentValues values(Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			String name = field.getName();
			Object value = field.get(entity);
			if ("id".equals(name)) {
				continue;
			} else if (value == null) {
				values.putNull(name);
			} else if (value instanceof Enum) {
				values.put(name, ((Enum<?>) value).ordinal());
			} else if (value instanceof Boolean) {
				values.put(name, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).longValue());
			} else {
				values.put(name, value.toString());
			}
		}
		return values;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type.isEnum()) {
			return type.getEnumConstants()[cursor.getInt(index)];
		}
		return cursor.getString(index);
	}
}
