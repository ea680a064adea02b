/*
 * Shared setup for the app's Robolectric tests: every test gets storage and phone permissions
 * granted, an exit-catching security manager removed in teardown, and helpers for launching,
 * following links and polling.
 */
package com.solrinor.creditserviceandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the backend stand-in over a fresh data folder, launches the app as the launcher does, and stops System.exit. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected HttpServer server;
    /**
     * volatile because checkExit may run on a background thread while the test thread polls it;
     * null means no exit was attempted.
     */
    protected volatile Integer exitStatus;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(data.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        // Every permission check passes, so only exit calls are intercepted; the thrown
        // SecurityException unwinds the caller, and tests catch it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @After
    public void stopBackend() {
        // Removed before the server stops so later tests and the runner itself can exit normally.
        System.setSecurityManager(null);
        server.stop(0);
    }

    /** The backend stand-in's file for the address http://api.sample.example/name. */
    protected Path served(String name) {
        return data.getRoot().toPath().resolve(name);
    }

    protected void finishFirstRun() {
        // commit() writes synchronously, so the next launch already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstIn", false).commit();
    }

    protected ActivityController<MainActivity> launch() {
        // setup() drives create, start, resume and visible, so the WebView and any started
        // activities exist on return.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    protected static WebView webView(MainActivity main) {
        return main.findViewById(R.id.activity_main_webview);
    }

    /** Opens a link of the page as the WebView hands it to the app. */
    protected static void open(MainActivity main, String url) {
        shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main), url);
    }

    /** Lets background work and the main looper run, 100 ms of the clock a step, until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms real sleep plus 100 ms of looper time, about 10 s real and
        // 20 s on the looper clock, before the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
