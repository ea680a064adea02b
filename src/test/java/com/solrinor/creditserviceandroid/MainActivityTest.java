/*
 * Checks MainActivity's launch, first-run welcome, permission request, link handling and back-key
 * exit. Each test launches through AppTest and reads what the activity started from the shadow's
 * queue of started intents.
 */
package com.solrinor.creditserviceandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solrinor.creditserviceandroid.app.App;
import com.solrinor.creditserviceandroid.permission.PermissionActivity;
import com.solrinor.creditserviceandroid.wxapi.WelcomeActivity;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherLoadsThePageAndOpensWelcomeOnlyOnTheFirstRun() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        WebView webView = webView(main);
        assertEquals("http://api.sample.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // MainActivity registers itself in App's map under its simple name.
        assertSame(main, ((App) app).getActivityMap().get("MainActivity"));
        controller.pause().resume();

        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Tapping enter saves isFirstIn=false, so the second launch below starts AppInitActivity
        // instead of the welcome screen.
        screen.findViewById(R.id.welcome_enter).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isFirstIn", true));

        Intent next = shadowOf(launch().get()).getNextStartedActivity();
        assertEquals(AppInitActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void onlyMissingPermissionsAreAskedFor() {
        MainActivity main = launch().get();
        // With every permission granted by AppTest, the welcome screen is the only started
        // activity.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        main = launch().get();
        // Drops the welcome intent, which the queue returns before the permission request.
        shadowOf(main).getNextStartedActivity();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, asked);
        // Grant result 0 is PERMISSION_GRANTED; the screen still finishes without result data.
        asking.onRequestPermissionsResult(0, asked, new int[] {0});
        assertTrue(asking.isFinishing());
        assertNull(shadowOf(asking).getResultIntent());
    }

    @Test
    public void telLinksOpenTheDialerAndOtherLinksLoadInTheWebView() {
        MainActivity main = launch().get();
        // The tel path with num=10086 becomes a dial intent for tel:10086 instead of a page load.
        open(main, "http://api.sample.example/tel?call&num=10086");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        open(main, "http://api.sample.example/news?id=3");
        assertEquals("http://api.sample.example/news?id=3", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenExitsOnASecondPressWithinThreeSeconds() {
        MainActivity main = launch().get();
        open(main, "http://api.sample.example/news");
        // Two history entries let the WebView go back, so the first press goes back instead of
        // toasting.
        for (String loaded : new String[] {"http://api.sample.example", "http://api.sample.example/news"}) {
            shadowOf(webView(main)).pushEntryToHistory(loaded);
        }
        pressBack(main);
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        // The second press toasts and opens the three-second window for exiting.
        pressBack(main);
        assertTrue(ShadowToast.showedToast("再按一次返回键退出应用"));
        // Advancing 3 s of looper time closes the window, so the next press toasts again rather
        // than exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pressBack(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(exitStatus);
        // A fourth press inside the new window calls System.exit(0), which AppTest's security
        // manager turns into a SecurityException.
        try {
            pressBack(main);
        } catch (SecurityException expected) {
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(MainActivity main) {
        // Sends only the key-down event, so these tests reach the activity's key-down handling for
        // back.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
