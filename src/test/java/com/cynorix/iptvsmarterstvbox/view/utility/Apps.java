/*
 * Shared static helpers for the Robolectric tests in this package. server() must run first in each
 * setUp: it resets static flags of ActivationHelper and AtualizacaoApp so one test's state cannot
 * leak into the next, then starts StandIns and returns the account server's address. field,
 * setStatic and flag reach declared statics by reflection. until drives the paused main looper
 * while background work finishes. texts and screen collect the text of a view tree so tests can
 * search it.
 */
package com.cynorix.iptvsmarterstvbox.view.utility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

/** What the tests share: the stand-ins, the device code, the main looper and the screen's texts. */
final class Apps {
    static final String TRIAL = "7E57000000000001", EXPIRED = "7E57000000000002", PLAIN = "7E57000000000003";

    /** Starts the stand-ins and clears what one test's static state would leave to the next. */
    static String server() throws Exception {
        // Static fields can persist between tests that share a sandbox, so these flags are cleared
        // before each test to start every one from a known state.
        setStatic(ActivationHelper.class, "isPolling", false);
        setStatic(AtualizacaoApp.class, "aberto", false);
        ActivationHelper.heartbeatRunning = false;
        return StandIns.start();
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones. A wrong name
     * becomes an AssertionError, so the test fails instead of having to handle a checked
     * exception.
     */
    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) { throw new AssertionError(e); }
    }

    /**
     * The receiver is null because the field must be static; for an instance field, Field.set with
     * a null receiver throws NullPointerException.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception { field(c, name).set(null, value); }

    static boolean flag(Class<?> c, String name) {
        try { return field(c, name).getBoolean(null); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Sets ANDROID_ID in Robolectric's secure settings. CredentialsTest shows
     * ActivationHelper.getDeviceId reading it back in upper case.
     */
    static void deviceCode(String code) { Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, code); }

    /**
     * Runs the main looper one task at a time, its clock 100 ms a step when nothing is due, until cond
     * holds; fails after 20 s of real time.
     */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // The limit is wall-clock time because the looper's own clock is moved only by this loop,
        // so it cannot bound a condition that never holds.
        long end = System.currentTimeMillis() + 20000;
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Due tasks run one at a time so cond is checked between them. When nothing is due,
            // the fake clock moves 100 ms so delayed posts come due, and the 5 ms sleep gives
            // other threads, such as HTTP calls, real time to post their results. For example, a
            // task delayed by 1 s runs after ten idle steps.
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                Thread.sleep(5);
            }
        }
    }

    /**
     * Pops the oldest intent recorded by startActivity, or null when none is left, as the receiver
     * test relies on.
     */
    static Intent nextStarted() { return shadowOf(app()).getNextStartedActivity(); }

    /**
     * The tree is walked depth-first, parent before children. Hidden views and empty texts are
     * included, and button labels count because buttons are TextViews.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Joining with newlines lets contains() match a phrase within one view's text.
     */
    static String screen(android.app.Activity a) { return String.join("\n", texts(a.getWindow().getDecorView())); }
}
