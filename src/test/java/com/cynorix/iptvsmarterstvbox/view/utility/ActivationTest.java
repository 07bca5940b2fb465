package com.cynorix.iptvsmarterstvbox.view.utility;

import static com.cynorix.iptvsmarterstvbox.view.utility.Apps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Before public void setUp() throws Exception { server(); }

    static Activity launch(Intent extras) {
        return Robolectric.buildActivity(SplashActivity.class, extras).setup().get();
    }

    static void storeAccount(String server) {
        app().getSharedPreferences("gng_act", Context.MODE_PRIVATE).edit().putBoolean("active", true)
                .putString("serverUrl", server).putString("username", "demo").putString("password", "demo123").apply();
        app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", "demo").apply();
    }

    @Test public void activationScreenShowsTheCodeAndPollsThePanel() throws Exception {
        deviceCode(TRIAL);
        Activity a = launch(null);
        String s = screen(a);
        for (String t : new String[]{"SMART PLAY", "Device Activation", TRIAL, "Waiting for activation by the reseller...", "Check Activation", "Exit", "+55 00 90000-0000"})
            assertTrue(t, s.contains(t));
        // the poll 6 s later hears that this device's trial ended
        until(() -> screen(a).contains("TRIAL PERIOD ENDED"));
    }

    @Test public void checkButtonShowsTheRefusalOfThatState() throws Exception {
        deviceCode(PLAIN);
        Activity a = launch(null);
        a.findViewById(1001).performClick();
        assertTrue(screen(a).contains("Checking the server..."));
        until(() -> screen(a).contains("Device not activated on the panel yet."));
        assertEquals("Access not granted on the panel yet.", ShadowToast.getTextOfLatestToast());

        Activity expired = launch(new Intent().putExtra("is_expired", true));
        expired.findViewById(1001).performClick();
        until(() -> screen(expired).contains("Renewal not confirmed yet. Contact support."));
    }

    @Test public void expiredAndTrialEndedScreens() {
        deviceCode(PLAIN);
        String expired = screen(launch(new Intent().putExtra("is_expired", true)));
        for (String t : new String[]{"SUBSCRIPTION EXPIRED", "Your subscription has ended.", "After renewing the plan", "Check Renewal", "RENEW PLAN"})
            assertTrue(t, expired.contains(t));
        String trial = screen(launch(new Intent().putExtra("is_trial_expired", true)));
        for (String t : new String[]{"TRIAL PERIOD ENDED", "We hope you enjoyed", "After subscribing", "Check Payment", "SUBSCRIBE"})
            assertTrue(t, trial.contains(t));
        assertFalse(trial.contains("SUBSCRIPTION EXPIRED"));
    }

    @Test @Config(qualifiers = "pt-rBR")
    public void portugueseDeviceKeepsThePortugueseTexts() {
        deviceCode(PLAIN);
        String s = screen(launch(null));
        assertTrue(s.contains("Ativação do Dispositivo"));
        assertTrue(s.contains("Verificar Ativação"));
        assertEquals("Baixando…", app().getString(com.ggtop.smartplay.R.string.downloading));
    }

    @Test public void storedAccountRefusedByThePanelClearsItAndShowsTheExpiredScreen() throws Exception {
        deviceCode(EXPIRED);
        storeAccount(server());
        // create() leaves the main looper alone, so the panel's answer is not shown yet
        Activity a = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(screen(a).contains("Verifying subscription..."));
        until(() -> screen(a).contains("SUBSCRIPTION EXPIRED"));
        assertTrue(app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(app().getSharedPreferences("gng_act", Context.MODE_PRIVATE).getBoolean("active", false));
    }

    @Test public void storedAccountOpensTheDashboardWhenThePanelIsUnreachable() throws Exception {
        deviceCode(PLAIN);
        storeAccount(server());
        ActivationHelper.heartbeatRunning = true;
        String port = System.getProperty("standins.port");
        System.setProperty("standins.port", "1");
        try {
            launch(null);
            until(() -> app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).contains("serverUrlMAG"));
        } finally {
            System.setProperty("standins.port", port);
        }
        assertEquals(NewDashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("demo", app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", ""));
    }

    @Test public void clearCacheCommandMarksEveryListAndOpensTheDashboard() throws Exception {
        deviceCode(PLAIN);
        Activity a = launch(null);
        ActivationHelper.heartbeatRunning = true;
        File cached = new File(a.getCacheDir(), "old.json");
        assertTrue(cached.createNewFile());
        LiveStreamDBHandler db = new LiveStreamDBHandler(a);
        db.r3("movies", "1");
        OptimizationHelper.clearCacheAndReloadLists(a);
        assertFalse(cached.exists());
        for (String type : new String[]{"live", "movies", "series", "epg"}) assertEquals("0", db.getImportStatus(type).getStatus());
        assertEquals(NewDashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test public void exitStopsPollingAndClosesTheApp() throws Exception {
        deviceCode(PLAIN);
        Activity a = launch(null);
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            a.findViewById(1002).performClick();
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(a.isFinishing());
        assertFalse(flag(ActivationHelper.class, "isPolling"));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whatsappQrCarriesTheMessageOfThatState() throws Exception {
        deviceCode(PLAIN);
        Activity a = launch(new Intent().putExtra("is_expired", true));
        ImageView qr = find(a.getWindow().getDecorView());
        until(() -> qr.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("https://wa.me/5500900000000?text=" + URLEncoder.encode(
                "Ola! Minha assinatura no Smart Play venceu e gostaria de renovar! Codigo do meu aparelho: " + PLAIN, "UTF-8"), text);
    }

    static ImageView find(android.view.View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void heartbeatRefusalClearsTheAccountAndReopensTheLauncher() throws Exception {
        deviceCode(TRIAL);
        Activity a = launch(null);
        app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", "demo").apply();
        ActivationHelper.launchDashboard(a);
        assertEquals(NewDashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        Intent[] relaunch = new Intent[1];
        until(() -> (relaunch[0] = nextStarted()) != null);
        assertEquals(SplashActivity.class.getName(), relaunch[0].getComponent().getClassName());
        assertTrue(relaunch[0].getBooleanExtra("is_trial_expired", false));
        assertTrue(relaunch[0].getBooleanExtra("is_expired", false));
        assertEquals("Your free trial has ended", relaunch[0].getStringExtra("expired_msg"));
        assertTrue(app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(ActivationHelper.heartbeatRunning);
    }
}
