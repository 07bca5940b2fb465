package com.cynorix.iptvsmarterstvbox.view.utility;

import android.content.Context;
import android.content.Intent;

import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;

// Enquanto o app está aberto, confere no painel se o aparelho continua ativo
public class HeartbeatWorker implements Runnable {

    private static final long INTERVAL_MS = 5 * 60 * 1000L;
    private final Context ctx;

    public HeartbeatWorker(Context ctx) { this.ctx = ctx; }

    @Override public void run() {
        while (ActivationHelper.heartbeatRunning) {
            String res = null;
            try {
                res = new String(StreamUrlHelper.fetch(ActivationHelper.PANEL_URL + "/api/v1/activate?mac=" + ActivationHelper.getDeviceId(ctx)), "UTF-8");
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
