/*
 * Starts the app's launcher screen with the WeatherServer and RepositoryServer running and reports
 * what it shows, instead of asserting anything, so it fails only when a step throws. The activity
 * class is resolved through the package manager from a MAIN/LAUNCHER intent, so whichever activity
 * the manifest marks as launcher is the one started. After each step, settle runs the main looper
 * in timed rounds so work from background threads can post back. Texts, the next started activity
 * and the screenshot go to standard output and the target directory, then the drawer is opened and
 * its texts are printed. The servers are stopped in finally, even when a step fails.
 */
package jalnemex.wearwatchfacebuilder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.server.LocalServer;
import standin.server.RepositoryServer;
import standin.server.WeatherServer;

/**
 * Phone start: does the host's part. With the stand-in servers running, starts the activity of the launcher
 * intent as Android would, prints the texts the screen shows (then those of the opened drawer) and writes the
 * screen to target/phone-screen.png. Run: mvn -B -o test -Dtest=PhoneLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    @Test
    public void start() throws Exception {
        WeatherServer.start();
        RepositoryServer.start(RuntimeEnvironment.getApplication());
        try {
            // setPackage limits resolution to this app's own activities; if none matches,
            // resolveActivity returns null and reading activityInfo throws.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(launch, 0).activityInfo;
            // The explicit class name and FLAG_ACTIVITY_NEW_TASK make the intent the activity
            // receives look like one sent from a home screen.
            launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws ClassCastException when the resolved class is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                    .setup().get();
            settle();

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen of " + info.name + ": " + MainActivityTest.texts(screen));
            // Only the first activity the launcher screen started is reported.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("It starts on top: " + next.getComponent().getClassName());
            }
            File png = new File("target/phone-screen.png").getAbsoluteFile();
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);

            DrawerLayout drawer = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
            // false opens the drawer without animation, so settle only has posted work to run.
            drawer.openDrawer(GravityCompat.START, false);
            settle();
            // Child 1 is the view the DrawerLayout slides in, after the content at index 0.
            System.out.println("Drawer: " + MainActivityTest.texts(drawer.getChildAt(1)));
        } finally {
            // Runs in finally so that servers started above are stopped even when the activity
            // fails.
            LocalServer.stop();
        }
    }

    /** Lets the main thread and the background loads finish. */
    private static void settle() throws InterruptedException {
        // The sleep sits in the update clause, so each of the 20 rounds idles first and then waits
        // 100 ms, about two seconds in total.
        for (int i = 0; i < 20; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
    }
}
