/*
 * Builds the activity the launcher would start, found through the package manager, with that same
 * intent, and prints each shown, non-empty TextView on its first screen.
 */
package com.selsavio.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints the text of its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selsavio.android");
        // Loaded by class name, so the test follows the manifest's launcher entry rather than a
        // fixed class.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        View screen = Robolectric.buildActivity(main, launch).setup().get().getWindow().getDecorView();
        for (TextView text : Screen.all(screen, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0) System.out.println(text.getText());
        }
    }
}
