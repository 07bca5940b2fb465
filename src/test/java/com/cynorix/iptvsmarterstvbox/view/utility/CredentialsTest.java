/*
 * Tests ActivationHelper's account handling against the accounts served by StandIns.
 * queryXcAccount reads user and server info. applyCredentials spreads the login over several
 * SharedPreferences files, reuses or creates the multi-user row, and keeps or resets the live
 * list's import status depending on the account. The remaining tests cover the wipe done by
 * OptimizationHelper, the expiry date conversions, JSON extraction, the device code and clearing
 * preferences.
 */
package com.cynorix.iptvsmarterstvbox.view.utility;

import static com.cynorix.iptvsmarterstvbox.view.utility.Apps.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.TimeZone;

import app.core.common.helper.speedtest.SpeedTest;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    String server;

    /**
     * The address has no trailing slash. Tests append "/" or "/ " to check how each stored copy is
     * trimmed.
     */
    @Before public void setUp() throws Exception { server = server(); }

    static SharedPreferences prefs(String name) { return app().getSharedPreferences(name, Context.MODE_PRIVATE); }

    @Test public void accountQueryReadsTheWholeAccount() {
        // A trailing slash on the address still works, and every user_info and server_info field
        // is returned as text. A wrong password and the account antigo both come back with valid
        // false.
        ActivationHelper.AccountInfo info = ActivationHelper.queryXcAccount(server + "/", "demo", "demo123");
        assertTrue(info.valid);
        assertEquals("1830297600", info.expDate);
        assertEquals("1", info.isTrial);
        assertEquals("2", info.maxConnections);
        assertEquals("8080", info.port);
        assertEquals("http", info.serverProtocol);
        assertEquals("America/Sao_Paulo", info.timezone);
        assertFalse(ActivationHelper.queryXcAccount(server, "demo", "wrong").valid);
        assertFalse(ActivationHelper.queryXcAccount(server, "antigo", "antigo123").valid);
    }

    @Test public void applyCredentialsStoresTheLoginAndMakesTheUserCurrent() {
        ActivationHelper.AccountInfo info = ActivationHelper.queryXcAccount(server, "demo", "demo123");
        // "server/ " is trimmed to server in loginPrefs, while loginPrefsserverurl keeps one
        // trailing slash. Without a television qualifier, the screen type is Mobile.
        ActivationHelper.applyCredentials(app(), server + "/ ", "demo", "demo123", "", info);
        SharedPreferences login = prefs("loginPrefs");
        assertEquals(server, login.getString("serverUrl", ""));
        assertEquals(server, login.getString("serverUrlMAG", ""));
        assertEquals("1830297600", login.getString("expDate", ""));
        assertEquals("America/Sao_Paulo", login.getString("serverTimeZone", ""));
        assertEquals(server + "/", prefs("loginPrefsserverurl").getString("serverUrlMAG", ""));
        assertEquals("checked", prefs("automation_channels").getString("automation_channels", ""));
        assertEquals("Mobile", prefs("auto_start").getString("pref.screen_type", ""));
        int id = prefs("loginprefsmultiuser").getInt("userID", -1);
        assertTrue(id > 0);
        // the same user on the same server keeps its row
        ActivationHelper.applyCredentials(app(), server + "/ ", "demo", "demo123");
        // The shorter overload with the same user and server reuses the stored userID instead of
        // adding a row.
        assertEquals(id, prefs("loginprefsmultiuser").getInt("userID", -1));
        // no port in the address: the account's port is added for the MAG address
        ActivationHelper.applyCredentials(app(), "http://tv.example", "demo", "demo123", "", info);
        assertEquals("http://tv.example:8080", prefs("loginPrefs").getString("serverUrlMAG", ""));
    }

    @Test @Config(qualifiers = "television")
    public void televisionIsStoredAsTv() {
        ActivationHelper.applyCredentials(app(), server, "demo", "demo123");
        // With Robolectric's television qualifier, the screen type is stored as "TV" instead of
        // "Mobile".
        assertEquals("TV", prefs("auto_start").getString("pref.screen_type", ""));
    }

    @Test public void liveListIsMarkedWhenLoadedForAnotherAccount() throws Exception {
        LiveStreamDBHandler db = new LiveStreamDBHandler(app());
        db.replaceStreams("live", "api", new JSONArray("[{\"stream_id\":1,\"name\":\"A\"}]"));
        // r3 sets the import status of a list type. Here live is marked loaded without any account
        // remembered for it.
        db.r3("live", "1");
        // a loaded list with no account remembered for it
        ActivationHelper.applyCredentials(app(), server, "demo", "demo123");
        // That unclaimed list is reset to "0". Once demo owns it, marking it "1" survives another
        // login as demo, but switching to the user outro resets it to "0".
        assertEquals("0", db.getImportStatus("live").getStatus());
        db.r3("live", "1");
        ActivationHelper.applyCredentials(app(), server, "demo", "demo123");
        assertEquals("1", db.getImportStatus("live").getStatus());
        ActivationHelper.applyCredentials(app(), server, "outro", "outro123");
        assertEquals("0", db.getImportStatus("live").getStatus());
    }

    @Test public void anotherServerOrUserStartsFromEmptyLists() throws Exception {
        LiveStreamDBHandler db = new LiveStreamDBHandler(app());
        db.replaceStreams("movies", "api", new JSONArray("[{\"stream_id\":1,\"name\":\"A\"}]"));
        db.close();
        File cached = new File(app().getCacheDir(), "list.json"), guide = new File(app().getFilesDir(), SpeedTest.ARQUIVO_EPG);
        assertTrue(cached.createNewFile() && guide.createNewFile());
        // The wipe must remove cache files, the guide file in filesDir, and the stored rows, so a
        // reopened handler counts 0 movies.
        OptimizationHelper.wipeAllDatabasesAndCaches(app());
        assertFalse(cached.exists() || guide.exists());
        assertEquals(0, new LiveStreamDBHandler(app()).countStreams("movies", "api"));
    }

    @Test public void expiryDatesAreConverted() {
        TimeZone zone = TimeZone.getDefault();
        // The epoch value is formatted in the default time zone, so UTC is forced and then
        // restored: 1830297600 s is 2028-01-01T00:00:00Z.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2028-01-01T00:00:00", ActivationHelper.formatExpDateToIso("1830297600"));
        } finally { TimeZone.setDefault(zone); }
        // A text date is rewritten in ISO form, and a blank value gives an empty string.
        assertEquals("2028-01-01T10:00:00", ActivationHelper.formatExpDateToIso("2028-01-01 10:00:00"));
        assertEquals("", ActivationHelper.formatExpDateToIso(" "));
        // An ISO instant, a bare date and milliseconds (1830297600000 / 1000) all give the same
        // seconds.
        assertEquals("1830297600", ActivationHelper.convertToUnixTimestamp("2028-01-01T00:00:00.000Z"));
        assertEquals("1830297600", ActivationHelper.convertToUnixTimestamp("2028-01-01"));
        assertEquals("1830297600", ActivationHelper.convertToUnixTimestamp("1830297600000"));
        long now = System.currentTimeMillis() / 1000L;
        // "null" gives about one year ahead (31536000 = 365 × 86400), and an unparseable date
        // gives one day ahead, each within 5 s.
        assertEquals(now + 31536000L, Long.parseLong(ActivationHelper.convertToUnixTimestamp("null")), 5);
        assertEquals(now + 86400L, ActivationHelper.safeParseExpTimestamp("not a date"), 5);
        assertEquals(1830297600, ActivationHelper.safeParseExpTimestamp("2028-01-01 00:00:00"));
    }

    @Test public void smallUtilities() {
        String json = "{\"serverUrl\": \"http://a.example:80\",\"active\":true,\"max\":2}";
        // A string value is returned without quotes, a number as its text, and a missing key as an
        // empty string.
        assertEquals("http://a.example:80", ActivationHelper.extractJsonString(json, "serverUrl"));
        assertEquals("2", ActivationHelper.extractJsonString(json, "max"));
        assertEquals("", ActivationHelper.extractJsonString(json, "missing"));

        // The code is 16 characters and stable across calls. An ANDROID_ID of "abc123" is returned
        // upper-cased.
        String code = ActivationHelper.getDeviceId(app());
        assertEquals(16, code.length());
        assertEquals(code, ActivationHelper.getDeviceId(app()));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("ABC123", ActivationHelper.getDeviceId(app()));

        for (String p : new String[]{"gng_act", "loginPrefs", "loginprefsmultiuser", "loginPrefsserverurl"}) prefs(p).edit().putString("k", "v").apply();
        prefs("gg_aparelho").edit().putString("k", "v").apply();
        // The four login files are emptied, but gg_aparelho is kept.
        ActivationHelper.clearAllPreferences(app());
        for (String p : new String[]{"gng_act", "loginPrefs", "loginprefsmultiuser", "loginPrefsserverurl"}) assertTrue(p, prefs(p).getAll().isEmpty());
        assertFalse(prefs("gg_aparelho").getAll().isEmpty());
    }
}
