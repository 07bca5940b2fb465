/*
 * Checks a remote JSON descriptor for a newer build of the installed package and, when one is
 * found and not postponed for today, shows a two-button dialog on the current Activity. iniciar
 * stores the Activity weakly and schedules conferir, which runs buscar on a worker thread and then
 * posts back to the main looper to show the dialog once the window has focus. Choosing update
 * downloads the APK into the cache directory, checks that its package name and signing set match
 * the running app, and streams it into a PackageInstaller session whose result arrives at
 * ReceptorAtualizacao. The static flags aberto and consultando stop a new check from starting
 * while one runs or while the dialog is open.
 */
package com.cynorix.iptvsmarterstvbox.view.utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * De seis em seis horas confere se ha versao nova do app. Se
 * tiver, mostra um aviso simples com dois botoes: atualizar
 * (baixa o APK e instala) ou depois.
 */
public class AtualizacaoApp {

    /**
     * Parsed update descriptor: codigo is compared with the installed versionCode, nome and
     * novidades are only shown in the dialog, and url is where baixar downloads from.
     */
    static class Versao {
        int codigo;
        String nome;
        String url;
        String novidades;
    }

    private static final String TAG = "AtualizacaoApp";
    /**
     * Descriptor location; buscar appends a minute-based query parameter to it on every request.
     */
    private static final String ENDERECO = "https://updates.example/smartplay.json";
    /**
     * Prefix the descriptor's url must start with; buscar drops any version whose download url
     * does not match it.
     */
    private static final String ORIGEM_PERMITIDA = "https://updates.example/";
    /**
     * Six hours between periodic checks: 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private static final long INTERVALO_MS = 6 * 60 * 60 * 1000L;
    /**
     * Delay before the one-off check posted by each iniciar call.
     */
    private static final long PRIMEIRA_ESPERA_MS = 8000;
    /**
     * Together with MAX_TENTATIVAS_FOCO this gives the dialog up to ten more minutes (10 retries x
     * 60 s) to wait for window focus before that check's result is dropped.
     */
    private static final long NOVA_TENTATIVA_MS = 60000;
    private static final int MAX_TENTATIVAS_FOCO = 10;
    /**
     * SharedPreferences file holding the postponed version code and the day it was postponed.
     */
    private static final String PREFS = "gg_atualizacao";

    /**
     * Main-thread handler; every scheduled check and every UI update coming from the worker
     * threads is posted through it.
     */
    private static final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a finished Activity can be collected; each iniciar replaces it, and a cleared
     * reference makes conferir and mostrarQuandoPuder return without doing anything.
     */
    private static WeakReference<Activity> tela = new WeakReference<>(null);
    /**
     * Set once per process, so the repeating six-hour runnable is posted only once however many
     * times iniciar runs.
     */
    private static boolean agendado = false;
    /**
     * True while the dialog is showing; it blocks new checks and a second dialog. It is cleared by
     * the dismiss listener, or by mostrar's catch when building the dialog fails.
     */
    private static volatile boolean aberto = false;
    /**
     * True from the start of a check until its worker thread ends, so the first-delay trigger and
     * the periodic timer cannot run two requests at once.
     */
    private static volatile boolean consultando = false;

    public static void iniciar(Activity act) {
        if (act == null) return;
        try {
            // Replacing the reference means later checks show the dialog over the most recently
            // started Activity.
            tela = new WeakReference<>(act);
            // This one-off first check is posted on every call, unlike the periodic one below.
            principal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    conferir();
                }
            }, PRIMEIRA_ESPERA_MS);
            if (!agendado) {
                agendado = true;
                // Repeating timer: the runnable re-posts itself after each check, and nothing here
                // removes it, so checks keep firing even when no Activity is referenced (conferir
                // then just returns).
                principal.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        conferir();
                        principal.postDelayed(this, INTERVALO_MS);
                    }
                }, INTERVALO_MS);
            }
        } catch (Throwable t) {
            Log.e(TAG, "falha ao agendar", t);
        }
    }

    private static void conferir() {
        final Activity act = tela.get();
        // A trigger that finds the dialog open or a check running is skipped, not queued, and the
        // next chance comes at the following timer tick.
        if (act == null || aberto || consultando) return;
        consultando = true;
        // The worker holds only the application context, so the network wait does not keep the
        // Activity alive.
        final Context contexto = act.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Versao versao = buscar(contexto);
                    // Network and parsing stay off the main thread; only a version that is newer,
                    // has an allowed url and was not postponed today reaches the UI.
                    if (versao != null && !adiadaHoje(contexto, versao)) {
                        principal.post(new Runnable() {
                            @Override
                            public void run() {
                                mostrarQuandoPuder(versao, 0);
                            }
                        });
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "falha ao conferir", t);
                } finally {
                    // Cleared in finally, so a failed request or parse does not block every later
                    // check.
                    consultando = false;
                }
            }
        }, TAG).start();
    }

    /**
     * So mostra o aviso quando a tela tem foco. Se ainda nao tem,
     * tenta de novo a cada minuto, ate 10 vezes.
     */
    private static void mostrarQuandoPuder(final Versao versao, final int tentativa) {
        final Activity act = tela.get();
        // Re-checked on every try because the Activity may have closed, or a dialog may have
        // opened, during the minute-long waits.
        if (act == null || aberto || act.isFinishing() || act.isDestroyed()) return;
        if (act.hasWindowFocus()) {
            mostrar(act, versao);
        } else if (tentativa < MAX_TENTATIVAS_FOCO) {
            // Example: try 0 without focus posts try 1 after 60 s; try 10 without focus posts
            // nothing, so this version is offered again only at a later check.
            principal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mostrarQuandoPuder(versao, tentativa + 1);
                }
            }, NOVA_TENTATIVA_MS);
        }
    }

    /** Codigo da versao instalada agora. */
    static int codigoInstalado(Context contexto) {
        // Returns 0 when the lookup fails, so any descriptor with codigo 1 or more then counts as
        // newer.
        try {
            return contexto.getPackageManager()
                    .getPackageInfo(contexto.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns null when the request fails, the body is not JSON, the code is not newer than the
     * installed one, or the url is outside the allowed prefix.
     */
    static Versao buscar(Context contexto) {
        // junta os minutos atuais no endereco para pular o cache do servidor
        String texto = pedir(ENDERECO + "?t=" + (System.currentTimeMillis() / 60000));
        if (texto == null) return null;
        try {
            JSONObject json = new JSONObject(texto);
            Versao versao = new Versao();
            // optInt yields 0 when codigo is missing or not numeric, and such a descriptor is then
            // dropped by the comparison below, since 0 is never above the installed code.
            versao.codigo = json.optInt("codigo");
            versao.nome = json.optString("versao");
            versao.url = json.optString("url");
            versao.novidades = json.optString("novidades");
            if (versao.codigo <= codigoInstalado(contexto)) return null;
            // Plain string prefix test, so only urls under the allowed origin are ever handed to
            // baixar.
            if (!versao.url.startsWith(ORIGEM_PERMITIDA)) return null;
            return versao;
        } catch (Throwable t) {
            Log.e(TAG, "versao ilegivel", t);
            return null;
        }
    }

    /**
     * Returns the whole body as UTF-8 text, or null for any non-200 status or error; no exception
     * escapes.
     */
    private static String pedir(String endereco) {
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(endereco).openConnection();
            conexao.setConnectTimeout(8000);
            conexao.setReadTimeout(10000);
            // Caching is turned off here as well as being defeated by the query parameter buscar
            // adds.
            conexao.setUseCaches(false);
            conexao.setRequestProperty("User-Agent", "SmartPlay-Atualizacao");
            // Any status other than 200 yields null, so the check silently waits for the next
            // tick.
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conexao.getInputStream();
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] bloco = new byte[8192];
            int lidos;
            while ((lidos = in.read(bloco)) != -1) {
                saida.write(bloco, 0, lidos);
            }
            in.close();
            return new String(saida.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (conexao != null) conexao.disconnect();
        }
    }

    /**
     * Compact local day string; the fixed US locale keeps the digits plain, so stored and current
     * values compare equal as strings.
     */
    private static String hoje() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static boolean adiadaHoje(Context contexto, Versao versao) {
        SharedPreferences prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A postponement holds only for the same version code on the same day string: the same
        // version is offered again the next day, and a newer code is offered at once.
        return prefs.getInt("adiada_codigo", 0) == versao.codigo
                && hoje().equals(prefs.getString("adiada_dia", ""));
    }

    private static void adiar(Context contexto, Versao versao) {
        SharedPreferences prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next adiadaHoje already sees the postponement.
        prefs.edit().putInt("adiada_codigo", versao.codigo)
                .putString("adiada_dia", hoje()).apply();
    }

    static boolean podeInstalar(Context contexto) {
        try {
            // canRequestPackageInstalls exists only from API 26, so older versions count as
            // allowed; any failure also returns true and lets the install attempt decide.
            return Build.VERSION.SDK_INT < 26
                    || contexto.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable t) {
            return true;
        }
    }

    /** Recebe o andamento do download em porcentagem. */
    interface Andamento {
        /**
         * Called on the download thread with a whole percent; implementations must post to the
         * main thread themselves before touching views.
         */
        void em(int percentual);
    }

    /**
     * Always writes the same cache file, overwriting any earlier download, and returns it only
     * when the body was read completely after a 200 status.
     */
    static File baixar(Context contexto, Versao versao, Andamento andamento) {
        File destino = new File(contexto.getCacheDir(), "atualizacao.apk");
        HttpURLConnection conexao = null;
        InputStream in = null;
        OutputStream saida = null;
        try {
            conexao = (HttpURLConnection) new URL(versao.url).openConnection();
            conexao.setConnectTimeout(10000);
            conexao.setReadTimeout(30000);
            conexao.setRequestProperty("User-Agent", "SmartPlay-Atualizacao");
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // getContentLength is -1 when the server sends no length; then no progress is reported
            // and the size check after the loop is skipped.
            long total = conexao.getContentLength();
            in = conexao.getInputStream();
            saida = new FileOutputStream(destino);
            byte[] bloco = new byte[65536];
            long lidos = 0;
            int ultimo = -1;
            int n;
            while ((n = in.read(bloco)) != -1) {
                saida.write(bloco, 0, n);
                lidos += n;
                if (total > 0) {
                    // Multiplying before dividing, in long, keeps precision and avoids int
                    // overflow: 3,500,000 of 7,000,000 bytes gives 50. ultimo starting at -1 makes
                    // even 0% report, and later reports fire only when the whole percent changes.
                    int ponto = (int) (lidos * 100 / total);
                    if (ponto != ultimo) {
                        ultimo = ponto;
                        andamento.em(ponto);
                    }
                }
            }
            // Closed before returning so the file is complete when handed to the installer; the
            // finally block closes them a second time, which fechar tolerates.
            saida.close();
            in.close();
            if (total > 0 && lidos != total) return null; // baixou pela metade
            return destino;
        } catch (Throwable t) {
            Log.e(TAG, "falha ao baixar", t);
            return null;
        } finally {
            // Closes the file and the stream also when the read fails half way.
            fechar(saida);
            fechar(in);
            if (conexao != null) conexao.disconnect();
        }
    }

    /**
     * Recebe o resultado da sessao de instalacao e abre a tela de
     * confirmacao quando o instalador pede a acao do usuario.
     */
    public static class ReceptorAtualizacao extends BroadcastReceiver {
        @Override
        public void onReceive(Context contexto, Intent intent) {
            try {
                // -999 is a default that matches none of the statuses tested, so a missing extra
                // does nothing.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                // Only the user-action status is handled; success and failure statuses end here
                // without effect.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmar == null) return;
                    // A receiver context has no task of its own, so the confirmation activity
                    // needs NEW_TASK to start from it.
                    confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contexto.startActivity(confirmar);
                }
            } catch (Throwable t) {
                Log.e(TAG, "falha no retorno do instalador", t);
            }
        }
    }

    /** Confere se o APK e deste mesmo app e assinado com a mesma chave. */
    private static boolean mesmoApp(Context contexto, File apk) {
        try {
            PackageManager pm = contexto.getPackageManager();
            // Reads the archive's manifest and signing certificates without installing it; null
            // means the file is not a readable package.
            PackageInfo novo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (novo == null || !contexto.getPackageName().equals(novo.packageName)) return false;
            PackageInfo atual = pm.getPackageInfo(contexto.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] novas = novo.signatures;
            Signature[] atuais = atual.signatures;
            // A missing or empty certificate set on either side counts as a mismatch.
            if (novas == null || atuais == null || novas.length == 0) return false;
            // Compared as sets, so order does not matter, but the archive must carry exactly the
            // same certificates as the installed app.
            return new HashSet<>(Arrays.asList(novas)).equals(new HashSet<>(Arrays.asList(atuais)));
        } catch (Throwable t) {
            Log.e(TAG, "falha ao conferir o APK", t);
            return false;
        }
    }

    /** Retorna true se a sessao de instalacao foi enviada. */
    static boolean instalar(Context contexto, File apk) {
        PackageInstaller.Session sessao = null;
        OutputStream saida = null;
        InputStream in = null;
        try {
            // A failed verification returns false before any session is created, so nothing needs
            // abandoning.
            if (!mesmoApp(contexto, apk)) return false;
            PackageInstaller instalador = contexto.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int id = instalador.createSession(params);
            sessao = instalador.openSession(id);
            // The declared length lets the installer size the staged file; the name only labels
            // the entry within this session.
            saida = sessao.openWrite("smartplay", 0, apk.length());
            in = new FileInputStream(apk);
            byte[] bloco = new byte[65536];
            int n;
            while ((n = in.read(bloco)) != -1) saida.write(bloco, 0, n);
            in.close();
            // fsync before close makes the written bytes durable before the session is committed.
            sessao.fsync(saida);
            saida.close();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Android 12 and later require an explicit mutability flag; mutable lets the installer
            // add its status extras to the broadcast.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            // The session id as request code gives each session its own PendingIntent rather than
            // reusing one across attempts.
            PendingIntent retorno = PendingIntent.getBroadcast(contexto, id,
                    new Intent(contexto, ReceptorAtualizacao.class), flags);
            // commit returns at once; the outcome, including any request for user confirmation,
            // arrives later in ReceptorAtualizacao.
            sessao.commit(retorno.getIntentSender());
            sessao.close();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "falha ao instalar", t);
            fechar(in);
            fechar(saida);
            // A failed session is abandoned, so failed tries do not leave staged sessions behind.
            if (sessao != null) {
                try {
                    sessao.abandon();
                } catch (Throwable ignorado) {
                }
            }
            return false;
        }
    }

    /** Fecha sem lancar, nos caminhos de erro. */
    private static void fechar(Closeable recurso) {
        try {
            if (recurso != null) recurso.close();
        } catch (Throwable ignorado) {
        }
    }

    private static int toPixels(Context contexto, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5
        // + 0.5 = 2.0, so 2 px.
        return (int) (dp * contexto.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Um texto centralizado. */
    private static TextView texto(Context contexto, String conteudo, String cor, float sp, boolean negrito) {
        TextView t = new TextView(contexto);
        t.setText(conteudo);
        t.setTextColor(Color.parseColor(cor));
        // Size in sp, so the text follows the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (negrito) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Botao para o controle: fica aceso quando recebe foco ou
     * quando e apertado.
     */
    private static TextView botao(Context contexto, String texto, boolean principal) {
        TextView b = texto(contexto, texto, "#FFFFFF", 16, true);
        GradientDrawable parado = new GradientDrawable();
        parado.setColor(Color.parseColor(principal ? "#047857" : "#1E293B"));
        parado.setCornerRadius(toPixels(contexto, 14));
        parado.setStroke(toPixels(contexto, 1), Color.parseColor("#64748B"));
        GradientDrawable aceso = new GradientDrawable();
        aceso.setColor(Color.parseColor(principal ? "#059669" : "#334155"));
        aceso.setCornerRadius(toPixels(contexto, 14));
        aceso.setStroke(toPixels(contexto, 4), Color.WHITE);
        StateListDrawable estado = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so the empty catch-all set must come
        // last or it would hide the lit state.
        estado.addState(new int[]{android.R.attr.state_focused}, aceso);
        estado.addState(new int[]{android.R.attr.state_pressed}, aceso);
        estado.addState(new int[]{}, parado);
        b.setBackground(estado);
        b.setPadding(toPixels(contexto, 26), toPixels(contexto, 12),
                toPixels(contexto, 26), toPixels(contexto, 12));
        // Focusable so a remote's directional keys can reach it, and the focused state above then
        // lights it.
        b.setFocusable(true);
        b.setClickable(true);
        return b;
    }

    private static void mostrar(final Activity act, final Versao versao) {
        try {
            final boolean pt = Traducao.pt();
            // Set before building, so a failure anywhere below is undone by the catch and other
            // triggers already see the dialog as open.
            aberto = true;
            final Dialog dialogo = new Dialog(act);
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back or an outside tap dismisses without storing a postponement, so the same version
            // can be offered again at the next check.
            dialogo.setCancelable(true);

            LinearLayout raiz = new LinearLayout(act);
            raiz.setOrientation(LinearLayout.VERTICAL);
            raiz.setGravity(Gravity.CENTER_HORIZONTAL);
            GradientDrawable fundo = new GradientDrawable();
            fundo.setColor(Color.parseColor("#151D2A"));
            fundo.setCornerRadius(toPixels(act, 18));
            fundo.setStroke(toPixels(act, 1), Color.parseColor("#334155"));
            raiz.setBackground(fundo);
            raiz.setPadding(toPixels(act, 32), toPixels(act, 26),
                    toPixels(act, 32), toPixels(act, 24));

            raiz.addView(texto(act, "SMART PLAY", "#FFFFFF", 20, true));
            raiz.addView(espaco(act, 10));
            raiz.addView(texto(act, pt ? "⬆️ Versão nova do aplicativo"
                    : "⬆️ New app version", "#FBBF24", 20, true));
            raiz.addView(espaco(act, 10));
            // Notes are appended only when not blank; with nome 2.1 and empty notes the body reads
            // "Version 2.1.".
            TextView corpo = texto(act,
                    (pt ? "Versão " : "Version ") + versao.nome + "."
                            + (versao.novidades != null && versao.novidades.trim().length() > 0
                            ? " " + versao.novidades.trim() : ""),
                    "#D1D5DB", 15, false);
            corpo.setLineSpacing(0, 1.15f);
            raiz.addView(corpo);
            // Hidden status line reused for the permission hint, the download progress and the
            // final result; avisar makes it visible on first use.
            final TextView avisoAtualizar = texto(act, "", "#FDE68A", 14, false);
            avisoAtualizar.setLineSpacing(0, 1.15f);
            avisoAtualizar.setVisibility(View.GONE);
            raiz.addView(espaco(act, 10));
            raiz.addView(avisoAtualizar);
            raiz.addView(espaco(act, 16));

            LinearLayout linha = new LinearLayout(act);
            linha.setOrientation(LinearLayout.HORIZONTAL);
            linha.setGravity(Gravity.CENTER);
            final TextView botaoSim = botao(act, pt ? "ATUALIZAR AGORA" : "UPDATE NOW", true);
            TextView botaoNao = botao(act, pt ? "DEPOIS" : "LATER", false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = toPixels(act, 14);
            linha.addView(botaoSim, lp);
            linha.addView(botaoNao);
            raiz.addView(linha);

            // Atualizar = pedir a licenca se faltar, senao baixar o APK e instalar.
            final boolean[] baixando = {false};
            botaoSim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (baixando[0]) return;
                    // Without install permission it shows instructions, opens the per-app setting
                    // and returns without downloading; the user presses again after granting it.
                    if (!podeInstalar(act)) {
                        avisar(avisoAtualizar, pt
                                ? "Antes, libere o Smart Play para instalar a atualização (só desta vez): ligue \"Instalar apps desconhecidos\" para o Smart Play. No Fire TV, essa opção fica em Opções do desenvolvedor. Depois volte aqui e aperte ATUALIZAR AGORA de novo."
                                : "First, allow Smart Play to install the update (only this once): turn on \"Install unknown apps\" for Smart Play. On Fire TV it is under Developer options. Then come back and press UPDATE NOW again.");
                        try {
                            act.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName())));
                        } catch (Throwable ex) {
                            Log.e(TAG, "tela de licenca indisponivel", ex);
                        }
                        return;
                    }
                    baixando[0] = true;
                    avisar(avisoAtualizar, (pt ? "Baixando... " : "Downloading... ") + "0%");
                    // Application context for the worker, so the download does not hold the
                    // Activity.
                    final Context app = act.getApplicationContext();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final File apk = baixar(app, versao, new Andamento() {
                                @Override
                                public void em(final int pontos) {
                                    // Progress callbacks arrive on the download thread, and views
                                    // may only change on the main thread, hence the post.
                                    principal.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            avisar(avisoAtualizar, (pt
                                                    ? "Baixando... " : "Downloading... ") + pontos + "%");
                                        }
                                    });
                                }
                            });
                            // instalar runs only when the download succeeded; a file with ok false
                            // means the archive failed verification or the session failed.
                            final boolean ok = apk != null && instalar(app, apk);
                            principal.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared on every outcome, so the button works again for a
                                    // retry, even after a submitted install.
                                    baixando[0] = false;
                                    if (apk == null) {
                                        avisar(avisoAtualizar, pt
                                                ? "Não deu para baixar agora. Confira a internet e tente de novo."
                                                : "Could not download now. Check the internet and try again.");
                                    } else if (ok) {
                                        avisar(avisoAtualizar, pt
                                                ? "Confirme em INSTALAR na tela que abriu. Depois, abra o Smart Play de novo. Se o ícone sumir no Fire TV, é só reiniciar a TV."
                                                : "Confirm with INSTALL on the screen that opened. Then open Smart Play again. If the icon disappears on Fire TV, just restart the TV.");
                                    } else {
                                        avisar(avisoAtualizar, pt
                                                ? "Não deu para instalar agora. Tente de novo mais tarde."
                                                : "Could not install now. Please try again later.");
                                    }
                                }
                            });
                        }
                    }, TAG + "-baixar").start();
                }
            });
            botaoNao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores version and day before dismissing, so adiadaHoje hides this version
                    // for the rest of the day.
                    adiar(act, versao);
                    dialogo.dismiss();
                }
            });
            // Runs however the dialog closes, which is what lets later checks proceed.
            dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface sumindo) {
                    aberto = false;
                }
            });
            dialogo.setContentView(raiz);
            if (dialogo.getWindow() != null) {
                // A transparent window background lets the rounded drawable on raiz show its
                // corners; the width is 560 dp, for example 1120 px at density 2.
                dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogo.getWindow().setLayout(toPixels(act, 560),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialogo.show();
            // Initial focus goes to the update button, so a remote user lands on a button at once.
            botaoSim.requestFocus();
        } catch (Throwable t) {
            // Reset here because the dismiss listener never runs when the dialog fails to show.
            aberto = false;
            Log.e(TAG, "falha ao mostrar o aviso", t);
        }
    }

    private static View espaco(Context contexto, float altura) {
        View v = new View(contexto);
        // Width 1 px, since only the height matters inside the vertical layout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, toPixels(contexto, altura)));
        return v;
    }

    private static void avisar(TextView onde, String texto) {
        // Replaces any earlier message; the line stays visible from then on.
        onde.setText(texto);
        onde.setVisibility(View.VISIBLE);
    }
}
