package com.fenrofen.utils.db;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues inserts and deletes and runs them all in one database transaction at commit: either
 * every operation is applied or none is.
 */
public class SQLiteTransaction {

    private final SQLiteDatabase mDb;
    private final List<Operation> mOperations = new ArrayList<Operation>();

    public SQLiteTransaction(SQLiteDatabase db) {
        mDb = db;
    }

    /** With replace, a row that collides with a stored key replaces it. */
    public void appendInsert(String table, String nullColumnHack, ContentValues values, boolean replace) {
        mOperations.add(new Operation(table, nullColumnHack, values, replace, null, null));
    }

    public void appendDelete(String table, String whereClause, String... whereArgs) {
        mOperations.add(new Operation(table, null, null, false, whereClause, whereArgs));
    }

    public boolean commit() {
        return commit(0);
    }

    /**
     * retries: how many more times the whole transaction is run after a failed run (a locked
     * database, a broken constraint) before the queued operations are dropped.
     */
    public boolean commit(int retries) {
        try {
            for (int attempt = 0; attempt <= retries; attempt++) {
                try {
                    run();
                    return true;
                } catch (SQLException e) {
                    Log.w("SQLiteTransaction", "Transaction rolled back", e);
                }
            }
            return false;
        } finally {
            mOperations.clear();
        }
    }

    private void run() {
        mDb.beginTransaction();
        try {
            for (Operation op : mOperations) {
                if (op.values != null) {
                    mDb.insertWithOnConflict(op.table, op.nullColumnHack, op.values,
                            op.replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT);
                } else {
                    mDb.delete(op.table, op.whereClause, op.whereArgs);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private static class Operation {
        final String table;
        final String nullColumnHack;
        final ContentValues values;
        final boolean replace;
        final String whereClause;
        final String[] whereArgs;

        Operation(String table, String nullColumnHack, ContentValues values, boolean replace, String whereClause, String[] whereArgs) {
            this.table = table;
            this.nullColumnHack = nullColumnHack;
            this.values = values;
            this.replace = replace;
            this.whereClause = whereClause;
            this.whereArgs = whereArgs;
        }
    }
}
