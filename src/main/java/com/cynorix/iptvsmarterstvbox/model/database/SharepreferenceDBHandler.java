package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;

public class SharepreferenceDBHandler {

    // Define o usuário atual do banco multiusuário
    public static void z0(int id, Context context) {
        context.getSharedPreferences("loginprefsmultiuser", Context.MODE_PRIVATE).edit().putInt("userID", id).apply();
    }
}
