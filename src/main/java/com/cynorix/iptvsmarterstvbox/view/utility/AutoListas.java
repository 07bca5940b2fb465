package com.cynorix.iptvsmarterstvbox.view.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ggtop.smartplay.R;
import com.cynorix.iptvsmarterstvbox.model.database.ImportStatusModel;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;

import app.core.common.helper.speedtest.SpeedTest;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Depois que o painel abre, confere o guia (EPG) e baixa filmes e
 * series sozinho, um de cada vez, esperando enquanto outra carga
 * estiver em andamento.
 */
public class AutoListas {

    private static final String TAG = "AutoListas";
    private static final long LIMITE_MS = 10 * 60 * 1000; // desiste depois de 10 minutos
    private static final long PRIMEIRA_ESPERA_MS = 4000;
    private static final long PASSO_MS = 2000;            // confere de novo a cada 2 segundos
    private static final long EPG_PAUSA_MS = 20000;       // pausa depois do guia antes das listas

    /**
     * One runnable walks through the phases and does at most one load per run. Any exception ends
     * the chain, because nothing reposts it.
     */
    public static void iniciar(final NewDashboardActivity act) {
        if (act == null) return;
        final Handler h = new Handler(Looper.getMainLooper());
        final long inicio = System.currentTimeMillis();
        h.postDelayed(new Runnable() {
            // -1 = guia; 0 = filmes; 1 = series; 2 = terminou
            int fase = -1;

            @Override
            public void run() {
                try {
                    if (act.isFinishing() || act.isDestroyed()) return;
                    // Once past 10 minutes from iniciar, it stops for good and skips the remaining
                    // phases.
                    if (System.currentTimeMillis() - inicio > LIMITE_MS) return; // tempo esgotado
                    // espera enquanto outra carga estiver em andamento
                    if (act.importingLive || act.importingMovies || act.importingSeries || SpeedTest.ocupado) {
                        h.postDelayed(this, PASSO_MS);
                        return;
                    }
                    if (fase == -1) {
                        // primeiro o guia (EPG)
                        fase = 0;
                        Log.i(TAG, "conferindo o guia (EPG) sozinho");
                        SpeedTest.atualizarEpg(act);
                        // Gives the guide 20 s before the lists are considered.
                        h.postDelayed(this, EPG_PAUSA_MS);
                        return;
                    }
                    if (fase == 0) {
                        fase = 1;
                        String aviso = texto(act, "movies");
                        // null means there is nothing to load, so the same run falls through to
                        // series.
                        if (aviso != null) {
                            Log.i(TAG, "baixando filmes sozinho");
                            act.downloadMovies(aviso);
                            // The next run passes the busy check before series is considered.
                            h.postDelayed(this, PASSO_MS);
                            return;
                        }
                    }
                    if (fase == 1) {
                        // Phase 2 is never reposted, so the chain ends here.
                        fase = 2;
                        String aviso = texto(act, "series");
                        if (aviso != null) {
                            Log.i(TAG, "baixando series sozinho");
                            act.downloadSeries(aviso);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "falha ao baixar listas sozinho", t);
                }
            }
        }, PRIMEIRA_ESPERA_MS);
    }

    /**
     * O que mostrar no aviso: "baixando" quando o status e nulo,
     * "0" ou "2"; "atualizando" quando e "1" e a lista ficou velha;
     * senao nada.
     */
    private static String texto(NewDashboardActivity act, String tipo) {
        if (act.databaseHandler == null) return null;
        ImportStatusModel modelo = act.databaseHandler.getImportStatus(tipo);
        String status = modelo == null ? null : modelo.getStatus();
        // An unknown or non-"1" status other than "0" or "2" gives null, so nothing loads.
        if (status == null || "0".equals(status) || "2".equals(status)) {
            return recurso(act, "downloading");
        }
        if ("1".equals(status) && velha(act, modelo)) {
            return recurso(act, "updating");
        }
        return null;
    }

    /** Velha quando os dias desde a ultima carga chegam ao limite configurado. */
    private static boolean velha(NewDashboardActivity act, ImportStatusModel modelo) {
        try {
            // With auto-update off or no settings, a finished list is never considered stale.
            if (!act.isAutoUpdateEnabled() || act.updateSettings == null) return false;
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            long dias = NewDashboardActivity.daysBetween(formato, modelo.getDate(),
                    SpeedTest.dataHoje());
            // Example: getUpdateDays 3 and a last load 3 days ago counts as stale.
            return dias >= act.updateSettings.getUpdateDays();
        } catch (Throwable t) {
            // An unreadable date counts as not stale.
            return false;
        }
    }

    private static String recurso(NewDashboardActivity act, String chave) {
        try {
            int id = "updating".equals(chave)
                    ? R.string.updating : R.string.downloading;
            return act.getString(id);
        } catch (Throwable t) {
            // Returns "" rather than null, so the load still starts with an empty notice.
            return "";
        }
    }
}
