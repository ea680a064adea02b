/*
 * Runs the startup update check: onCreate registers this activity in the App's activity map and
 * calls upgrade on a background thread. upgrade fetches mainURL + "/app", parses the JSON into
 * UpgrageBean and compares its version with the installed version code. If the server version is
 * newer, a non-cancelable dialog either downloads and opens the package or exits. Otherwise a
 * delayed message finishes this screen. MyHandler turns messages into download progress, a failure
 * toast and a process exit, and after a download a package is opened only when
 * matchesInstalledSignature accepts it.
 */
package com.solrinor.creditserviceandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solrinor.creditserviceandroid.app.App;
import com.solrinor.creditserviceandroid.bean.UpgrageBean;
import com.solrinor.creditserviceandroid.util.CommonDialog;
import com.solrinor.creditserviceandroid.util.VersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

public class AppInitActivity extends AppCompatActivity {
	private AppInitActivity mThis;
	/**
	 * Created during construction on the main thread, so messages are handled on the UI looper
	 * even when they are sent from the background tasks.
	 */
	private final Handler mHandler = new MyHandler(this);
	/**
	 * Posted with a 2000 ms delay whenever no upgrade is offered, and handled by finishing this
	 * activity.
	 */
	private final int MSG_COUNT_DOAWN = 1;
	private String mainURL = "http://api.sample.example";
    private HttpURLConnection con;
    private ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_init);
				mThis = AppInitActivity.this;
				App app = (App) getApplicationContext();
				app.getActivityMap().put("AppInitActivity", AppInitActivity.this);

				// Network I/O cannot run on the main thread, so the check runs in an AsyncTask
				// whose result is ignored.
				new AsyncTask<Integer, Integer, String>() {
					@Override
					protected String doInBackground(Integer... params) {
						upgrade();
						return null;
					}
				}.execute();
	}

	private void upgrade() {
		if (con != null) {
			con.disconnect();
		}
		try {
			URL url = new URL(mainURL + "/app");
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			// A timeout raises an IOException subtype, which reaches the last catch and schedules
			// the close.
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			urlConnection
					.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
			// Only status 200 is parsed; any other status schedules the close after 2 s.
			if (urlConnection.getResponseCode() == 200) {
				InputStream is = urlConnection.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				is.close();
				os.close();
				final String result = new String(os.toByteArray());
				System.out.println("***************" + result
						+ "******************");
				Gson gson = new Gson();
				final UpgrageBean resultBean = gson.fromJson(result,
						UpgrageBean.class);
				// When the body parses to null, no message is posted and this screen stays open.
				if (resultBean != null) {
					// Example: a server value of "12" against installed code 11 takes the dialog
					// branch; "11" or lower posts the delayed close.
					if (Integer.valueOf(resultBean.getApp_version_apk()) > VersionUtil
							.getAppVersionCode(this)) {
						// The dialog must be built on the UI thread, while upgrade runs on a
						// background thread.
						runOnUiThread(new Runnable() {
							public void run() {
								CommonDialog.Builder builder = new CommonDialog.Builder(
										mThis);
								builder.setContent(resultBean
										.getApp_content_apk()
										+ "\n是否升级新版本");
								builder.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
                                            @Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												showWaitDialog();
												new AsyncTask<Integer, Integer, String>() {
													@Override
													protected String doInBackground(
															Integer... params) {
														File file = VersionUtil
																.downloadTheFile(
																		resultBean
																				.getApp_download_and(),
																		mHandler,
                                                                        getApplicationContext());
														// The wait dialog is closed before the outcome is
														// known, on success and on failure alike.
														mProgressDialog
																.cancel();
														// The package is opened only if the download
														// produced a file and its package name and
														// signatures match the running app.
														if (file != null
																&& matchesInstalledSignature(file)) {
															VersionUtil
																	.openFile(
																			file,
																			mThis);
															// Finishes every registered activity and then ends
															// the process, so the installer runs with nothing of
															// the old app left open.
															App app = (App) getApplicationContext();
															for (String activityName : app
																	.getActivityMap()
																	.keySet()) {
																Activity ac = app
																		.getActivityMap()
																		.get(activityName);
																if (ac != null) {
																	ac.finish();
																}
															}
															System.exit(0);
														} else {
															// Message 2001 shows a toast and schedules message
															// 2002, which exits the app 3 s later.
															mHandler.sendEmptyMessage(2001);
														}
														return null;
													}
												}.execute();
											}
										});
								builder.setNegativeButton(
										"退出",
										new DialogInterface.OnClickListener() {
                                            @Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												App app = (App) getApplicationContext();
												for (String activityName : app
														.getActivityMap()
														.keySet()) {
													Activity ac = app
															.getActivityMap()
															.get(activityName);
													if (ac != null) {
														ac.finish();
													}
												}
												System.exit(0);
											}
										});
								builder.setCancelable(false);
								builder.create().show();
							}
						});
						// Returning here skips the delayed close, so the screen stays up under the
						// dialog.
						return;
					} else {
						mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOAWN, 2000);
					}
				}
			} else {
				System.out.println("------------------链接失败-----------------");
				mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOAWN, 2000);

			}
		} catch (MalformedURLException e) {
			// Malformed-URL and protocol errors are only printed and post no close message.
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOAWN, 2000);
		}
	}
	/**
	 * Returns false when the archive can't be parsed, is unsigned or declares another package
	 * name. Otherwise it compares the archive's signature array with the installed one, element by
	 * element and in order. A missing installed package also yields false.
	 */
	private boolean matchesInstalledSignature(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void showWaitDialog() {
		// The field is assigned even when the dialog is not shown, so later cancel and setProgress
		// calls still have an object to act on.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在下载安装包，请稍等...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		if (!isFinishing()) {
			mProgressDialog.show();
		}
	}
	/**
	 * Holds the activity weakly and ignores messages once it has been collected.
	 */
	private final class MyHandler extends Handler {
		private final WeakReference<AppInitActivity> mActivity;

		MyHandler(AppInitActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AppInitActivity activity = mActivity.get();
			if (activity != null) {
				if (msg.what == MSG_COUNT_DOAWN) {
					AppInitActivity.this.finish();
				} else if (msg.what == 2000) {
					// Example: arg1 512 and arg2 2048 give 512*100/2048 = 25 percent in integer
					// division.
					activity.mProgressDialog.setMax(100);
					activity.mProgressDialog.setProgress(msg.arg1 * 100
							/ msg.arg2);
				} else if (msg.what == 2001) {
					Toast.makeText(mThis, "网络连接失败，请重启应用",
							Toast.LENGTH_SHORT).show();
					activity.mHandler.sendEmptyMessageDelayed(2002, 3000);
				} else if (msg.what == 2002) {
					App app = (App) getApplicationContext();
					// Same shutdown as the dialog buttons: finish all registered activities, then
					// exit.
					for (String activityName : app.getActivityMap().keySet()) {
						Activity ac = app.getActivityMap().get(activityName);
						if (ac != null) {
							ac.finish();
						}
					}
					System.exit(0);
				}
			}
		}
	}
}
