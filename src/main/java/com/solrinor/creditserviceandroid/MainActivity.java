/*
 * Hosts the app's web page in a WebView and bridges it to native features.
 * shouldOverrideUrlLoading watches navigations for "/openfile", "/share" and "/tel" and turns them
 * into an image pick, a social share or the dialer. A picked image is uploaded, the result comes
 * back to MyHandler as message 1000, and the page receives it through the JavaScript function
 * showImg. onCreate registers the activity in the App map and creates the Tencent instance. On API
 * 23 and later it asks for any missing permissions, then launches either WelcomeActivity or
 * AppInitActivity depending on the "isFirstIn" preference. Share results return through
 * onNewIntent/onResponse for Weibo and onActivityResult for QQ.
 */
package com.solrinor.creditserviceandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solrinor.creditserviceandroid.app.App;
import com.solrinor.creditserviceandroid.bean.UploadResultBean;
import com.solrinor.creditserviceandroid.permission.PermissionActivity;
import com.solrinor.creditserviceandroid.slapi.XLHolder;
import com.solrinor.creditserviceandroid.util.CheckPermission;
import com.solrinor.creditserviceandroid.util.ImgUploadUtil;
import com.solrinor.creditserviceandroid.wxapi.WXHolder;
import com.solrinor.creditserviceandroid.wxapi.WelcomeActivity;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.connect.share.QQShare;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements IWeiboHandler.Response {

	private WebView mWebView;
	private Handler mHandler;
	/**
	 * Counts back presses made when the page has no history; message 0 resets it to 0 after 3 s.
	 */
	private int backCount;
	private CheckPermission checkPermission;
	private String mainURL = "http://api.sample.example";
	/**
	 * Request code used with the image picker and checked in onActivityResult.
	 */
	private int RESULT_LOAD_IMAGE = 100;
    /**
     * Assigned only in shareSina; onNewIntent passes returned intents to it.
     */
    private IWeiboShareAPI mWeiboShareAPI;
    private Tencent mTencent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App app = (App) getApplicationContext();
		app.getActivityMap().put("MainActivity", this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		checkPermission = new CheckPermission(this);
		mHandler = new MyHandler(this);
		setContentView(R.layout.activity_main);
		initView();
		// The page starts loading before the permission check and before the follow-up activity is
		// launched.
		mWebView.loadUrl(mainURL);
		if (isMarshmallowOrLater()) {
			if (!checkPermission.CheckAppAllPermission()) {
				startPermissionActivity();
			}
		}
		// Runs on every creation, so WelcomeActivity or AppInitActivity is started on top of this
		// one each time.
		openAcivity();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 从微博分享返回当前应用时，在此接收微博客户端返回的数据
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only the OK, cancel and fail codes show a toast; any other code is ignored.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                Toast.makeText(this, "" + baseResp.errMsg + "分享失败！", Toast.LENGTH_LONG).show();
                break;
        }
    }

	private final class MyHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				if (msg.what == 0) {
					backCount = 0;
				} else if (msg.what == 1000) {
					String json = msg.obj.toString();
					Gson gson = new Gson();
					final UploadResultBean resultBean = gson.fromJson(json,
							UploadResultBean.class);
					// An upload counts as successful only when the URL is present and is not the
					// literal "error".
					if (resultBean != null && resultBean.getUrl() != null
							&& !resultBean.getUrl().equals("error")) {
						Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT)
								.show();
						// Passes the URL and file id to the page's showImg(url, fid), each inside
						// a double-quoted JavaScript string.
						mWebView.loadUrl("javascript:showImg(\""
								+ resultBean.getUrl()
								+ "\", \""
								+ resultBean.getFid()
								+ "\")");
					} else {
						Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only non-UP actions are counted, so one physical press adds one to backCount.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() != KeyEvent.ACTION_UP) {
            // Web history is used first; presses count toward exiting only when the page cannot go
            // back.
            if (!mWebView.canGoBack()) {
                backCount++;
                // Example: the first press sets backCount to 1, shows the hint and schedules the
                // reset. A second press within 3 s makes it 2 and exits.
                if (backCount == 2) {
                    finish();
                    System.exit(0);
                } else {
                    Toast.makeText(this, "再按一次返回键退出应用",
                            Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessageDelayed(0, 3000);
                }
            } else {
                mWebView.goBack();
            }
            // The event is consumed, so the default back behaviour never runs.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	protected void onResume() {
		// The Umeng MobclickAgent onResume and onPause calls are paired with the lifecycle, which
		// lets the library track page sessions.
		MobclickAgent.onResume(this);
		super.onResume();

	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// The image branch needs the picker's request code, an OK result and a non-null intent.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& data != null) {
			Uri selectedImage = data.getData();
			// The MediaStore DATA column gives a file path on disk, which uploadFile needs.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;
			// A null or empty cursor leaves picturePath null, which leads to the toast below.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
			if (picturePath != null) {
				File file = new File(picturePath);
				Log.d("pic", file.getAbsolutePath());
				uploadFile(file.getPath(), file.getName());
			} else {
				Toast.makeText(this, "请选择相册中的图片", Toast.LENGTH_LONG).show();
			}
		}else if (requestCode == Tencent.REQUEST_QQ_SHARE) {
            // QQ 分享结果回调
            Tencent.onActivityResultData(requestCode,resultCode,data,qqShareListener);
        }
	}

	/**
	 * "isFirstIn" defaults to true when the key is absent; this method only reads it.
	 */
	private void openAcivity() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean isFirstIn = preferences.getBoolean("isFirstIn", true);
		if (isFirstIn) {
			startActivity(new Intent(this, WelcomeActivity.class));
		} else {
			startActivity(new Intent(this, AppInitActivity.class));
		}

	}

	private void initView() {
		mWebView = findViewById(R.id.activity_main_webview);
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebSettings.setAppCacheEnabled(false);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setUseWideViewPort(false);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setSupportZoom(false);
		mWebSettings.setBuiltInZoomControls(false);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		// The override always returns true, so the WebView never navigates on its own. URLs that
		// are not special are loaded explicitly in the same view.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matching uses contains on the whole URL and is checked in this order, so a URL
				// holding both "/openfile" and "/share" opens the picker.
				if(url.contains("/openfile")){
					pickUpAPicture();
				}else if(url.contains("/share")){
					// The type value comes from getParamter without URL decoding.
					String type = getParamter(url).get("type");
					if ("wx".equals(type)) {
						shareWeiXin(url);
					} else if ("zone".equals(type)) {
						shareWeiXinZone(url);
					} else if ("weibo".equals(type)) {
						shareSina(url);
					} else if ("qq".equals(type)) {
                        shareQQ(url);
					}
                    // cancelShare runs after every share request, including one with an unknown
                    // type.
                    mWebView.loadUrl("javascript:cancelShare()");
				}else if(url.contains("/tel")){
					String num =getParamter(url).get("num");
					Intent intent =new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+num));
					startActivity(intent);
				}else{
					view.loadUrl(url);
				}
				return true;
			}
		});

	}
	private void pickUpAPicture(){
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_LOAD_IMAGE);
	}


	private void uploadFile(String filePath,String fileName) {
		// The 1000 passed below is the what value that MyHandler treats as an upload result.
		String url = mainURL+"/upImg";
		Toast.makeText(this, "开始上传，请稍等", Toast.LENGTH_LONG).show();
		ImgUploadUtil.getInstance(url, this, filePath, fileName, mHandler, 1000)
				.uploadFile();
	}

	private boolean isMarshmallowOrLater(){
		// True for API 23 and above, the levels where permissions are granted at runtime.
		return( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}
	private void startPermissionActivity() {
		// Copies the missing-permission list into the array form that PermissionActivity takes.
		String[] permissions = new String[checkPermission.getLackPermissions()
				.size()];
		for (int i = 0; i < checkPermission.getLackPermissions().size(); i++) {
			permissions[i] = checkPermission.getLackPermissions().get(i);
		}
		PermissionActivity.startActivityForResult(this, 100, permissions);
	}

	/**
	 * Decodes the whole URL first, then takes the text after the first "name=" up to the next "&".
	 * Example: "?title=A%26B&url=x" decodes to "title=A&B&url=x", so title yields "A". The result
	 * is "" when the key is absent or decoding fails.
	 */
	private String getString(String url, String name) {
		String str = "";
		try {
			str = URLDecoder.decode(url, "utf-8");
			if (str.contains(name + "=")) {
				int end = str.indexOf("&", str.indexOf(name + "="));
				str = str.substring(str.indexOf(name + "=")
						+ (name + "=").length(), end == -1 ? str.length() : end);
			} else {
				str = "";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	private void shareWeiXin(String url) {
		String title = getString(url, "title");
		String shareUrl = getString(url, "url");

		String pic = getString(url, "pic");
		String desc = getString(url, "desc");
		WXHolder weixin = new WXHolder(this);
		// If the client is not installed, a toast is shown and nothing is sent.
		if (weixin.isWXAppInstalled()) {
			weixin.sendToWXSceneSession(title, pic, shareUrl, desc);
		} else {
			Toast.makeText(this,
					"您未安装微信客户端,请安装后重试。", Toast.LENGTH_SHORT).show();
		}
	}

	private void shareWeiXinZone(String url) {
		String title = getString(url, "title");
		String shareUrl = getString(url, "url");
		String pic = getString(url, "pic");
		WXHolder weixin;
		// Any exception from WXHolder is only printed, and the user sees nothing.
		try {
			weixin = new WXHolder(this);
			if (weixin.isWXAppInstalled()) {
				if (weixin.isSupportTimeLine()) {
					weixin.shareToTimeLine(title, pic, shareUrl);
				} else {
					Toast.makeText(this, "您的微信版本不支持朋友圈分享",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						"您未安装微信客户端,请安装后重试。", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Shared by shareToQQ and by onActivityResultData, which delivers the QQ result after
     * returning.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Toast.makeText(MainActivity.this,"QQ分享取消",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onComplete(Object response) {
            Toast.makeText(MainActivity.this,"QQ分享成功",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(UiError e) {
            Toast.makeText(MainActivity.this,"QQ分享失败",Toast.LENGTH_SHORT).show();
        }
    };

	private void shareQQ(String url) {
		Toast.makeText(this,"正在打开分享",Toast.LENGTH_LONG).show();
		String title = getString(url, "title");
		String shareUrl = getString(url, "url");
		String pic = getString(url, "pic");
		String desc = getString(url, "desc");


        final Bundle params = new Bundle();
        // The default share type with title, summary, target link, image URL and app name taken
        // from the page's parameters.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  desc);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,  shareUrl);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, pic);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME,  "示例应用");
		// shareToQQ is posted to the main handler from ThreadManager, and it is skipped if
		// mTencent is null.
		ThreadManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (null != mTencent) {
					mTencent.shareToQQ(MainActivity.this, params,qqShareListener);
				}
			}
		});
	}

	private void shareSina(String url) {
		String title = getString(url, "title");
		String shareUrl = getString(url, "url");
		String pic = getString(url, "pic");
		String desc = getString(url, "desc");

        // A new XLHolder is made for each share, and its API object is kept in mWeiboShareAPI for
        // onNewIntent.
        XLHolder xlHolder = new XLHolder(this);
        mWeiboShareAPI = xlHolder.getMWeiboShareAPI();
        xlHolder.sendMessage(title,desc,pic,shareUrl);


	}

	/**
	 * Splits the raw text after the first "?" on "&". Pairs without "=" are skipped, values stay
	 * encoded and a later duplicate key overwrites an earlier one. Example:
	 * "/share?type=wx&title=a" gives {type=wx, title=a}.
	 */
	private Map<String, String> getParamter(String url) {
		Map<String, String> map = new HashMap<String, String>();
		if (url.contains("?")) {
			int index = url.indexOf("?");
			url = url.substring(index + 1);
			String[] stringArray = url.split("&");
			for (String str : stringArray) {
				if (!str.contains("=")) {
					continue;
				}
				String key = str.substring(0, str.indexOf("="));
				String value = str.substring(str.indexOf("=") + 1, str.length());
				map.put(key, value);
			}
		}
		return map;
	}

}
