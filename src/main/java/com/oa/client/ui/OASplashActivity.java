package com.oa.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.AppConfig;
import com.oa.client.model.table.Tables;
import com.oa.client.util.api.API;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: fetches the app definition, stores it when it changed, loads OAConfig and opens the
 * main screen. Without network it opens the stored definition, and says so when there is none.
 */
public class OASplashActivity extends Activity {

    private static final String DEFINITION_URL = API.HOST + "/app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oa_splash);
        new DefinitionTask().execute();
    }

    private class DefinitionTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            DBManager db = DBManager.getInstance(OASplashActivity.this);
            String[] stored = db.getAppMetadata();
            try {
                JSONObject definition = new JSONObject(Net.get(DEFINITION_URL));
                OAConfig.setServerTime(getApplicationContext(), definition.getLong("server_time"));
                JSONObject config = definition.getJSONArray("APPCONFIG").getJSONObject(0);
                // Stored again only when the app id or its update date differ from the stored ones.
                if (!config.optString(AppConfig.CLSID.fieldName).equals(stored[0])
                        || !config.optString(AppConfig.DATE_UPDATED.fieldName).equals(stored[1])) {
                    // Read whole before the stored definition is dropped.
                    SQLiteTransaction transaction = rows(db, definition);
                    db.clearPreviousData();
                    transaction.commit();
                }
            } catch (Exception e) {
                Log.w("OASplashActivity", "App definition not loaded: " + e);
                if (stored[0] == null) return false;
            }
            OAConfig.load(getApplicationContext());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded) {
                startActivity(new Intent(OASplashActivity.this, OAMainActivity.class));
                finish();
            } else {
                findViewById(R.id.splash_progress).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.splash_message)).setText(R.string.splash_no_definition);
            }
        }
    }

    /**
     * Queues the rows of every table the definition names, in one transaction.
     */
    private static SQLiteTransaction rows(DBManager db, JSONObject definition) throws Exception {
        SQLiteTransaction transaction = db.newSQLiteTransaction();
        for (Class<? extends Table> table : Tables.getTableClasses()) {
            String name = Tables.getTableName(table);
            JSONArray rows = definition.optJSONArray(name);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                transaction.appendInsert(name, null, Tables.getValuesFromJson(table, rows.getJSONObject(i), null, true, true), true);
            }
        }
        return transaction;
    }
}
