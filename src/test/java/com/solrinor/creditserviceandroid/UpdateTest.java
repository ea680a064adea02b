/*
 * Covers the splash screen's update check, where the backend's app file supplies the release
 * notes, version and download address. splash() writes that file, marks the first run done and
 * builds the AppInitActivity the launch starts; tap() serves a 22,000,000-byte package, makes the
 * package manager report the downloaded archive as this app with a given signature while the
 * installed app is signed 0a0b, waits for the dialog and clicks a button. The tests cover a
 * matching signature leading to the installer, a mismatch leading to a toast and a delayed exit,
 * and quitting.
 */
package com.solrinor.creditserviceandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.solrinor.creditserviceandroid.app.App;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
    /** Serves a release of the given version, launches the app after its first run and runs the splash it opens. */
    private AppInitActivity splash(String version) throws Exception {
        Files.writeString(served("app"), "{\"app_content_apk\":\"修复问题\",\"app_version_apk\":\""
                + version + "\",\"app_download_and\":\"http://api.sample.example/new.apk\"}");
        finishFirstRun();
        Intent next = shadowOf(launch().get()).getNextStartedActivity();
        return Robolectric.buildActivity(AppInitActivity.class, next).setup().get();
    }

    /** Waits for the update dialog and taps one of its buttons, after the downloaded file is said to be this app signed as given. */
    private Dialog tap(int button, String signature) throws Exception {
        Files.write(served("new.apk"), new byte[22_000_000]);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(signature)};
        // This path is where VersionUtil saves the download: the storage root plus the address's
        // last segment.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(Environment.getExternalStorageDirectory(), "new.apk").getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The click may end in System.exit, which surfaces as AppTest's SecurityException.
        try {
            dialog.findViewById(button).performClick();
        } catch (SecurityException exit) {
        }
        return dialog;
    }

    private void assertAllClosedAndExited() {
        assertEquals(Integer.valueOf(0), exitStatus);
        // MainActivity plus one more screen registered in the app's map.
        assertEquals(2, ((App) app).getActivityMap().size());
        for (Activity activity : ((App) app).getActivityMap().values()) {
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void newerReleaseIsDownloadedAndOpenedInTheInstaller() throws Exception {
        AppInitActivity splash = splash("2");
        Dialog dialog = tap(R.id.dialog_positive, "0a0b");
        assertEquals("修复问题\n是否升级新版本", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertEquals("确定", ((TextView) dialog.findViewById(R.id.dialog_positive)).getText().toString());
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.dialog_negative)).getText().toString());
        // Not cancelable, so the back key cannot dismiss the choice.
        assertFalse(shadowOf(dialog).isCancelable());
        // Tapping the positive button replaced the update dialog with a progress dialog as the
        // latest.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        waitFor(() -> exitStatus != null);
        // Drains queued progress messages so the final 100 is applied.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, progress.getProgress());
        Intent installer = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data points to the saved file, whose bytes equal the served package.
        assertArrayEquals(Files.readAllBytes(served("new.apk")), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertAllClosedAndExited();
    }

    @Test
    public void noNewerReleaseOrNoAnswerClosesTheSplash() throws Exception {
        AppInitActivity splash = splash("1");
        waitFor(splash::isFinishing);
        Files.delete(served("app"));
        // Without the app file the check gets no answer, and with the server stopped it cannot
        // connect; both close the splash with no dialog.
        AppInitActivity unanswered = Robolectric.buildActivity(AppInitActivity.class).setup().get();
        waitFor(unanswered::isFinishing);
        server.stop(0);
        AppInitActivity unreachable = Robolectric.buildActivity(AppInitActivity.class).setup().get();
        waitFor(unreachable::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fileOfAnotherSignatureToastsThenExits() throws Exception {
        splash("2");
        tap(R.id.dialog_positive, "0c0d");
        waitFor(() -> ShadowToast.showedToast("网络连接失败，请重启应用"));
        // The exit waits for a delay, so none has happened yet.
        assertNull(exitStatus);
        try {
            // Three seconds of looper time runs the delayed exit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        } catch (SecurityException exit) {
        }
        assertAllClosedAndExited();
    }

    @Test
    public void quitClosesEveryActivityAndExits() throws Exception {
        splash("2");
        // The negative button closes every registered activity and exits at once.
        tap(R.id.dialog_negative, "0a0b");
        assertAllClosedAndExited();
    }
}
