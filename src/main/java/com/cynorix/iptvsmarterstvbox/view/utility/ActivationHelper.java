/*
 * Handles device activation against a remote panel and then feeds the returned IPTV credentials
 * into the app's own login storage so the dashboard can open without a login form. checkActivation
 * is the entry point. It either shows a spinner while a background thread re-checks cached
 * credentials, or it builds the activation screen and starts a 6-second polling thread. Every path
 * that succeeds stores the panel reply in the "gng_act" preferences, then calls applyCredentials,
 * then launchDashboard, always in that order on the main thread through mainHandler. All state is
 * static: the polling and heartbeat guards, the shared Handler, and several named
 * SharedPreferences files that other parts of the app read.
 */
package com.cynorix.iptvsmarterstvbox.view.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static-only helper. The flags below are shared across every activity that calls in, so they
 * survive an activity being recreated while the process lives.
 */
public class ActivationHelper {

    /**
     * Keys of the "gng_act" file, which remembers the last panel answer: whether the device was
     * active, the server, user and password it got, the expiry text and the trial flag.
     */
    private static final String PREFS_NAME  = "gng_act";
    private static final String KEY_ACTIVE  = "active";
    private static final String KEY_SERVER  = "serverUrl";
    private static final String KEY_USER    = "username";
    private static final String KEY_PASS    = "password";
    private static final String KEY_EXP_DATE = "expDate";
    private static final String KEY_IS_TRIAL = "isTrial";
    /**
     * Appended raw, without URL encoding, as the path of the WhatsApp link built in
     * loadWhatsAppQrCode. Only the message text is encoded there.
     */
    private static final String WHATSAPP_NUMBER = "5500900000000";
    /**
     * Base of every panel request. The device id is appended as the "mac" query parameter of
     * /api/v1/activate.
     */
    static final String PANEL_URL = "https://panel.example";
    /**
     * Keeps more than one polling thread from running. Polling sets it when it starts, and it is
     * cleared on an active reply, when the loop ends, or when the Exit button is pressed.
     */
    private static volatile boolean isPolling = false;

    /**
     * Bound to the main looper. Worker threads post every view change, every credential save and
     * every dashboard launch through it, because views may only be touched on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startHeartbeatWorker before it spawns the worker, so repeated dashboard launches
     * start a single HeartbeatWorker.
     */
    static volatile boolean heartbeatRunning = false;

    /**
     * Empties the activation file and the three login files that applyCredentials fills, so the
     * next start finds no cached activation. Each clear is applied asynchronously, and any
     * exception is swallowed.
     */
    public static void clearAllPreferences(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().clear().apply();
            ctx.getSharedPreferences("loginprefsmultiuser", Context.MODE_PRIVATE).edit().clear().apply();
            ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignored) {}
    }

    // ══════════════════════════════════════════════════════════════════════════
    // XC API — lê todos os campos da conta para salvar nas SharedPreferences
    // ══════════════════════════════════════════════════════════════════════════

    public static class AccountInfo {
        /**
         * Defaults that queryXcAccount returns when the request fails, when auth is not 1, or when
         * status is not Active. valid stays false in all of those cases. Fields are strings
         * because extractJsonString yields "" for absent keys, and applyCredentials treats "" as
         * missing.
         */
        public boolean valid             = false;
        public String  expDate           = "";
        public String  isTrial           = "0";
        public String  createdAt         = "";
        public String  maxConnections    = "1";
        public String  activeCons        = "0";
        public String  port              = "80";
        public String  serverProtocol    = "http";
        public String  timezone          = "UTC";
    }

    /**
     * Calls player_api.php on the given server and fills an AccountInfo from the reply. It never
     * throws: any exception, including a timeout, leaves the defaults in place. It blocks on the
     * network, so callers run it off the main thread, as the Check button does.
     */
    public static AccountInfo queryXcAccount(String baseUrl, String user, String pass) {
        AccountInfo info = new AccountInfo();
        // A null argument returns the invalid defaults at once, without any request.
        if (baseUrl == null || user == null || pass == null) return info;
        try {
            String url = baseUrl.trim();
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            // Encoding keeps credentials from breaking the query. For example, a user "a b&c" is
            // sent as "a+b%26c" instead of starting a new parameter at "&".
            url += "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(pass, "UTF-8");

            URL u = new URL(url);
            String host = u.getHost();
            // Only plain http URLs get the host swapped for a resolved address. An https URL keeps
            // its hostname, because a certificate checked against a bare IP would not match.
            if (!url.startsWith("https://")) {
                String ip = OptimizationHelper.resolveDomain(host);
                // The swap happens only when resolution gave a dotted IPv4 address that differs
                // from the host. A null result, the same host, or an IPv6 answer leaves the URL
                // unchanged.
                if (ip != null && !ip.equals(host) && ip.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) {
                    url = url.replace("://" + host, "://" + ip);
                    u = new URL(url);
                }
            }
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("User-Agent", "IPTVSmartersPro/2.2.2");
            // 2.5-second connect and read limits. A slow server therefore ends in the exception
            // path and returns invalid info, rather than holding up the activation flow.
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);

            // Any status other than 200 skips parsing, and info stays invalid.
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                String res = sb.toString();
                // Plain substring checks accept "auth":1 with or without one space after the
                // colon. The account is also required to report status Active (any case) before
                // any field is read.
                if (res.contains("\"auth\":1") || res.contains("\"auth\": 1")) {
                    String statusStr = extractJsonString(res, "status");
                    if ("Active".equalsIgnoreCase(statusStr)) {
                        info.valid = true;
                        // Fields without a fallback below, such as expDate, isTrial, createdAt,
                        // maxConnections and activeCons, may come back "". applyCredentials then
                        // substitutes its own defaults for them.
                        info.expDate      = extractJsonString(res, "exp_date");
                        info.isTrial      = extractJsonString(res, "is_trial");
                        info.createdAt    = extractJsonString(res, "created_at");
                        info.maxConnections = extractJsonString(res, "max_connections");
                        info.activeCons   = extractJsonString(res, "active_cons");
                        info.port         = extractJsonString(res, "port");
                        // Port, protocol and timezone fall back to the same values the class
                        // defaults use: "80", "http" and "UTC".
                        if (info.port.isEmpty()) info.port = "80";
                        info.serverProtocol = extractJsonString(res, "server_protocol");
                        if (info.serverProtocol.isEmpty()) info.serverProtocol = "http";
                        info.timezone     = extractJsonString(res, "timezone");
                        if (info.timezone.isEmpty()) info.timezone = "UTC";
                    }
                }
            }
            conn.disconnect();
        } catch (Exception ignored) {}
        return info;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // LÓGICA DE VERIFICAÇÃO E HEARTBEAT
    // ══════════════════════════════════════════════════════════════════════════

    public static boolean checkActivation(final Activity activity) {
        // Decides what the activity shows and always returns false, so the caller never continues
        // to its own content. Expired flags in the intent win first. A cached activation comes
        // next and is re-checked in the background. With neither, the plain activation screen
        // appears. All panel and network work happens on other threads.
        try {
            // Writes the same "m3u8" format setting that applyCredentials writes, so it is set
            // even when activation never completes.
            activity.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "m3u8").apply();
            final String deviceId = getDeviceId(activity);
            final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Each extra is read only when getIntent() is non-null. Missing extras give false and
            // null, which selects the plain activation screen.
            boolean isTrialExpired = activity.getIntent() != null && activity.getIntent().getBooleanExtra("is_trial_expired", false);
            boolean isExpired      = activity.getIntent() != null && activity.getIntent().getBooleanExtra("is_expired", false);
            String  expiredMsg     = activity.getIntent() != null ? activity.getIntent().getStringExtra("expired_msg") : null;

            // An expired or trial-ended launch skips the cached credentials entirely and shows the
            // matching screen while polling runs.
            if (isTrialExpired || isExpired) {
                renderActivationScreen(activity, deviceId, prefs, isTrialExpired, isExpired, expiredMsg);
                startAutoCheckPolling(activity, deviceId, prefs);
                return false;
            }

            // Cached values from the last successful activation.
            final boolean wasActive = prefs.getBoolean(KEY_ACTIVE, false);
            final String  cachedServer = prefs.getString(KEY_SERVER, "");
            final String  cachedUser   = prefs.getString(KEY_USER,   "");
            final String  cachedPass   = prefs.getString(KEY_PASS,   "");

            // The re-check path needs both a server and a user. The password may be empty and
            // still count as cached.
            if (wasActive && !cachedServer.isEmpty() && !cachedUser.isEmpty()) {
                renderVerifyingScreen(activity);
                new Thread(() -> {
                    // Só uma resposta explícita "active":false derruba o acesso; falhas de rede mantêm os dados em cache
                    boolean isStillActive = true;
                    // Trial and expired flags start false. They only change if the panel
                    // explicitly replies "active":false.
                    boolean isTrial = false;
                    boolean isExpiredSrv = false;
                    // The new values start as the cached ones, so a failed request or a reply with
                    // empty fields logs in with what was stored.
                    String newServer = cachedServer, newUser = cachedUser, newPass = cachedPass, newExpDate = "", expMsg = "";
                    try {
                        URL url = new URL(PANEL_URL + "/api/v1/activate?mac=" + deviceId);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("User-Agent", "IPTVSmartersPro/2.2.2");
                        conn.setConnectTimeout(3500);
                        conn.setReadTimeout(3500);
                        if (conn.getResponseCode() == 200) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder(); String line;
                            while ((line = br.readLine()) != null) sb.append(line);
                            br.close();
                            String res = sb.toString();

                            // Matching is exact text with no space after the colon. A reply of
                            // "active": true matches neither branch, so it is handled like a
                            // network failure and the cached login is kept.
                            if (res.contains("\"active\":true")) {
                                newServer  = extractJsonString(res, KEY_SERVER); newUser = extractJsonString(res, KEY_USER);
                                newPass    = extractJsonString(res, KEY_PASS);    newExpDate = extractJsonString(res, "expiresAt");
                                // Each empty field falls back to its cached value on its own. For
                                // example, a reply that carries only a new password keeps the
                                // cached server and user.
                                if (newServer.isEmpty()) newServer = cachedServer; if (newUser.isEmpty()) newUser = cachedUser; if (newPass.isEmpty()) newPass = cachedPass;
                                isTrial = res.contains("\"isTrial\":true");
                                // The trial flag is saved as a boolean straight from this thread,
                                // before the main-thread save of the other fields.
                                prefs.edit().putBoolean(KEY_IS_TRIAL, isTrial).apply();
                                if (!newServer.trim().equalsIgnoreCase(cachedServer.trim()) || !newUser.trim().equalsIgnoreCase(cachedUser.trim())) {
                                    OptimizationHelper.wipeAllDatabasesAndCaches(activity);
                                }
                                String command = extractJsonString(res, "command");
                                // A clear_cache command posts the cache clear and ends the thread
                                // here. This branch neither saves the credentials nor opens the
                                // dashboard.
                                if ("clear_cache".equalsIgnoreCase(command)) {
                                    mainHandler.post(new Runnable() { public void run() { OptimizationHelper.clearCacheAndReloadLists(activity); } }); return;
                                }
                            } else if (res.contains("\"active\":false")) {
                                // Any trial reply with "active":false counts as expired as well,
                                // whatever the reason field says.
                                isTrial = res.contains("\"isTrial\":true"); isExpiredSrv = res.contains("\"reason\":\"expired\"") || isTrial;
                                expMsg  = extractJsonString(res, "message");
                                isStillActive = false;
                            }
                        }
                        conn.disconnect();
                    } catch (Exception e) {}

                    if (!isStillActive) {
                        // All four preference files are cleared on this worker thread before the
                        // screen is rebuilt. A later cold start then lands on the plain activation
                        // screen.
                        clearAllPreferences(activity);
                        // Copies into final locals so the anonymous Runnable can capture them.
                        final boolean fTrial = isTrial, fExpired = isExpiredSrv; final String fMsg = expMsg;
                        // Rendering and starting the poll are both posted to the main thread,
                        // because renderActivationScreen calls setContentView.
                        mainHandler.post(new Runnable() { public void run() { renderActivationScreen(activity, deviceId, prefs, fTrial, fExpired, fMsg); startAutoCheckPolling(activity, deviceId, prefs); } });
                        return;
                    }

                    // Final copies for the posted Runnable. The expiry is "" unless the panel sent
                    // expiresAt.
                    final String fS = newServer, fU = newUser, fP = newPass, fE = newExpDate;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // This save and the credential apply run together on the main thread,
                            // just before the dashboard starts.
                            prefs.edit().putBoolean(KEY_ACTIVE, true).putString(KEY_SERVER, fS).putString(KEY_USER, fU).putString(KEY_PASS, fP).putString(KEY_EXP_DATE, fE).apply();
                            // xcInfo is null here, so applyCredentials uses port "80", protocol
                            // "http" and UTC. An empty expiry becomes now + 31536000 seconds.
                            applyCredentials(activity, fS, fU, fP, fE, null); launchDashboard(activity);
                        }
                    });
                }).start();
                // Returns at once while the thread keeps running. The verifying spinner stays up
                // until the thread posts its result.
                return false;
            }

            // No cache, or an incomplete one: show the default activation screen and poll.
            renderActivationScreen(activity, deviceId, prefs);
            startAutoCheckPolling(activity, deviceId, prefs);
            return false;

        } catch (Throwable t) {
            // Any failure while deciding is only printed, and false is still returned.
            t.printStackTrace();
            return false;
        }
    }

    // ── Tela de Carregamento ──────────────────────────────────────────
    private static void renderVerifyingScreen(Activity activity) {
        // Placeholder spinner shown while the cached activation is re-checked. It is replaced
        // later by the dashboard launch or by renderActivationScreen.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(Color.parseColor("#090D16"));
        ProgressBar pb = new ProgressBar(activity); root.addView(pb);
        addSpace(root, activity, 20);
        TextView tv = new TextView(activity); tv.setText(Traducao.t("Verificando assinatura...")); tv.setTextColor(Color.WHITE); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); tv.setTypeface(Typeface.DEFAULT_BOLD); root.addView(tv);
        activity.setContentView(root);
    }

    // ── Polling ──────────────────────────────────────────
    private static void startAutoCheckPolling(final Activity activity, final String deviceId, final SharedPreferences prefs) {
        // Returns at once when a poller is already running. The loop sleeps first, so the first
        // request goes out 6 seconds after the screen appears. It then stops on an active reply,
        // when the activity is finishing, when the sleep is interrupted, or when the Exit button
        // clears isPolling.
        if (isPolling) return; isPolling = true;
        new Thread(new Runnable() {
            public void run() {
                while (isPolling && !activity.isFinishing()) {
                    try { Thread.sleep(6000); } catch (InterruptedException e) { break; }
                    // Checked again after the sleep, so no request is sent for an activity that
                    // closed during the wait.
                    if (activity.isFinishing()) break;
                    try {
                        URL url = new URL(PANEL_URL + "/api/v1/activate?mac=" + deviceId);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("User-Agent", "IPTVSmartersPro/2.2.2");
                        // 5-second limits, shorter than the 6-second interval.
                        conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder(); String line;
                            while ((line = br.readLine()) != null) sb.append(line); br.close();
                            String res = sb.toString();

                            // An active reply stops the loop, with isPolling cleared before the
                            // break. The fields are taken exactly as the panel sent them, with no
                            // cached fallback, and the trial flag is stored as a boolean.
                            if (res.contains("\"active\":true")) {
                                isPolling = false;
                                final String srv = extractJsonString(res, KEY_SERVER), usr = extractJsonString(res, KEY_USER), pwd = extractJsonString(res, KEY_PASS), panelExp = extractJsonString(res, "expiresAt");
                                final boolean isTrialNow = res.contains("\"isTrial\":true");
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        prefs.edit().putBoolean(KEY_ACTIVE, true).putString(KEY_SERVER, srv).putString(KEY_USER, usr).putString(KEY_PASS, pwd).putString(KEY_EXP_DATE, panelExp).putBoolean(KEY_IS_TRIAL, isTrialNow).apply();
                                        applyCredentials(activity, srv, usr, pwd, panelExp, null); launchDashboard(activity);
                                    }
                                }); break;
                            } else if (res.contains("\"active\":false")) {
                                // As in checkActivation, a trial reply also counts as expired. The
                                // screen is rebuilt with those flags on every such reply, roughly
                                // every 6 seconds, which resets the status text and focus. A plain
                                // not-yet-activated reply leaves the screen untouched.
                                final boolean isTrial = res.contains("\"isTrial\":true"), isExpired = res.contains("\"reason\":\"expired\"") || isTrial;
                                final String msg = extractJsonString(res, "message");
                                if (isTrial || isExpired) mainHandler.post(new Runnable() { public void run() { renderActivationScreen(activity, deviceId, prefs, isTrial, isExpired, msg); } });
                            }
                        } conn.disconnect();
                    } catch (Exception ignored) {}
                }
                // Cleared on every exit path, so a later call can start a fresh poller.
                isPolling = false;
            }
        }).start();
    }

    // ── Funções Utilitárias Base ──────────────────────────────────────────
    public static String formatExpDateToIso(String expDate) {
        // Normalises an expiry to a "yyyy-MM-dd'T'HH:mm:ss" style string. Null or blank gives "".
        // An all-digit value is read as Unix seconds and formatted in the device's default
        // timezone without a zone suffix. A "yyyy-MM-dd HH:mm:ss" text has its spaces replaced by
        // T. Text already containing T, or anything else, is returned trimmed. An all-digit value
        // that overflows long reaches the catch and comes back unchanged.
        try {
            if (expDate == null || expDate.trim().isEmpty()) return "";
            expDate = expDate.trim();
            if (expDate.matches("^\\d+$")) { long ts = Long.parseLong(expDate); Date date = new Date(ts * 1000L); return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date); }
            if (expDate.contains("T")) return expDate; else if (expDate.contains("-") && expDate.contains(" ")) return expDate.replace(" ", "T");
            return expDate;
        } catch (Exception e) { return expDate; }
    }
    public static String convertToUnixTimestamp(String expDate) {
        // Returns Unix seconds as a string. A blank value, "null" or "0" means no expiry and
        // yields now + 31536000, which is 365 days.
        try { if (expDate == null || expDate.trim().isEmpty() || expDate.equalsIgnoreCase("null") || expDate.equals("0")) return String.valueOf((System.currentTimeMillis() / 1000L) + 31536000L);
        expDate = expDate.trim();
        // Digits above 100000000000 are taken as milliseconds. For example, "1700000000000"
        // becomes "1700000000", while "1700000000" is kept as is.
        if (expDate.matches("^\\d+$")) { long val = Long.parseLong(expDate); if (val > 100000000000L) return String.valueOf(val / 1000L); return String.valueOf(val); }
        // Patterns are tried in order, all parsed as UTC. The first one that parses wins. Text
        // matching none, or a digit string too long for long, falls through to now + 86400, which
        // is one day.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) { try { SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US); sdf.setTimeZone(TimeZone.getTimeZone("UTC")); Date dt = sdf.parse(expDate); if (dt != null) return String.valueOf(dt.getTime() / 1000L); } catch (Exception ig) {} }
        } catch (Exception e) {} return String.valueOf((System.currentTimeMillis() / 1000L) + 86400L);
    }
    /**
     * The string from convertToUnixTimestamp is cast to int, which holds seconds only up to
     * 2147483647. A larger value wraps. If parsing fails, now + 86400 is returned.
     */
    public static int safeParseExpTimestamp(String expDate) { try { return (int) Long.parseLong(convertToUnixTimestamp(expDate)); } catch (Exception e) { return (int)((System.currentTimeMillis() / 1000L) + 86400L); } }

    /**
     * With "" as expiry and a default AccountInfo, the saved expiry is now + 365 days, createdAt
     * is now, and maxConnections is "1".
     */
    public static void applyCredentials(Context ctx, String serverUrl, String username, String password) { applyCredentials(ctx, serverUrl, username, password, "", new AccountInfo()); }

    /**
     * Writes one activated login into every store the app reads. That covers the loginPrefs file,
     * the server URL file, the multi-user file, several feature settings, and a multi-user
     * database entry reached by reflection. A live-stream status update may follow. Must run on a
     * thread that can touch preferences. Callers always invoke it before launchDashboard.
     */
    public static void applyCredentials(Context ctx, String serverUrl, String username, String password, String xtremeExpRaw, AccountInfo xcInfo) {
        try {
            // Null-safe trim plus removal of one trailing slash. Only the trimmed form goes into
            // loginPrefs.
            String trimmedUrl = (serverUrl == null ? "" : serverUrl).trim(); if (trimmedUrl.endsWith("/")) trimmedUrl = trimmedUrl.substring(0, trimmedUrl.length() - 1);

            // Each value comes from xcInfo when it is non-null and the field is non-empty, and
            // otherwise from a fixed default. A null xcInfo is accepted.
            String actPort = (xcInfo != null && !xcInfo.port.isEmpty()) ? xcInfo.port : "80";
            String actProto = (xcInfo != null && !xcInfo.serverProtocol.isEmpty()) ? xcInfo.serverProtocol : "http";
            String actTZ = (xcInfo != null && !xcInfo.timezone.isEmpty()) ? xcInfo.timezone : "UTC";
            String actTrial = (xcInfo != null && !xcInfo.isTrial.isEmpty()) ? xcInfo.isTrial : "0";
            String actActive = (xcInfo != null && !xcInfo.activeCons.isEmpty()) ? xcInfo.activeCons : "0";
            // createdAt defaults to the current time in seconds.
            String actCreate = (xcInfo != null && !xcInfo.createdAt.isEmpty()) ? xcInfo.createdAt : String.valueOf(System.currentTimeMillis() / 1000L);
            String actMax = (xcInfo != null && !xcInfo.maxConnections.isEmpty()) ? xcInfo.maxConnections : "1";
            
            // The raw expiry passed in takes precedence. The xcInfo expiry is used only when the
            // raw one is null or empty, in which case the year-ahead default computed first is
            // overwritten.
            String finalExpDate = convertToUnixTimestamp(xtremeExpRaw);
            if ((xtremeExpRaw == null || xtremeExpRaw.isEmpty()) && xcInfo != null && xcInfo.expDate != null && !xcInfo.expDate.isEmpty()) {
                finalExpDate = convertToUnixTimestamp(xcInfo.expDate);
            }

            String profileName = "MAC: " + getDeviceId(ctx);
            String exactMagUrl = (!trimmedUrl.matches(".*:\\d+$")) ? trimmedUrl + ":" + actPort : trimmedUrl;

            // Server, credentials, account figures and the converted expiry. The https and rtmp
            // ports are fixed values rather than taken from the account.
            ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                    .putString("serverUrl", trimmedUrl)
                    .putString("serverUrlMAG", exactMagUrl)
                    .putString("username", username)
                    .putString("password", password)
                    .putString("serverPort", actPort)
                    .putString("serverProtocol", actProto)
                    .putString("serverPortHttps", "443")
                    .putString("serverPortRtmp", "8880")
                    .putString("serverTimeZone", actTZ)
                    .putString("expDate", finalExpDate)
                    .putString("isTrial", actTrial)
                    .putString("activeCons", actActive)
                    .putString("createdAt", actCreate)
                    .putString("maxConnections", actMax)
                    .apply();

            // This file keeps the same address with a trailing slash added.
            ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).edit().putString("serverUrlMAG", exactMagUrl + "/").apply();
            // Receives the untrimmed serverUrl, as does the multi-user file below, while
            // loginPrefs holds the trimmed form.
            StreamUrlHelper.saveConfiguredUrls(ctx, serverUrl);

            // Fixed feature settings applied on every activation: channel and EPG automation on,
            // m3u8 format, 12-hour time, EPG update for all channels, and the current device type
            // with full EPG.
            ctx.getSharedPreferences("automation_channels", Context.MODE_PRIVATE).edit().putString("automation_channels", "checked").apply();
            ctx.getSharedPreferences("automation_epg", Context.MODE_PRIVATE).edit().putString("automation_epg", "checked").apply();
            ctx.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "m3u8").apply();
            ctx.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit().putString("timeFormat", "hh:mm a").apply();
            ctx.getSharedPreferences("epgchannelupdate", Context.MODE_PRIVATE).edit().putString("epgchannelupdate", "all").apply();
            ctx.getSharedPreferences("auto_start", Context.MODE_PRIVATE).edit().putString("pref.screen_type", TipoAparelho.atual(ctx)).putBoolean("full_epg", true).apply();

            ctx.getSharedPreferences("loginprefsmultiuser", Context.MODE_PRIVATE).edit()
                    .putString("name", profileName).putString("username", username).putString("password", password)
                    .putString("serverUrlMAG", exactMagUrl).putString("current_app_type", "api").putString("screenType", "TV").putString("serverUrl", serverUrl).apply();

            // Both database classes are loaded by name. A missing class or method, or a failing
            // call, is caught below, printed, and ends the method, so the live-stream step is
            // skipped.
            Class<?> multiDbCls = Class.forName("com.cynorix.iptvsmarterstvbox.model.database.MultiUserDBHandler");
            Object multiDbHandler = multiDbCls.getConstructor(Context.class).newInstance(ctx);
            
            // Registra o usuário no banco multiusuário e o define como usuário atual
            Method addUser = multiDbCls.getMethod("w", String.class, String.class, String.class, String.class, String.class, String.class, String.class);
            // Called with the profile name, credentials, untrimmed server, "api", the MAG address
            // and an empty string. Its Integer result is passed to z0 together with the context.
            int userId = (Integer) addUser.invoke(multiDbHandler, profileName, username, password, serverUrl, "api", exactMagUrl, "");
            
            Class<?> prefsDbCls = Class.forName("com.cynorix.iptvsmarterstvbox.model.database.SharepreferenceDBHandler");
            prefsDbCls.getMethod("z0", int.class, Context.class).invoke(null, userId, ctx);
            
        } catch (Exception e) { e.printStackTrace(); return; }

        // A separate block whose failures are swallowed, so a problem here never undoes the
        // credential writes above.
        try {
            Class<?> liveDbCls = Class.forName("com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler");
            Object liveDbHandler = liveDbCls.getConstructor(Context.class).newInstance(ctx);
            Method getLiveCount = liveDbCls.getMethod("o2", String.class);
            int liveCount = (Integer) getLiveCount.invoke(liveDbHandler, "api");
            Method updateLiveStatus = liveDbCls.getMethod("r3", String.class, String.class);

            // shouldRefreshLive is not evaluated when o2 reports zero. r3 is invoked with "live"
            // and "0" only when both conditions hold.
            if (liveCount > 0 && OptimizationHelper.shouldRefreshLive(ctx, serverUrl, username, password)) {
                updateLiveStatus.invoke(liveDbHandler, "live", "0");
            }
        } catch (Throwable e) {}
    }

    public static void startHeartbeatWorker(final Context ctx) {
        // A null context is ignored. The flag is set before the thread starts, so a second call
        // returns early.
        if (heartbeatRunning || ctx == null) return; heartbeatRunning = true;
        new Thread(new HeartbeatWorker(ctx)).start();
    }

    public static void launchDashboard(Activity activity) {
        // Starts the heartbeat with the application context, so it does not hold the activity
        // being finished. The clear-top and new-task flags open the dashboard and this activity
        // then finishes. If the class cannot be found, the error is only printed and the current
        // screen stays.
        try { startHeartbeatWorker(activity.getApplicationContext()); Class<?> cls = Class.forName("com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity"); Intent i = new Intent(activity, cls); i.putExtra("from_login", "true"); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(i); activity.finish(); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Default screen: neither trial-ended nor expired, and no message.
     */
    private static void renderActivationScreen(Activity activity, String deviceId, SharedPreferences prefs) { renderActivationScreen(activity, deviceId, prefs, false, false, null); }

    // ══════════════════════════════════════════════════════════════════════════
    // PAINEL DE ATIVAÇÃO
    // ══════════════════════════════════════════════════════════════════════════

    private static void renderActivationScreen(final Activity activity, final String deviceId, final SharedPreferences prefs, final boolean isTrialExpired, final boolean isExpired, final String expiredMsg) {

        // Estrutura principal com ScrollView vertical (o foco fica nos filhos)
        ScrollView scroll = new ScrollView(activity);
        // Rebuilds the whole content view on every call. The trial-ended check comes before
        // expired, so trial wording wins when both flags are true. The caller decides about
        // polling; this method only draws.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.parseColor("#090D16")); // Navy escuro opaco
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        // The scroll container and layouts are not focusable. D-pad focus therefore goes to the
        // two buttons rather than to the containers.
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Clipping is off along the chain, so the 3dp white focus stroke on the buttons is not cut
        // off at a parent's edge.
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER); // Centraliza o layout inteiro na tela
        root.setFocusable(false);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // 36dp left and right padding, added to the width of the two fixed columns.
        root.setPadding(dp(activity, 36), dp(activity, 24), dp(activity, 36), dp(activity, 24));

        TextView tvBrand = new TextView(activity);
        tvBrand.setText("SMART PLAY");
        tvBrand.setTextColor(Color.WHITE);
        tvBrand.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        tvBrand.setTypeface(Typeface.DEFAULT_BOLD);
        tvBrand.setGravity(Gravity.CENTER);
        tvBrand.setLetterSpacing(0.08f);
        root.addView(tvBrand);
        addSpace(root, activity, 6);

        // Etiquetas de banner específicas de cada estado
        if (isTrialExpired) {
            // Amber pill badge for the trial-ended state.
            LinearLayout trialBadge = new LinearLayout(activity);
            trialBadge.setOrientation(LinearLayout.HORIZONTAL);
            trialBadge.setGravity(Gravity.CENTER);
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setColor(Color.parseColor("#381E05")); badgeBg.setCornerRadius(dp(activity, 20)); badgeBg.setStroke(dp(activity, 1), Color.parseColor("#F59E0B"));
            trialBadge.setBackground(badgeBg); trialBadge.setPadding(dp(activity, 16), dp(activity, 6), dp(activity, 16), dp(activity, 6));
            TextView tvBadge = new TextView(activity); tvBadge.setText(Traducao.t("PERÍODO DE TESTE FINALIZADO")); tvBadge.setTextColor(Color.parseColor("#FBBF24")); tvBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); tvBadge.setTypeface(Typeface.DEFAULT_BOLD); tvBadge.setLetterSpacing(0.06f);
            trialBadge.addView(tvBadge); root.addView(trialBadge);
        } else if (isExpired) {
            // Red pill badge for the expired state.
            LinearLayout expiredBadge = new LinearLayout(activity);
            expiredBadge.setOrientation(LinearLayout.HORIZONTAL);
            expiredBadge.setGravity(Gravity.CENTER);
            GradientDrawable badgeBgExpired = new GradientDrawable();
            badgeBgExpired.setColor(Color.parseColor("#380A0A")); badgeBgExpired.setCornerRadius(dp(activity, 20)); badgeBgExpired.setStroke(dp(activity, 1), Color.parseColor("#EF4444"));
            expiredBadge.setBackground(badgeBgExpired); expiredBadge.setPadding(dp(activity, 16), dp(activity, 6), dp(activity, 16), dp(activity, 6));
            TextView tvBadgeExpired = new TextView(activity); tvBadgeExpired.setText(Traducao.t("ASSINATURA EXPIRADA")); tvBadgeExpired.setTextColor(Color.parseColor("#F87171")); tvBadgeExpired.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); tvBadgeExpired.setTypeface(Typeface.DEFAULT_BOLD); tvBadgeExpired.setLetterSpacing(0.06f);
            expiredBadge.addView(tvBadgeExpired); root.addView(expiredBadge);
        } else {
            // Plain caption when neither flag is set.
            TextView tvBadge = new TextView(activity); tvBadge.setText(Traducao.t("Ativação do Dispositivo")); tvBadge.setTextColor(Color.parseColor("#94A3B8")); tvBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); tvBadge.setGravity(Gravity.CENTER);
            root.addView(tvBadge);
        }
        addSpace(root, activity, 20);

        // Linha horizontal interna para alinhar os blocos principais no centro da tela
        LinearLayout hContainer = new LinearLayout(activity);
        hContainer.setOrientation(LinearLayout.HORIZONTAL);
        hContainer.setGravity(Gravity.CENTER);
        hContainer.setFocusable(false);
        hContainer.setClipChildren(false);
        hContainer.setClipToPadding(false);

        // COLUNA ESQUERDA: Código do Aparelho e Botões de Ação
        LinearLayout columnLeft = new LinearLayout(activity);
        columnLeft.setOrientation(LinearLayout.VERTICAL);
        columnLeft.setGravity(Gravity.CENTER);
        columnLeft.setFocusable(false);
        columnLeft.setClipChildren(false);
        columnLeft.setClipToPadding(false);
        // Fixed 430dp width. Together with the 36dp gap and the 320dp QR column, the row needs
        // 786dp, plus 72dp of root padding, which is 858dp in all.
        LinearLayout.LayoutParams columnLeftLp = new LinearLayout.LayoutParams(dp(activity, 430), ViewGroup.LayoutParams.WRAP_CONTENT);
        columnLeft.setLayoutParams(columnLeftLp);

        // Descrições explicativas
        if (isTrialExpired) {
            // The explanatory text appears only for trial-ended or expired. The default screen
            // goes straight to the code label.
            TextView tvStory = new TextView(activity);
            tvStory.setText(Traducao.t("Esperamos que tenha gostado da nossa programação!\nPara assinar o seu plano e continuar assistindo sem interrupções, entre em contato e informe o código abaixo."));
            tvStory.setTextColor(Color.parseColor("#CBD5E1")); tvStory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); tvStory.setGravity(Gravity.CENTER); tvStory.setLineSpacing(dp(activity, 3), 1.0f); columnLeft.addView(tvStory); addSpace(columnLeft, activity, 12);
        } else if (isExpired) {
            TextView tvStoryExpired = new TextView(activity);
            tvStoryExpired.setText(Traducao.t("Sua assinatura chegou ao fim.\nPara renovar seu plano e liberar o acesso completo, entre em contato e informe o código abaixo."));
            tvStoryExpired.setTextColor(Color.parseColor("#CBD5E1")); tvStoryExpired.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); tvStoryExpired.setGravity(Gravity.CENTER); tvStoryExpired.setLineSpacing(dp(activity, 3), 1.0f); columnLeft.addView(tvStoryExpired); addSpace(columnLeft, activity, 12);
        }

        TextView tvLabelCode = new TextView(activity); tvLabelCode.setText(Traducao.t("CÓDIGO DO SEU APARELHO")); tvLabelCode.setTextColor(Color.parseColor("#94A3B8")); tvLabelCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); tvLabelCode.setTypeface(Typeface.DEFAULT_BOLD); tvLabelCode.setGravity(Gravity.CENTER); columnLeft.addView(tvLabelCode);
        addSpace(columnLeft, activity, 8);

        // Caixa do código com fundo sólido escuro e borda
        LinearLayout boxCode = new LinearLayout(activity);
        boxCode.setOrientation(LinearLayout.HORIZONTAL);
        boxCode.setGravity(Gravity.CENTER);
        boxCode.setFocusable(false);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(Color.parseColor("#151D2A")); // Fundo sólido escuro (Zero transparência)
        boxBg.setCornerRadius(dp(activity, 12));
        // Amber border only for trial-ended. Expired and the default state use blue.
        boxBg.setStroke(dp(activity, 2), Color.parseColor(isTrialExpired ? "#F59E0B" : "#2563EB")); // Contorno âmbar no teste finalizado, azul nos demais
        boxCode.setBackground(boxBg);
        boxCode.setPadding(dp(activity, 24), dp(activity, 12), dp(activity, 24), dp(activity, 12));

        TextView tvDeviceId = new TextView(activity);
        // Shows the same id that polling and the Check button send as "mac", so the user reads out
        // the exact value the panel sees.
        tvDeviceId.setText(deviceId);
        tvDeviceId.setTextColor(Color.parseColor("#38BDF8")); // Azul ciano técnico
        tvDeviceId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tvDeviceId.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvDeviceId.setGravity(Gravity.CENTER);
        tvDeviceId.setLetterSpacing(0.08f);
        boxCode.addView(tvDeviceId); columnLeft.addView(boxCode);
        addSpace(columnLeft, activity, 12);

        // Final so the Check button's callbacks can update it from the posted Runnable.
        final TextView tvStatus = new TextView(activity);
        if (isTrialExpired) { tvStatus.setText(Traducao.t("Após assinar o plano, clique no botão para verificar.")); tvStatus.setTextColor(Color.parseColor("#94A3B8")); }
        else if (isExpired) { tvStatus.setText(Traducao.t("Após renovar o plano, clique no botão para verificar.")); tvStatus.setTextColor(Color.parseColor("#94A3B8")); }
        else { tvStatus.setText(Traducao.t("Aguardando ativação do revendedor...")); tvStatus.setTextColor(Color.parseColor("#64748B")); }
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); tvStatus.setGravity(Gravity.CENTER); columnLeft.addView(tvStatus);
        addSpace(columnLeft, activity, 18);

        // Linha de botões horizontal
        LinearLayout rowBtns = new LinearLayout(activity);
        rowBtns.setOrientation(LinearLayout.HORIZONTAL);
        rowBtns.setGravity(Gravity.CENTER);
        rowBtns.setFocusable(false);
        rowBtns.setClipChildren(false);
        rowBtns.setClipToPadding(false);

        // Argument order is normal background, focused background, focused text, normal text. The
        // pale green is the unfocused text, and white shows only while focused.
        final Button btnCheck = createTvButton(activity, isTrialExpired ? Traducao.t("Verificar Pagamento") : isExpired ? Traducao.t("Verificar Renovação") : Traducao.t("Verificar Ativação"), Color.parseColor("#065F46"), Color.parseColor("#059669"), Color.WHITE, Color.parseColor("#D1FAE5"));
        // The fixed ids exist only for the left/right focus links set below.
        btnCheck.setId(1001);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Feedback is set at once on the main thread, before the request thread starts.
                tvStatus.setText(Traducao.t("Consultando servidor...")); tvStatus.setTextColor(Color.parseColor("#38BDF8"));
                new Thread(new Runnable() { @Override public void run() {
                    // Everything starts as not active. Unlike the cached re-check, a timeout or
                    // error here is reported as not yet activated.
                    boolean isStillActive = false; String srv = "", usr = "", pwd = "", expiresIso = ""; boolean isTrialResp = false, isExpiredResp = false;
                    try {
                        URL url = new URL(PANEL_URL + "/api/v1/activate?mac=" + deviceId); HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestProperty("User-Agent", "IPTVSmartersPro/2.2.2"); conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                        if (conn.getResponseCode() == 200) { BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream())); StringBuilder sb = new StringBuilder(); String line; while ((line = br.readLine()) != null) sb.append(line); br.close(); String res = sb.toString();
                            // Same substring matching as polling, with a 6-second limit.
                            if (res.contains("\"active\":true")) { isStillActive = true; srv = extractJsonString(res, KEY_SERVER); usr = extractJsonString(res, KEY_USER); pwd = extractJsonString(res, KEY_PASS); expiresIso = extractJsonString(res, "expiresAt"); }
                            else if (res.contains("\"active\":false")) { isTrialResp = res.contains("\"isTrial\":true"); isExpiredResp = res.contains("\"reason\":\"expired\"") || isTrialResp; }
                        } conn.disconnect();
                    } catch (Exception e) {}
                    // Final copies for the main-thread Runnable.
                    final boolean fA = isStillActive, fT = isTrialResp, fE = isExpiredResp; final String fS = srv, fU = usr, fP = pwd, fExpiresIso = expiresIso;
                    mainHandler.post(new Runnable() { @Override public void run() {
                        // Success runs a second thread, because queryXcAccount blocks on the
                        // network and this Runnable runs on the main thread.
                        if (fA) {
                            tvStatus.setText(Traducao.t("Acesso ativado com sucesso! Carregando...")); tvStatus.setTextColor(Color.parseColor("#34D399"));
                            new Thread(new Runnable() { @Override public void run() {
                                AccountInfo xcInfo = queryXcAccount(fS, fU, fP);
                                // Here the server's exp_date wins, and the panel's expiresAt is
                                // used only when the query returned no expiry.
                                String finalExpRaw = xcInfo.expDate.isEmpty() ? fExpiresIso : xcInfo.expDate;
                                mainHandler.post(new Runnable() { @Override public void run() { prefs.edit().putBoolean(KEY_ACTIVE, true).putString(KEY_SERVER, fS).putString(KEY_USER, fU).putString(KEY_PASS, fP).putString(KEY_EXP_DATE, finalExpRaw).putString(KEY_IS_TRIAL, xcInfo.isTrial).apply(); applyCredentials(activity, fS, fU, fP, finalExpRaw, xcInfo); launchDashboard(activity); } });
                            } }).start();
                        } else { 
                            // The message follows the screen's own flags or the reply's flags,
                            // whichever is set, with trial taking precedence over expired.
                            if (isTrialExpired || fT) tvStatus.setText(Traducao.t("Pagamento ainda não confirmado. Envie o comprovante pelo WhatsApp.")); 
                            else if (isExpired || fE) tvStatus.setText(Traducao.t("Renovação ainda não confirmada. Fale com o atendimento.")); 
                            else tvStatus.setText(Traducao.t("Aparelho ainda não ativado no painel.")); 
                            tvStatus.setTextColor(Color.parseColor("#F87171")); 
                            // A short toast as well, in case the status line is off screen.
                            Toast.makeText(activity, Traducao.t("Acesso ainda não liberado no painel."), Toast.LENGTH_SHORT).show(); 
                        }
                    } });
                } }).start(); }
        });

        final Button btnExit = createTvButton(activity, Traducao.t("Sair"), Color.parseColor("#1F2937"), Color.parseColor("#374151"), Color.WHITE, Color.parseColor("#9CA3AF"));
        btnExit.setId(1002);
        // Clears isPolling, closes every activity in the task, then ends the process, which also
        // stops any worker threads still running.
        btnExit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { isPolling = false; activity.finishAffinity(); System.exit(0); } });

        // Mapeia links de navegação lateral na mesma linha
        btnCheck.setNextFocusRightId(1002);
        // Left and right D-pad moves between the two buttons follow these ids.
        btnExit.setNextFocusLeftId(1001);

        // Check, a 16dp spacer, then Exit.
        rowBtns.addView(btnCheck); addSpaceH(rowBtns, activity, 16); rowBtns.addView(btnExit); columnLeft.addView(rowBtns);
        hContainer.addView(columnLeft);

        // 36dp horizontal gap between the two columns.
        addSpaceH(hContainer, activity, 36);

        // COLUNA DIREITA: QR Code do WhatsApp Centralizado
        LinearLayout qrFrame = new LinearLayout(activity);
        qrFrame.setOrientation(LinearLayout.VERTICAL);
        qrFrame.setGravity(Gravity.CENTER);
        qrFrame.setFocusable(false);
        qrFrame.setClipChildren(false);
        qrFrame.setClipToPadding(false);

        // Fixed 320dp width for the right-hand column.
        LinearLayout.LayoutParams qrFrameLp = new LinearLayout.LayoutParams(dp(activity, 320), ViewGroup.LayoutParams.WRAP_CONTENT);
        qrFrame.setLayoutParams(qrFrameLp);

        // Fundo sólido escuro com borda
        GradientDrawable sectionBg = new GradientDrawable();
        sectionBg.setColor(Color.parseColor("#151D2A"));
        sectionBg.setCornerRadius(dp(activity, 14));
        sectionBg.setStroke(dp(activity, 1), Color.parseColor("#334155"));
        qrFrame.setBackground(sectionBg);
        qrFrame.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));

        TextView tvSupport = new TextView(activity);
        if (isTrialExpired) { tvSupport.setText(Traducao.t("ASSINAR PLANO")); tvSupport.setTextColor(Color.parseColor("#FBBF24")); }
        else if (isExpired) { tvSupport.setText(Traducao.t("RENOVAR PLANO")); tvSupport.setTextColor(Color.parseColor("#F87171")); }
        else { tvSupport.setText(Traducao.t("SUPORTE & ATIVAÇÃO")); tvSupport.setTextColor(Color.parseColor("#38BDF8")); }
        tvSupport.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); tvSupport.setTypeface(Typeface.DEFAULT_BOLD); tvSupport.setGravity(Gravity.CENTER); qrFrame.addView(tvSupport); addSpace(qrFrame, activity, 10);

        final ImageView ivQr = new ImageView(activity);
        // 160dp square, smaller than the 300x300 image requested, so FIT_CENTER scales it down
        // inside the white 4dp border.
        int qrSize = dp(activity, 160);
        ivQr.setLayoutParams(new LinearLayout.LayoutParams(qrSize, qrSize));
        ivQr.setScaleType(ImageView.ScaleType.FIT_CENTER); ivQr.setBackgroundColor(Color.WHITE); ivQr.setPadding(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        qrFrame.addView(ivQr);
        
        // Gera o QR com mensagem adequada para cada estado
        String waMessage;
        // The state-specific message always ends with the device code, so the chat that opens
        // carries the id the panel needs.
        if (isTrialExpired)
            waMessage = "Ola! Meu teste no Smart Play encerrou e gostaria de assinar o plano! Codigo do meu aparelho: " + deviceId;
        else if (isExpired)
            waMessage = "Ola! Minha assinatura no Smart Play venceu e gostaria de renovar! Codigo do meu aparelho: " + deviceId;
        else
            waMessage = "Ola! Gostaria de ativar meu Smart Play. Codigo do meu aparelho: " + deviceId;
        // Runs in the background. Until the image arrives, or if loading fails, the view stays a
        // blank white square.
        loadWhatsAppQrCode(activity, ivQr, waMessage);

        addSpace(qrFrame, activity, 10);
        TextView tvInstr = new TextView(activity); tvInstr.setText(Traducao.t("Aponte a câmera para abrir o WhatsApp diretamente:")); tvInstr.setTextColor(Color.parseColor("#94A3B8")); tvInstr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); tvInstr.setGravity(Gravity.CENTER); qrFrame.addView(tvInstr);
        addSpace(qrFrame, activity, 6);
        // The number shown here is a separate literal, not derived from WHATSAPP_NUMBER, so the
        // two must be kept in step by hand.
        TextView tvNum = new TextView(activity); tvNum.setText("+55 00 90000-0000"); tvNum.setTextColor(Color.parseColor("#34D399")); tvNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); tvNum.setTypeface(Typeface.DEFAULT_BOLD); tvNum.setGravity(Gravity.CENTER); qrFrame.addView(tvNum);

        hContainer.addView(qrFrame);

        root.addView(hContainer);
        scroll.addView(root);
        // Replaces whatever view the activity had, including the verifying spinner or an earlier
        // copy of this screen.
        activity.setContentView(scroll);
        
        // Foco inicial no botão de verificação
        btnCheck.post(new Runnable() { @Override public void run() { btnCheck.requestFocus(); } });
    }

    /**
     * Builds a WhatsApp chat link with the URL-encoded message, then encodes the whole link again
     * as the data parameter of the QR image request. The second encoding stops its "?" and "&"
     * from being read as parameters of the QR request. A null or empty message falls back to a
     * short text with the device id. Any failure, a non-200 status or an undecodable image leaves
     * the view unchanged.
     */
    private static void loadWhatsAppQrCode(final Context ctx, final ImageView iv, final String customMessage) {
        new Thread(new Runnable() { @Override public void run() { try { String msg = customMessage != null && !customMessage.isEmpty() ? customMessage : "Ola! Codigo: " + getDeviceId(ctx); String waLink = "https://wa.me/" + WHATSAPP_NUMBER + "?text=" + URLEncoder.encode(msg, "UTF-8"); String apiUrl = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&margin=2&data=" + URLEncoder.encode(waLink, "UTF-8"); HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection(); conn.setConnectTimeout(8000); conn.setReadTimeout(8000); if (conn.getResponseCode() == 200) { InputStream is = conn.getInputStream(); final Bitmap bmp = BitmapFactory.decodeStream(is); is.close(); if (bmp != null) mainHandler.post(new Runnable() { @Override public void run() { iv.setImageBitmap(bmp); } }); } conn.disconnect(); } catch (Exception e) {} } }).start();
    }

    /**
     * Builds a D-pad friendly button by swapping between two rounded backgrounds and two text
     * colours on focus change. setStateListAnimator(null) removes the default press elevation, and
     * focusable-in-touch-mode lets requestFocus work on TV remotes.
     */
    private static Button createTvButton(Context ctx, String text, int bgColor, int focusBgColor, int focusTextColor, int textColor) {
        final Button btn = new Button(ctx); btn.setText(text); btn.setTextColor(textColor); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); btn.setTypeface(Typeface.DEFAULT_BOLD); btn.setFocusable(true); btn.setFocusableInTouchMode(true); btn.setAllCaps(false); btn.setStateListAnimator(null); btn.setIncludeFontPadding(false); btn.setPadding(dp(ctx, 24), dp(ctx, 13), dp(ctx, 24), dp(ctx, 13));
        GradientDrawable normal = new GradientDrawable(); normal.setColor(bgColor); normal.setCornerRadius(dp(ctx, 10));
        GradientDrawable focused = new GradientDrawable(); focused.setColor(focusBgColor); focused.setCornerRadius(dp(ctx, 10)); focused.setStroke(dp(ctx, 3), Color.WHITE);
        btn.setBackground(normal);
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v, boolean hasFocus) { if (hasFocus) { btn.setBackground(focused); btn.setTextColor(focusTextColor); } else { btn.setBackground(normal); btn.setTextColor(textColor); } } }); return btn;
    }

    /**
     * Vertical spacer of fixed height. It uses LinearLayout params, so the parent must be a
     * LinearLayout, as it is everywhere in this class.
     */
    private static void addSpace(ViewGroup parent, Context ctx, int dpHeight) { View sp = new View(ctx); sp.setFocusable(false); sp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, dpHeight))); parent.addView(sp); }
    /**
     * Horizontal spacer of fixed width for horizontal rows.
     */
    private static void addSpaceH(ViewGroup parent, Context ctx, int dpWidth) { View sp = new View(ctx); sp.setFocusable(false); sp.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, dpWidth), ViewGroup.LayoutParams.MATCH_PARENT)); parent.addView(sp); }
    /**
     * Converts dp to pixels and truncates. For example, 36dp at density 1.5 gives 54px, and 1dp at
     * density 0.75 gives 0.
     */
    private static int dp(Context ctx, int val) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, ctx.getResources().getDisplayMetrics()); }
    /**
     * Reads the first value after "key": anywhere in the text, at any nesting level. The key must
     * be followed by the colon with no space in between. Leading spaces and quotes are skipped,
     * and reading stops at a quote, comma or closing brace. For example, "port":8080} gives
     * "8080", a null value gives the text "null", a value containing a comma is cut at it, and a
     * missing key gives "".
     */
    public static String extractJsonString(String json, String key) { try { String target = "\"" + key + "\":"; int start = json.indexOf(target); if (start == -1) return ""; start += target.length(); while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '"')) start++; int end = start; while (end < json.length() && json.charAt(end) != '"' && json.charAt(end) != ',' && json.charAt(end) != '}') end++; return json.substring(start, end).replace("\"", "").trim(); } catch (Exception e) { return ""; } }
    /**
     * Prefers ANDROID_ID, trimmed and upper-cased. If it is unavailable, a 16-character upper-case
     * hex code from a random UUID is stored in "gg_aparelho" and reused only while the stored
     * value has exactly 16 characters. A fixed fallback is returned when both attempts throw. The
     * id is sent unencoded in panel URLs.
     */
    public static String getDeviceId(Context ctx) { try { String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); if (androidId != null && androidId.trim().length() > 0) return androidId.trim().toUpperCase(); } catch (Exception ignored) {} try { SharedPreferences p = ctx.getSharedPreferences("gg_aparelho", Context.MODE_PRIVATE); String s = p.getString("codigo", ""); if (s.length() == 16) return s; String newCode = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(); p.edit().putString("codigo", newCode).apply(); return newCode; } catch (Exception ignored) {} return "2AC4E4CBC3E1E17B"; }
}
