package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.common.helper.speedtest.SpeedTest;

// Canais, filmes e séries baixados, com o tipo de app da conta que os carregou, e a situação de cada lista
public class LiveStreamDBHandler extends SQLiteOpenHelper {

    public LiveStreamDBHandler(Context context) { super(context, "livestreams.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE streams (type TEXT, app_type TEXT, stream_id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE import_status (type TEXT PRIMARY KEY, status TEXT, date TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // Quantos canais ao vivo há para o tipo de app
    public int o2(String appType) { return countStreams("live", appType); }

    public int countStreams(String type, String appType) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "streams", "type = ? AND app_type = ?", new String[]{type, appType});
    }

    // Troca a lista inteira de um tipo ("live", "movies", "series") pelos itens baixados
    public void replaceStreams(String type, String appType, JSONArray items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("streams", "type = ? AND app_type = ?", new String[]{type, appType});
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("type", type); v.put("app_type", appType);
                v.put("stream_id", item.optString("stream_id", item.optString("series_id")));
                v.put("name", item.optString("name"));
                db.insert("streams", null, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally { db.endTransaction(); }
    }

    // Situação da lista ("live", "movies", "series" ou "epg"), com a data de hoje
    public void r3(String type, String status) {
        ContentValues v = new ContentValues();
        v.put("type", type); v.put("status", status); v.put("date", SpeedTest.dataHoje());
        getWritableDatabase().insertWithOnConflict("import_status", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ImportStatusModel getImportStatus(String type) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT status, date FROM import_status WHERE type = ?", new String[]{type})) {
            return c.moveToFirst() ? new ImportStatusModel(c.getString(0), c.getString(1)) : null;
        }
    }
}
