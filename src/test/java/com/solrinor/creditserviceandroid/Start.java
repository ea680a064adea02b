/*
 * Runs MainActivity twice over the backend data folder named by the data system property,
 * stubs/data by default, and narrates each launch on standard output. Per launch it replays every
 * started screen: grants any permissions it asks for, taps the welcome button if present, waits up
 * to 5 s for a dialog or for the screen to finish, and prints the dialog's text and buttons.
 * Toasts from both launches are printed at the end, then the server stops.
 */
package com.solrinor.creditserviceandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start: runs the app from its launcher twice, as a user would, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        HttpServer server = BackendServer.start(new File(System.getProperty("data", "stubs/data")));
        for (int launch = 1; launch <= 2; launch++) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            WebView webView = main.get().findViewById(R.id.activity_main_webview);
            System.out.println("launch " + launch + ": the WebView loaded " + shadowOf(webView).getLastLoadedUrl());
            List<Intent> opened = new ArrayList<>();
            // Drains the started-intent queue; intents with no component are skipped, and adding
            // each at the front reverses the queue's order.
            for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    opened.add(0, next);
                }
            }
            for (Intent next : opened) {
                System.out.println("opened " + next.getComponent().getShortClassName());
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Only screens that called requestPermissions have a last request; for the others
                // it is null.
                String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                        : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                if (asked != null) {
                    System.out.println("asked for " + Arrays.toString(asked) + "; granted");
                    shadowOf(activity.getApplication()).grantPermissions(asked);
                    // An int array of zeros is all PERMISSION_GRANTED, one entry per asked name.
                    activity.onRequestPermissionsResult(0, asked, new int[asked.length]);
                }
                View enter = activity.findViewById(R.id.welcome_enter);
                if (enter != null) {
                    System.out.println("tapped " + ((TextView) enter).getText());
                    enter.performClick();
                }
                // Up to 50 rounds of 100 ms real sleep and 100 ms looper time, stopping once a
                // dialog exists or the screen finishes.
                for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null && !activity.isFinishing(); i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                }
                // The latest dialog is tracked across screens, so one shown by an earlier screen
                // ends the wait and is printed again for later ones.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) {
                    System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.dialog_content)).getText()
                            + " [" + ((TextView) dialog.findViewById(R.id.dialog_positive)).getText()
                            + "] [" + ((TextView) dialog.findViewById(R.id.dialog_negative)).getText() + "]");
                }
                System.out.println(activity.getLocalClassName() + (activity.isFinishing() ? " closed" : " stays open"));
            }
            // Pause and stop before the second launch, which then reads any first-run flag saved
            // by the welcome tap.
            main.pause().stop();
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's private text field.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        server.stop(0);
    }
}
