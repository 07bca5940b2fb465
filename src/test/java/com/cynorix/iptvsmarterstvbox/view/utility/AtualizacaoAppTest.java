/*
 * Tests the in-app update flow of AtualizacaoApp against the update files served by StandIns.
 * iniciar fetches the version and shows an offer dialog. LATER postpones that version for the day,
 * and UPDATE NOW first asks for install permission, then downloads the package, checks its package
 * name and signer, and opens a PackageInstaller session. buscar, baixar, instalar and
 * ReceptorAtualizacao are also called directly, so each step can be checked alone. Each test
 * builds a plain focused Activity to host the dialog.
 */
package com.cynorix.iptvsmarterstvbox.view.utility;

import static com.cynorix.iptvsmarterstvbox.view.utility.Apps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtualizacaoAppTest {
    Activity activity;

    @Before public void setUp() throws Exception {
        // server() comes first so the static aberto flag is false before any dialog is opened.
        server();
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * iniciar returns before the dialog appears, so the looper is driven until the latest dialog
     * is showing.
     */
    Dialog offer() throws Exception {
        AtualizacaoApp.iniciar(activity);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, and the
     * first match is taken. With no match, get(0) throws IndexOutOfBoundsException.
     */
    static View button(Dialog d, String text) {
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * This overload shadows Apps.texts for a Dialog argument, so it calls the helper by its class
     * name.
     */
    static String texts(Dialog d) { return String.join("\n", Apps.texts(d.getWindow().getDecorView())); }

    /** Makes the downloaded file read as this app, signed by the given signer, beside an installed app signed "0a0b". */
    static void packageOfDownload(String packageName, String signer) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo download = new PackageInfo();
        download.packageName = packageName;
        download.signatures = new Signature[]{new Signature(signer)};
        pm.setPackageArchiveInfo(new File(app().getCacheDir(), "atualizacao.apk").getPath(), download);
    }

    /**
     * The offer must show the title, the version with its notes, and both buttons. LATER must
     * close it.
     */
    @Test public void newerVersionIsOfferedAndLaterPostponesItForToday() throws Exception {
        Dialog d = offer();
        String s = texts(d);
        for (String t : new String[]{"New app version", "Version 1.1. Guide loads faster.", "UPDATE NOW", "LATER"}) assertTrue(t, s.contains(t));
        button(d, "LATER").performClick();
        assertFalse(d.isShowing());

        // the next check finds the same version postponed today
        AtualizacaoApp.iniciar(activity);
        // Advances the looper clock 9 s so any delayed work from iniciar runs. The test then waits
        // for the consultando flag to drop and idles once more so a posted dialog would be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        until(() -> !flag(AtualizacaoApp.class, "consultando"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first offer was ever shown, so the second check found the version postponed.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void updateNowAsksForTheInstallPermissionFirst() throws Exception {
        // With install permission denied, the same dialog changes its text in place and the app's
        // unknown-sources settings page for its own package is started.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        Dialog d = offer();
        button(d, "UPDATE NOW").performClick();
        assertTrue(texts(d).contains("First, allow Smart Play to install the update"));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.ggtop.smartplay", settings.getDataString());
    }

    @Test public void updateNowDownloadsChecksTheSignerAndSubmitsTheInstall() throws Exception {
        // Permission is granted and the download reads as the same package and signer, so the flow
        // runs to the end: the cached file must match the served package byte for byte, and
        // exactly one installer session is open.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        packageOfDownload(app().getPackageName(), "0a0b");
        Dialog d = offer();
        button(d, "UPDATE NOW").performClick();
        until(() -> texts(d).contains("Confirm with INSTALL on the screen that opened."));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/smartplay-1.1.apk").toPath()),
                Files.readAllBytes(new File(app().getCacheDir(), "atualizacao.apk").toPath()));
        assertEquals(1, app().getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void downloadReportsEachPercentAndAFailedOneGivesNothing() throws Exception {
        AtualizacaoApp.Versao v = AtualizacaoApp.buscar(app());
        List<Integer> percents = new ArrayList<>();
        // The last reported value is 100. The length check shows baixar wrote the whole file.
        File apk = AtualizacaoApp.baixar(app(), v, percents::add);
        assertEquals(new File("stubs/data/smartplay-1.1.apk").length(), apk.length());
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        // StandIns answers a missing file with 404, and baixar then gives null. The same Versao
        // object is reused with only its url changed.
        v.url = "https://updates.example/missing.apk";
        assertNull(AtualizacaoApp.baixar(app(), v, percents::add));
    }

    @Test public void onlyANewerVersionFromTheAllowedOriginIsOffered() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        // Points StandIns at a temp folder for smartplay.json. The finally block clears it so
        // later tests read stubs/data again.
        System.setProperty("standins.data", dir.getPath());
        try {
            // Three answers give null: version 1.0 with code 10 is not offered, a newer code from
            // another host is refused, and text that is not JSON is ignored.
            Files.write(new File(dir, "smartplay.json").toPath(), "{\"codigo\": 10, \"versao\": \"1.0\", \"url\": \"https://updates.example/a.apk\"}".getBytes());
            assertNull(AtualizacaoApp.buscar(app()));
            Files.write(new File(dir, "smartplay.json").toPath(), "{\"codigo\": 12, \"versao\": \"1.2\", \"url\": \"https://elsewhere.example/a.apk\"}".getBytes());
            assertNull(AtualizacaoApp.buscar(app()));
            Files.write(new File(dir, "smartplay.json").toPath(), "not json".getBytes());
            assertNull(AtualizacaoApp.buscar(app()));
        } finally {
            System.clearProperty("standins.data");
        }
    }

    @Test public void installRefusesAnotherSignerOrPackage() throws Exception {
        File apk = new File(app().getCacheDir(), "atualizacao.apk");
        // Three placeholder bytes are enough because the archive info is registered by path and
        // never parsed.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        packageOfDownload(app().getPackageName(), "0c0d");
        // A wrong signer and then a wrong package name are both refused, and neither leaves a
        // session behind. Only the matching pair returns true.
        assertFalse(AtualizacaoApp.instalar(app(), apk));
        packageOfDownload("com.other.app", "0a0b");
        assertFalse(AtualizacaoApp.instalar(app(), apk));
        assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        packageOfDownload(app().getPackageName(), "0a0b");
        assertTrue(AtualizacaoApp.instalar(app(), apk));
    }

    @Test public void receiverOpensTheInstallersConfirmation() {
        // STATUS_PENDING_USER_ACTION makes the receiver start the confirmation intent it carries.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from an application context
        // rather than an activity. STATUS_SUCCESS starts nothing.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new AtualizacaoApp.ReceptorAtualizacao().onReceive(app(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = nextStarted();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        new AtualizacaoApp.ReceptorAtualizacao().onReceive(app(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(Intent.EXTRA_INTENT, confirm));
        assertNull(nextStarted());
    }
}
