/*
 * Gathers the table classes listed in SCHEMA, reading each one's name from its static _tablename
 * field by reflection. getCreateSql turns a class's static Column, PrimaryKey and ForeignKey
 * fields into one CREATE TABLE statement. createTables, dropTables and truncateTables each run
 * over the same list from getTableClasses. getValuesFromJson uses the same static fields to copy a
 * JSON object into ContentValues ready for insertion.
 */
package com.oa.client.model.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.module.AudioTables;
import com.oa.client.model.table.module.BiographyTables;
import com.oa.client.model.table.module.ContactTable;
import com.oa.client.model.table.module.CouponsTable;
import com.oa.client.model.table.module.ECommerceTables;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.model.table.module.FacebookTables;
import com.oa.client.model.table.module.GplusTables;
import com.oa.client.model.table.module.PictureTables;
import com.oa.client.model.table.module.RadioTables;
import com.oa.client.model.table.module.RssTables;
import com.oa.client.model.table.module.TwitterTables;
import com.oa.client.model.table.module.VideoTables;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The schema: every table definition class, and the SQL made from their Column, PrimaryKey and
 * ForeignKey fields.
 */
public class Tables {

    /** Table classes, and containers whose nested classes are the tables. */
    private static final Class<?>[] SCHEMA = {AppConfig.class, Page.class, AudioTables.class, BiographyTables.class,
            ContactTable.class, CouponsTable.class, ECommerceTables.class, EventsTables.class, FacebookTables.class,
            GplusTables.class, PictureTables.class, RadioTables.class, RssTables.class, TwitterTables.class, VideoTables.class};

    /**
     * An entry that is itself a Table is added as is. Otherwise its nested classes that extend
     * Table are added and any others are skipped. getDeclaredClasses gives no set order, so the
     * order of tables inside a container is not fixed.
     */
    @SuppressWarnings("unchecked")
    public static List<Class<? extends Table>> getTableClasses() {
        List<Class<? extends Table>> tables = new ArrayList<Class<? extends Table>>();
        for (Class<?> c : SCHEMA) {
            if (Table.class.isAssignableFrom(c)) {
                tables.add((Class<? extends Table>) c);
            } else {
                for (Class<?> nested : c.getDeclaredClasses())
                    if (Table.class.isAssignableFrom(nested))
                        tables.add((Class<? extends Table>) nested);
            }
        }
        return tables;
    }

    /**
     * getDeclaredField looks only at the class itself, so each table must declare its own
     * _tablename. A class without one throws IllegalStateException.
     */
    public static String getTableName(Class<? extends Table> table) {
        try {
            return (String) value(table.getDeclaredField("_tablename"));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(table.getName() + " has no _tablename", e);
        }
    }

    /**
     * IF NOT EXISTS leaves tables that already exist as they are, so a changed definition only
     * takes effect after dropTables.
     */
    public void createTables(SQLiteDatabase db) {
        for (Class<? extends Table> table : getTableClasses())
            db.execSQL(getCreateSql(table));
    }

    public void dropTables(SQLiteDatabase db) {
        for (Class<? extends Table> table : getTableClasses())
            db.execSQL("DROP TABLE IF EXISTS " + getTableName(table));
    }

    /** Empties every table and keeps the schema. */
    public void truncateTables(SQLiteDatabase db) {
        // A null where clause deletes every row.
        for (Class<? extends Table> table : getTableClasses())
            db.delete(getTableName(table), null, null);
    }

    /**
     * Key clauses are gathered apart and appended after all columns, because SQLite wants table
     * constraints after the column definitions. Static fields of other types, such as _tablename
     * and DEFAULT_ORDER, fall through all three branches. Column order follows getDeclaredFields,
     * which has no fixed order. For Page, the statement ends with ", PRIMARY KEY (_id))".
     */
    static String getCreateSql(Class<? extends Table> table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName(table) + " (");
        StringBuilder keys = new StringBuilder();
        boolean first = true;
        for (Field f : staticFields(table)) {
            Object value = value(f);
            if (value instanceof Table.Column) {
                Table.Column column = (Table.Column) value;
                // The first flag keeps a comma from coming before the first column. Each key
                // clause starts with its own ", " because it always follows the columns.
                sql.append(first ? "" : ", ").append(column.fieldName).append(' ').append(column.type);
                if (column.constraint != null)
                    sql.append(' ').append(column.constraint.sql);
                first = false;
            } else if (value instanceof Table.PrimaryKey) {
                keys.append(", PRIMARY KEY (").append(join(((Table.PrimaryKey) value).columns)).append(')');
            } else if (value instanceof Table.ForeignKey) {
                Table.ForeignKey fk = (Table.ForeignKey) value;
                keys.append(", FOREIGN KEY (").append(fk.column).append(") REFERENCES ")
                        .append(fk.table).append(" (").append(fk.reference).append(')');
            }
        }
        return sql.append(keys).append(')').toString();
    }

    /**
     * Maps a JSON object to the table's columns: each column takes the value of the key named as
     * the column (JSON null stays null).
     *
     * @param foreignValue  when not null, the value of the @ForeignField columns (the parent's key),
     *                      instead of the JSON's
     * @param withIgnored   also read the @IgnoreField columns (else SQLite assigns them)
     * @param skipMissing   leave out the columns whose key the JSON lacks; else a missing key throws
     */
    public static ContentValues getValuesFromJson(Class<? extends Table> table, JSONObject json, Object foreignValue,
                                                  boolean withIgnored, boolean skipMissing) throws JSONException {
        // Every value is stored as text by String.valueOf. For example, Audio with foreignValue
        // "p1" and JSON {"name":"A","source":"itunes:album","source_id":42} gives name "A", source
        // "itunes:album", source_id "42" and page "p1". _id is left out, and the JSON needs no
        // page key.
        ContentValues values = new ContentValues();
        for (Field f : staticFields(table)) {
            Object value = value(f);
            if (!(value instanceof Table.Column) || (!withIgnored && f.isAnnotationPresent(Table.IgnoreField.class)))
                continue;
            String name = ((Table.Column) value).fieldName;
            // Checked before the JSON, so the parent's key wins over any page value in the JSON.
            if (foreignValue != null && f.isAnnotationPresent(Table.ForeignField.class)) {
                values.put(name, String.valueOf(foreignValue));
            } else if (json.has(name)) {
                Object v = json.get(name);
                // JSON null is the JSONObject.NULL sentinel, compared by identity. It is stored as
                // SQL NULL, not as the text "null".
                if (v == JSONObject.NULL)
                    values.putNull(name);
                else
                    values.put(name, String.valueOf(v));
            } else if (!skipMissing) {
                throw new JSONException("No value for " + name + " in " + getTableName(table));
            }
        }
        return values;
    }

    /**
     * Fields inherited from Table are not included. Only static fields are kept, because value
     * reads them with a null receiver.
     */
    private static List<Field> staticFields(Class<?> table) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : table.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()))
                fields.add(f);
        return fields;
    }

    private static Object value(Field f) {
        try {
            // The pk and fk fields are protected and sit in other packages, so they can only be
            // read after setAccessible.
            f.setAccessible(true);
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the comma-separated column names, e.g. "url, source" for AudioTrack's key.
     */
    private static String join(Table.Column[] columns) {
        StringBuilder s = new StringBuilder();
        for (Table.Column c : columns)
            s.append(s.length() > 0 ? ", " : "").append(c.fieldName);
        return s.toString();
    }
}
