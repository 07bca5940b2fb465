package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Usuários salvos no aparelho (banco multiusuário)
public class MultiUserDBHandler extends SQLiteOpenHelper {

    public MultiUserDBHandler(Context context) { super(context, "multiuser.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, username TEXT, password TEXT, server_url TEXT, app_type TEXT, mag_url TEXT, extra TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // Salva o usuário (o mesmo usuário no mesmo servidor é atualizado) e devolve o id
    public int w(String name, String username, String password, String serverUrl, String appType, String magUrl, String extra) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("username", username); v.put("password", password); v.put("server_url", serverUrl);
        v.put("app_type", appType); v.put("mag_url", magUrl); v.put("extra", extra);
        try (Cursor c = db.rawQuery("SELECT id FROM users WHERE username = ? AND server_url = ?", new String[]{username, serverUrl})) {
            if (c.moveToFirst()) {
                db.update("users", v, "id = ?", new String[]{c.getString(0)});
                return c.getInt(0);
            }
        }
        return (int) db.insert("users", null, v);
    }
}
