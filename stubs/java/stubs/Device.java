/*
 * The device stand-in: runs the app as a TV box would, under Robolectric (the app's host), against the
 * server stand-ins (StandIns). README says how to start it.
 *  - run: launches the launcher activity, lets the main looper run for -Dseconds (real time, 20 by
 *    default), opens each activity the app starts, then prints the texts on screen and saves
 *    target/screen.png.
 *  - servers: starts a ServerListLoader, waits until it is finished and prints the servers it holds.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import app.speedtest.ServerListLoader;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    @Test
    public void run() throws Exception {
        StandIns.start();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().windowFocusChanged(true).get();
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== saved target/screen.png");
    }

    @Test
    public void servers() throws Exception {
        StandIns.start();
        ServerListLoader loader = new ServerListLoader();
        loader.start();
        while (!loader.isFinished()) Thread.sleep(100);
        System.out.println("reference: " + loader.getLatitude() + ", " + loader.getLongitude());
        for (int id : loader.getServerUrls().keySet()) System.out.println(id + " " + loader.getServerUrls().get(id) + " " + loader.getServerDetails().get(id));
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
