package com.cynorix.iptvsmarterstvbox.view.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler;

import app.core.common.helper.speedtest.SpeedTest;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;

public class OptimizationHelper {

    // IPv4 do host como texto; null quando não resolve
    public static String resolveDomain(String host) {
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) if (a instanceof Inet4Address) return a.getHostAddress();
        } catch (Exception ignored) {}
        return null;
    }

    // Outro servidor ou usuário: apaga bancos, cache e guia salvo para começar com listas vazias
    public static void wipeAllDatabasesAndCaches(Context ctx) {
        for (String db : ctx.databaseList()) ctx.deleteDatabase(db);
        deleteContents(ctx.getCacheDir());
        new File(ctx.getFilesDir(), SpeedTest.ARQUIVO_EPG).delete();
    }

    // Comando clear_cache do painel: limpa o cache, marca todas as listas para baixar e abre o painel
    public static void clearCacheAndReloadLists(Activity activity) {
        deleteContents(activity.getCacheDir());
        LiveStreamDBHandler db = new LiveStreamDBHandler(activity);
        for (String type : new String[]{"live", "movies", "series", "epg"}) db.r3(type, "0");
        ActivationHelper.launchDashboard(activity);
    }

    // Lembra a conta perguntada; true quando ela é outra que a lembrada antes, ou nenhuma foi
    public static boolean shouldRefreshLive(Context ctx, String server, String user, String password) {
        SharedPreferences p = ctx.getSharedPreferences("liveAccount", Context.MODE_PRIVATE);
        String account = server + "|" + user + "|" + password;
        boolean other = !account.equals(p.getString("account", null));
        p.edit().putString("account", account).apply();
        return other;
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) { deleteContents(f); f.delete(); }
    }
}
