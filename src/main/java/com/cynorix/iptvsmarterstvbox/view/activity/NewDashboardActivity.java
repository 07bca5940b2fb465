package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.database.ImportStatusModel;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler;
import com.cynorix.iptvsmarterstvbox.view.utility.AtualizacaoApp;
import com.cynorix.iptvsmarterstvbox.view.utility.AutoListas;
import com.cynorix.iptvsmarterstvbox.view.utility.StreamUrlHelper;
import com.cynorix.iptvsmarterstvbox.view.utility.Traducao;
import com.ggtop.smartplay.R;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewDashboardActivity extends Activity {

    public LiveStreamDBHandler databaseHandler;
    public UpdateSettings updateSettings;
    public volatile boolean importingLive = false, importingMovies = false, importingSeries = false;
    private TextView tvAccount, tvCounts, tvNotice;

    // Depois de quantos dias uma lista carregada fica velha
    public static class UpdateSettings {
        private final SharedPreferences prefs;
        UpdateSettings(Context ctx) { prefs = ctx.getSharedPreferences("updateSettings", Context.MODE_PRIVATE); }
        public int getUpdateDays() { return prefs.getInt("update_days", 1); }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHandler = new LiveStreamDBHandler(this);
        updateSettings = new UpdateSettings(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(Color.parseColor("#090D16"));
        TextView tvBrand = text("SMART PLAY", Color.WHITE, 36); tvBrand.setTypeface(Typeface.DEFAULT_BOLD); root.addView(tvBrand);
        root.addView(tvAccount = text("", Color.parseColor("#94A3B8"), 16));
        root.addView(tvCounts = text("", Color.parseColor("#38BDF8"), 18));
        root.addView(tvNotice = text("", Color.parseColor("#FBBF24"), 14));
        setContentView(root);

        SharedPreferences login = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        String exp = login.getString("expDate", "");
        try { exp = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(Long.parseLong(exp) * 1000L)); } catch (Exception ignored) {}
        tvAccount.setText(Traducao.t("Usuário: ") + login.getString("username", "") + "   " + Traducao.t("Vence em: ") + exp);
        showCounts();

        ImportStatusModel live = databaseHandler.getImportStatus("live");
        String status = live == null ? null : live.getStatus();
        if (status == null || "0".equals(status) || "2".equals(status)) downloadLive(getString(R.string.downloading));
        AutoListas.iniciar(this);
        AtualizacaoApp.iniciar(this);
    }

    public void downloadLive(String aviso) { importingLive = true; download("live", "get_live_streams", aviso); }

    public void downloadMovies(String aviso) { importingMovies = true; download("movies", "get_vod_streams", aviso); }

    public void downloadSeries(String aviso) { importingSeries = true; download("series", "get_series", aviso); }

    // Baixa a lista da conta, troca a guardada e grava a situação: "1" carregada, "2" falhou
    private void download(final String type, final String action, String aviso) {
        tvNotice.setText(aviso);
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            try {
                JSONArray items = new JSONArray(new String(StreamUrlHelper.fetch(StreamUrlHelper.accountUrl(NewDashboardActivity.this, StreamUrlHelper.PLAYER_API) + "&action=" + action), "UTF-8"));
                databaseHandler.replaceStreams(type, "api", items);
                ok = true;
            } catch (Exception ignored) {}
            databaseHandler.r3(type, ok ? "1" : "2");
            if ("live".equals(type)) importingLive = false; else if ("movies".equals(type)) importingMovies = false; else importingSeries = false;
            final boolean fOk = ok;
            runOnUiThread(new Runnable() { @Override public void run() { tvNotice.setText(fOk ? "" : Traducao.t("Falha ao baixar a lista.")); showCounts(); } });
        } }, "download-" + type).start();
    }

    private void showCounts() {
        tvCounts.setText(Traducao.t("Canais: ") + databaseHandler.countStreams("live", "api") + "   " + Traducao.t("Filmes: ") + databaseHandler.countStreams("movies", "api")
                + "   " + Traducao.t("Séries: ") + databaseHandler.countStreams("series", "api"));
    }

    public boolean isAutoUpdateEnabled() {
        return "checked".equals(getSharedPreferences("automation_channels", MODE_PRIVATE).getString("automation_channels", ""));
    }

    // Dias inteiros da primeira data até a segunda
    public static long daysBetween(SimpleDateFormat format, String from, String to) throws ParseException {
        return Math.round((format.parse(to).getTime() - format.parse(from).getTime()) / 86400000.0);
    }

    private TextView text(String s, int color, int sp) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); tv.setGravity(Gravity.CENTER); tv.setPadding(0, 8, 0, 8);
        return tv;
    }
}
