/*
 * Drives the share link with each target type and checks what reaches the client app or which
 * toast appears. share() serves a 400x300 PNG as the picture, opens LINK with the type, expects
 * the page to be sent javascript:cancelShare(), then polls until a started intent names the client
 * package, since the picture is fetched in the background. Client apps are faked by installing a
 * package with a chosen version code.
 */
package com.solrinor.creditserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.solrinor.creditserviceandroid.wxapi.WXEntryActivity;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {
    /**
     * Parameters are percent-encoded; type is left last and empty so each test appends its target.
     */
    private static final String LINK = "http://api.sample.example/share?title=%E6%A0%87%E9%A2%98"
            + "&url=http%3A%2F%2Fapi.sample.example%2Fnews&pic=http%3A%2F%2Fapi.sample.example%2Fpic.png"
            + "&desc=%E6%8F%8F%E8%BF%B0&type=";

    private void install(String packageName, int versionCode) {
        PackageInfo client = new PackageInfo();
        client.packageName = packageName;
        client.versionCode = versionCode;
        // Makes the package manager report the client as installed with this version code.
        shadowOf(app.getPackageManager()).installPackage(client);
    }

    /** Opens the share link of the given type and returns what reached the client app. */
    private Intent share(MainActivity main, String type, String client) throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", served("pic.png").toFile());
        open(main, LINK + type);
        assertEquals("javascript:cancelShare()", shadowOf(webView(main)).getLastLoadedUrl());
        // peekNextStartedActivity leaves the intent queued for the return line to take.
        waitFor(() -> client.equals(shadowOf(main).peekNextStartedActivity().getPackage()));
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertWeChatMessage(Intent sent, int scene, String description) {
        assertEquals(scene, sent.getIntExtra("scene", -1));
        assertEquals("标题", sent.getStringExtra("title"));
        assertEquals(description, sent.getStringExtra("description"));
        assertEquals("http://api.sample.example/news", sent.getStringExtra("webpageUrl"));
        byte[] thumb = sent.getByteArrayExtra("thumbData");
        // The thumbnail must fit in 32 KB and start with FF D8, the JPEG start-of-image marker.
        assertTrue(thumb.length <= 32 * 1024 && thumb[0] == (byte) 0xFF && thumb[1] == (byte) 0xD8);
    }

    @Test
    public void wxSendsThePageWithAThumbnailToAFriend() throws Exception {
        // One above 0x21020000, the version the toast test uses for a client without timeline
        // support.
        install("com.tencent.mm", 0x21020001);
        assertWeChatMessage(share(launch().get(), "wx", "com.tencent.mm"), 0, "描述");
    }

    @Test
    public void zoneSendsThePageToTheTimeline() throws Exception {
        install("com.tencent.mm", 0x21020001);
        // Timeline posts go out as scene 1 and carry the link as their description.
        assertWeChatMessage(share(launch().get(), "zone", "com.tencent.mm"), 1, "http://api.sample.example/news");
    }

    @Test
    public void withoutWeChatOrItsTimelineTheShareToasts() {
        MainActivity main = launch().get();
        // No client package is installed yet, so this share toasts at once.
        open(main, LINK + "wx");
        assertTrue(ShadowToast.showedToast("您未安装微信客户端,请安装后重试。"));
        install("com.tencent.mm", 0x21020000);
        open(main, LINK + "zone");
        assertTrue(ShadowToast.showedToast("您的微信版本不支持朋友圈分享"));
    }

    @Test
    public void weChatRepliesAreToastedAndTheEntryCloses() {
        String[] toasts = {"微信分享成功", "微信操作失败-未授权", "微信操作取消", "微信操作失败-未知错误"};
        // Reply codes, paired by index with the toasts expected for them.
        int[] codes = {0, -4, -2, -1};
        for (int i = 0; i < codes.length; i++) {
            // Each reply opens a fresh entry activity, which toasts and finishes during setup.
            Activity entry = Robolectric.buildActivity(WXEntryActivity.class,
                    new Intent().putExtra("errCode", codes[i]).putExtra("transaction", "1")).setup().get();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void weiboSendsThePageAndToastsItsReply() throws Exception {
        install("com.sina.weibo", 1);
        ActivityController<MainActivity> main = launch();
        Intent sent = share(main.get(), "weibo", "com.sina.weibo");
        assertEquals("标题", sent.getStringExtra("title"));
        assertEquals("描述", sent.getStringExtra("description"));
        assertEquals("http://api.sample.example/pic.png", sent.getStringExtra("imageUrl"));
        assertEquals("http://api.sample.example/news", sent.getStringExtra("actionUrl"));
        // Weibo replies reach MainActivity as new intents carrying errCode and, on failure,
        // errMsg.
        main.newIntent(new Intent().putExtra("errCode", 0));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        main.newIntent(new Intent().putExtra("errCode", 2).putExtra("errMsg", "网络错误"));
        assertEquals("网络错误分享失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqSharesForAResultAndToastsIt() {
        install("com.tencent.mobileqq", 1);
        MainActivity main = launch().get();
        open(main, LINK + "qq");
        // Runs anything queued on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10103, sent.requestCode);
        assertEquals("com.tencent.mobileqq", sent.intent.getPackage());
        assertEquals("标题", sent.intent.getStringExtra("title"));
        // Returning RESULT_OK with ret 0 for request code 10103 produces the success toast.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("ret", 0));
        assertEquals("QQ分享成功", ShadowToast.getTextOfLatestToast());
    }
}
