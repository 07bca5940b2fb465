/*
 * Drives NewDashboardActivity after logging in as demo against StandIns. It covers the account
 * line, the live channel download, the guide then movies then series loaded one at a time, the
 * automatic refresh of old lists, and daysBetween. The db handle reads and sets the import_status
 * table that the dashboard consults to decide what to load. The tests wait with until because the
 * downloads finish on other threads.
 */
package com.cynorix.iptvsmarterstvbox.view.utility;

import static com.cynorix.iptvsmarterstvbox.view.utility.Apps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import app.core.common.helper.speedtest.SpeedTest;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    String server;
    LiveStreamDBHandler db;

    @Before public void setUp() throws Exception {
        server = server();
        // The full overload with the queried account stores the expiry date that the dashboard
        // shows.
        ActivationHelper.applyCredentials(app(), server, "demo", "demo123", "", ActivationHelper.queryXcAccount(server, "demo", "demo123"));
        db = new LiveStreamDBHandler(app());
    }

    /**
     * setup() takes the activity through create, start and resume, and window focus is then given
     * as on a device.
     */
    static NewDashboardActivity open() { return Robolectric.buildActivity(NewDashboardActivity.class).setup().windowFocusChanged(true).get(); }

    @Test public void dashboardShowsTheAccountAndDownloadsTheLiveChannels() throws Exception {
        // Only create() runs here, so the first text is checked before the download has finished.
        NewDashboardActivity d = Robolectric.buildActivity(NewDashboardActivity.class).create().get();
        assertTrue(screen(d).contains("User: demo   Expires: 01/01/2028"));
        assertTrue(screen(d).contains("Downloading…"));
        // When the live import ends, the counts show 3 channels, the status is "1", and
        // importingLive is false again.
        until(() -> screen(d).contains("Channels: 3   Movies: 0   Series: 0"));
        assertEquals("1", db.getImportStatus("live").getStatus());
        assertFalse(d.importingLive);
    }

    @Test public void liveDownloadRunsOnlyWhenNeededAndAFailureIsMarked() throws Exception {
        // A live list already marked "1" is not downloaded again.
        db.r3("live", "1");
        assertFalse(open().importingLive);

        // Status "2" with a wrong password makes the import fail. The failure message appears and
        // the status stays "2".
        db.r3("live", "2");
        ActivationHelper.applyCredentials(app(), server, "demo", "wrong");
        NewDashboardActivity d = open();
        until(() -> !d.importingLive && screen(d).contains("The list could not be downloaded."));
        assertEquals("2", db.getImportStatus("live").getStatus());
    }

    @Test public void guideThenMoviesThenSeriesAreLoadedOneAtATime() throws Exception {
        NewDashboardActivity d = open();
        // The guide is loaded first. The test waits until its status exists and SpeedTest.ocupado
        // drops, then expects a non-empty guide file.
        until(() -> db.getImportStatus("epg") != null && !SpeedTest.ocupado);
        assertEquals("1", db.getImportStatus("epg").getStatus());
        assertTrue(new File(d.getFilesDir(), SpeedTest.ARQUIVO_EPG).length() > 0);
        until(() -> screen(d).contains("Downloading…"));
        // While movies are downloading, series have not started, which shows the loads run one
        // after another.
        assertFalse(d.importingSeries);
        until(() -> screen(d).contains("Channels: 3   Movies: 2   Series: 4"));
        assertEquals("1", db.getImportStatus("series").getStatus());
        // the update check started with the dashboard too
        until(() -> ShadowDialog.getLatestDialog() != null);
        // The update offer opened by the dashboard is dismissed so it is not left showing.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test public void onlyOldListsAreUpdatedWhileAutoUpdateIsOn() throws Exception {
        // Every list is marked loaded, and only movies are dated 01/01/2020, so only movies count
        // as old.
        for (String type : new String[]{"live", "epg", "movies", "series"}) db.r3(type, "1");
        db.getWritableDatabase().execSQL("UPDATE import_status SET date = ? WHERE type = ?", new Object[]{"01/01/2020", "movies"});
        NewDashboardActivity d = open();
        until(() -> screen(d).contains("Updating…"));
        // Only movies are refreshed: the guide file is not fetched, and series stay at 0 even
        // after 30 s.
        assertFalse(new File(d.getFilesDir(), SpeedTest.ARQUIVO_EPG).exists());
        until(() -> screen(d).contains("Movies: 2   Series: 0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(d.importingSeries);
        assertEquals(0, db.countStreams("series", "api"));

        // Clearing automation_channels, which applyCredentials had set to "checked", turns the
        // refresh off. An old series list is then left alone and keeps its date.
        app().getSharedPreferences("automation_channels", 0).edit().putString("automation_channels", "").apply();
        db.getWritableDatabase().execSQL("UPDATE import_status SET date = ? WHERE type = ?", new Object[]{"01/01/2020", "series"});
        NewDashboardActivity off = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(off.importingSeries);
        assertEquals("01/01/2020", db.getImportStatus("series").getDate());
    }

    @Test public void daysBetweenCountsWholeDays() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // 27/03 to 30/03 gives 3, and the same day gives 0.
        assertEquals(3, NewDashboardActivity.daysBetween(f, "27/03/2026", "30/03/2026"));
        assertEquals(0, NewDashboardActivity.daysBetween(f, SpeedTest.dataHoje(), SpeedTest.dataHoje()));
    }
}
