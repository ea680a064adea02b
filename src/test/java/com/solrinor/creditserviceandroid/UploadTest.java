/*
 * Drives MainActivity's picture upload under Robolectric. Before each test a content provider is
 * registered for the media authority, and it answers every query with one row holding galleryPath.
 * The pick method sets that path first, then follows the page's openfile link, checks the gallery
 * intent it starts, and delivers a picked media URI back. Because the provider reads galleryPath
 * only when the activity queries it, pick must set the field before the result is delivered. The
 * first test uploads one file twice and checks the page call and the stored bytes for each. The
 * second covers a row with no path and an upload that gets no answer.
 */
package com.solrinor.creditserviceandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTest {
    /**
     * This is the only state shared between pick and the provider; a null here gives the row a
     * null value.
     */
    private String galleryPath;

    @Before
    public void registerGallery() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The columns come from the caller's projection, so whichever column the activity
                // asks for carries galleryPath. MatrixCursor throws IllegalArgumentException if
                // the projection has more than one column, because the added row has one value.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {galleryPath});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** Opens the gallery from the page's link and picks the gallery row whose file is at path. */
    private void pick(MainActivity main, String path) {
        galleryPath = path;
        open(main, "http://api.sample.example/openfile");
        // The openfile link must have started an activity for result; otherwise gallery is null
        // and the next line throws NullPointerException.
        IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        assertEquals(100, gallery.requestCode);
        // Robolectric matches the result to this request by its intent and so delivers request
        // code 100. The provider's query ignores the URI, so its id has no effect on the row
        // returned.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void pickedPicturesReachTheBackendAndThePage() throws Exception {
        // The stored upload is later compared byte for byte, so a zero byte and CR/LF check that
        // the upload reaches storage unchanged.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2, 3};
        File file = data.newFile("photo.png");
        Files.write(file.toPath(), picture);
        MainActivity main = launch().get();
        // Uploading the same file twice expects ids 1 and 2 in order, so each upload must get the
        // next number in its name.
        for (String fid : new String[] {"1", "2"}) {
            // This is a new variable on each pass, so the lambda below captures an effectively
            // final value.
            String shown = "javascript:showImg(\"http://api.sample.example/uploads/" + fid + "_photo.png\", \"" + fid + "\")";
            pick(main, file.getPath());
            waitFor(() -> shown.equals(shadowOf(webView(main)).getLastLoadedUrl()));
            assertArrayEquals(picture, Files.readAllBytes(served("uploads/" + fid + "_photo.png")));
        }
        // showedToast searches every toast shown during the test, so one check after the loop
        // passes if either upload showed it.
        assertTrue(ShadowToast.showedToast("上传成功"));
    }

    @Test
    public void aPickWithoutAFilePathOrAnUploadWithoutAnswerToasts() throws Exception {
        MainActivity main = launch().get();
        pick(main, null);
        assertTrue(ShadowToast.showedToast("请选择相册中的图片"));

        // The activity stays open, so the next pick reaches the upload step but gets no answer,
        // and the failure toast is awaited instead of checked at once.
        server.stop(0);
        pick(main, data.newFile("photo.png").getPath());
        waitFor(() -> ShadowToast.showedToast("上传失败"));
    }
}
