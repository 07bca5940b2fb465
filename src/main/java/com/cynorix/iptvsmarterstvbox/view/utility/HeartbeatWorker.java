package com.cynorix.iptvsmarterstvbox.view.utility;

import android.content.Context;
import android.content.Intent;

import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Enquanto o app está aberto, confere no painel se o aparelho continua ativo
public class HeartbeatWorker implements Runnable {

    private static final long INTERVAL_MS = 5 * 60 * 1000L;
    private final Context ctx;

    public HeartbeatWorker(Context ctx) { this.ctx = ctx; }

    @Override public void run() {
        while (ActivationHelper.heartbeatRunning) {
            String res = null;
            try {
                URL url = new URL(ActivationHelper.PANEL_URL + "/api/v1/activate?mac=" + ActivationHelper.getDeviceId(ctx));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "IPTVSmartersPro/2.2.2");
                conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = br.readLine()) != null) sb.append(line); br.close();
                    res = sb.toString();
                }
                conn.disconnect();
            } catch (Exception ignored) {}

            // Só uma resposta explícita "active":false derruba o acesso; falhas de rede não mudam nada
            if (res != null && res.contains("\"active\":false")) {
                boolean isTrial = res.contains("\"isTrial\":true");
                final Intent i = new Intent(ctx, SplashActivity.class)
                        .putExtra("is_trial_expired", isTrial)
                        .putExtra("is_expired", res.contains("\"reason\":\"expired\"") || isTrial)
                        .putExtra("expired_msg", ActivationHelper.extractJsonString(res, "message"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ActivationHelper.clearAllPreferences(ctx);
                ActivationHelper.heartbeatRunning = false;
                ActivationHelper.mainHandler.post(new Runnable() { public void run() { ctx.startActivity(i); } });
                return;
            }
            try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }
        }
    }
}
