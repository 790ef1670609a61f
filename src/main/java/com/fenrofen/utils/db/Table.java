package com.fenrofen.utils.db;

import android.database.Cursor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of every table definition. A subclass declares its SQL name in a static String _tablename,
 * its columns as static Column fields, and its keys as static PrimaryKey / ForeignKey fields; the
 * schema is built from those fields by reflection.
 */
public abstract class Table {

    public enum ColumnType {
        INTEGER, TEXT
    }

    public enum ColumnConstraint {
        NOTNULL("NOT NULL");

        public final String sql;

        ColumnConstraint(String sql) {
            this.sql = sql;
        }
    }

    /**
     * The column is created, but its value is never read from JSON: SQLite assigns it (the
     * INTEGER _id row key).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface IgnoreField {
    }

    /**
     * The column holds the key of the parent row (the page, the profile); it may be given apart
     * from the JSON of the row.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ForeignField {
    }

    public static class Column {
        /** The column name as it appears in SQL, Cursors, ContentValues and Bundles. */
        public final String fieldName;
        public final ColumnType type;
        public final ColumnConstraint constraint;

        public Column(String fieldName, ColumnType type) {
            this(fieldName, type, null);
        }

        public Column(String fieldName, ColumnType type, ColumnConstraint constraint) {
            this.fieldName = fieldName;
            this.type = type;
            this.constraint = constraint;
        }

        public String qName(String table) {
            return table + "." + fieldName;
        }

        public String qNameAs(String table, String alias) {
            return qName(table) + " AS " + alias;
        }

        @Override
        public String toString() {
            return fieldName;
        }
    }

    public static class PrimaryKey {
        public final Column[] columns;

        public PrimaryKey(Column... columns) {
            this.columns = columns;
        }
    }

    public static class ForeignKey {
        public final Column column;
        public String table;
        public Column reference;

        public ForeignKey(Column column) {
            this.column = column;
        }

        public ForeignKey REFERENCES(String table, Column reference) {
            this.table = table;
            this.reference = reference;
            return this;
        }
    }

    /** The column's value as text, or null when the cursor has no such column or it is null. */
    public static String getStringWithNull(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    public static String getStringWithNull(Cursor c, Column column) {
        return getStringWithNull(c, column.fieldName);
    }

    /** The column's value as a long, or 0 when the cursor has no such column or it is null. */
    public static long getLongWithNull(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }
}
