/*
 * Runs the app's launch path once and prints what each screen shows instead of asserting. Splash
 * is created from a launcher intent, and 3000 ms of simulated main-looper time pass so that a
 * delayed step posted by Splash can fire. The MainActivity intent it started is then built and
 * idled. Only an exception fails this test.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start (README): launches Splash as the launcher does, lets it reach MainActivity and
 * prints what the screen shows. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() {
        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Screen: Splash, progress bar shown: " + splash.findViewById(R.id.progsplash).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Robolectric records the started activity rather than launching it. If Splash started
        // nothing within the 3000 ms, next is null and the following line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getShortClassName());
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the pending fragment transactions so the container holds a fragment before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("Screen: " + main.getClass().getSimpleName() + " showing " + shown.getClass().getSimpleName()
                + ", action bar shown: " + main.getSupportActionBar().isShowing());
    }
}
