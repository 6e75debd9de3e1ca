/*
 * Hosts a WebView that shows status messages over a generated watermark background and, in
 * checkDrm mode, loads a license-check page whose query carries encoded device and package
 * identifiers. Page JavaScript calls back through the object registered as wusjp: it can close
 * with RESULT_OK to continue, close with RESULT_CANCELED to stop, or request landscape. A
 * WebViewClient arms a 15-second timer at each page start and clears it when the page finishes; if
 * the timer fires first, a connection error is shown. The Back key also returns RESULT_CANCELED.
 */
package com.milelor.jexam.s001;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Random;

// WebView呼び出し用の共通ダイアログ
public class WebDialog extends Activity {
	private WebView mWebView;
	private Context myApp;
	/**
	 * Created with the activity on the main thread; it runs the timeouts and the UI work requested
	 * by page scripts, whose calls arrive on another thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable regRun, drmRun;
	private String mode;
	private WsjCrypt km = new WsjCrypt();

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		abortLearning();
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		mWebView.setWebChromeClient(new MyWebChromeClient()); // give back to WebView
																// side.
		DemoJavaScriptInterface demo;
		demo = new DemoJavaScriptInterface();
		// Exposes the interface to page scripts as window.wusjp; scripts can reach only the
		// methods marked @JavascriptInterface.
		mWebView.addJavascriptInterface(demo, "wusjp");

		mWebView.setWebViewClient(new WebViewClient() {
			// Holds the pending timeout runnable for the current load, or null; timeout stays true
			// until the page finishes.
			Runnable run;
			boolean timeout;

			{
				run = null;
				timeout = true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				create(view, url, favicon);
			}

			private void create(final WebView view, String url, Bitmap fav) {
				// A new page start cancels the previous timer, so only the latest load can report
				// a timeout.
				if (run != null) {
					mHandler.removeCallbacks(run);
				}
				timeout = true;
				run = new Runnable() {
					@Override
					public void run() {
						// The flag check means a runnable that still fires after onPageFinished
						// shows nothing.
						if (timeout)
							showMsg(getResources().getString(R.string.connectError));
					}
				};
				mHandler.postDelayed(run, 15000);// 15sec
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 15sec以内でいいへんじ、　取り消す
				try {
					timeout = false;
					if (run != null) {
						mHandler.removeCallbacks(run);
						run = null;
					}
				} catch (Exception e) {
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with the connection error message.
				showMsg(view, getResources().getString(R.string.connectError));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every link loading inside this WebView instead of handing
				// it to another app.
				return false;
			}
		});

		setContentView(mWebView);
		mWebView.setBackgroundResource(R.drawable.wusjp);
		// Kept for building dialogs and for the orientation call, both of which need this Activity
		// as a Context.
		myApp = (Context) (this);
		// Loading this message is itself a page load, so it arms the 15-second timer and then
		// clears it when it finishes.
		showMsg("Connecting...");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Only the checkDrm mode starts a remote load here; any other mode leaves just the
		// Connecting message on screen.
		mode = bundle.getString("dialogMode");
		if (mode.equals("checkDrm"))
			checkDrm();
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			try {
				// Shows the script's alert text in a dialog that cannot be cancelled, so the page
				// waits until OK confirms the result.
				new AlertDialog.Builder(myApp)
						.setTitle("Zentora")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setIcon(R.drawable.wusjp).setCancelable(false)
						.create().show();
			} catch (Exception e) {
				// If the dialog cannot be shown, the alert is confirmed at once so the page script
				// does not stay blocked.
				result.confirm();
			}
			// Returning true tells the WebView that this client handled the alert, so its default
			// dialog is not shown.
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			try {
				// Yes confirms and No cancels, which makes the page's confirm() return true or
				// false.
				new AlertDialog.Builder(myApp)
						.setTitle("Zentora")
						.setMessage(message)
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setIcon(R.drawable.wusjp).setCancelable(false)
						.create().show();
			} catch (Exception e) {
				// A failure to show the dialog counts as Yes.
				result.confirm();
			}
			return true;
		}
	}

	final class DemoJavaScriptInterface {
		private int retCode = 0;
		private int tmp = 0;
		/**
		 * Limits the landscape switch to once per interface instance.
		 */
		boolean oneFlag = true;

		DemoJavaScriptInterface() {
		}

		public void showHTML(String html) {
		}

		@JavascriptInterface
		public void clickOnAndroid(int cmd) {
			// cmd 1 closes with RESULT_CANCELED, cmd 2 requests landscape, and any other value is
			// ignored.
			switch (cmd) {
			// 1: exit command
			case 1:
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				break;
			case 2:
				// 画面を横向きに
				// WebView calls belong on the UI thread, so this is posted like the calls below.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (oneFlag) {
							((Activity) myApp).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mWebView.scrollTo(0, 0);
							oneFlag = false;
						}
					}
				});
				break;
			}
		}

		@JavascriptInterface
		public void gotolearning() {
			// Posted to the main thread because calls from the page arrive on a WebView background
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					startLearning();
				}
			});

		}

		@JavascriptInterface
		public void abort() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					abortLearning();
				}
			});

		}
	}

	/**
	 * The only path that reports RESULT_OK to the caller, meaning the check passed and learning
	 * may start.
	 */
	private void startLearning() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void abortLearning() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Redraws the watermark background, then replaces the page with msg centred in large blue
	 * text.
	 */
	private void showMsg(String msg) {
		String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body><table height=\"60%\" width=\"100%\"><tr><td align=\"center\"><font size=6 color=blue>"
				+ msg + "</font></td></tr></table></body></html>";
		setBackGround(mWebView);
		mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", " ");
	}

	/**
	 * Works like showMsg(String) but uses a larger font and targets the given view; the error
	 * callback uses it.
	 */
	private void showMsg(WebView v, String msg) {
		String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body><table height=\"60%\" width=\"100%\"><tr><td align=\"center\"><font size=7 color=blue>"
				+ msg + "</font></td></tr></table></body></html>";
		setBackGround(v);
		v.loadDataWithBaseURL(null, html, "text/html", "UTF-8", " ");
	}

	/**
	 * Draws faint gray text rotated 45 degrees on a white bitmap the size of the screen and sets
	 * that bitmap as the view's background.
	 */
	private void setBackGround(WebView v) {
		Display display = this.getWindowManager().getDefaultDisplay(); // 以下使用android.view.Display来获得长宽
		int width = display.getWidth();
		int height = display.getHeight();
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		Canvas canvas = new Canvas(bitmap);
		float scale = getResources().getDisplayMetrics().density;
		// Converts 50 dp to pixels with rounding; at density 2.0 this gives 100 px.
		int textSize = (int) (50 * scale + 0.5f);
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setColor(Color.GRAY);
		// Alpha 70 of 255 leaves the text about 27% opaque.
		paint.setAlpha(70);
		// 关键的操作，旋转45度
		canvas.rotate(-45);

		// 下面可以写具体内容
		String watermark = "ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢"
				+ "ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢ZENTORA新日檢";
		// Rows step textSize-1 px from -height-100 up to height in the rotated frame. With height
		// 1920 and textSize 100 that gives 40 rows. Each row starts at a random offset of 0 to 9
		// characters, so the rows do not line up.
		Random random = new Random();
		// 这块应该计算一下文字长度。这种方式可使得文字充满屏幕。
		for (int i = -height-100; i < height; i = i + textSize - 1)
			canvas.drawText(watermark.substring(random.nextInt(10)), i - height, width / 2 + i + 4 * textSize, paint);

		BitmapDrawable bmpd = new BitmapDrawable(bitmap);
		// Clears the WebView's own background colour so the drawable shows through.
		v.setBackgroundColor(0);
		v.setBackgroundDrawable(bmpd);
	}

	private void checkDrm() {
		String dinfo;
		// The query carries the ID from Subs.getID, the OS release, manufacturer and model, and
		// this app's package name, each encoded by km.
		String qmsn = Subs.getID(myApp);
		dinfo = Build.VERSION.RELEASE + "@" + Build.MANUFACTURER + "@" + Build.MODEL;
		String  wsj_no= myApp.getPackageName();
	
		String Mmsg = "apk_qmsn=" + km.kmEncode(qmsn) + "&apk_qmsnver=" + km.kmEncode(dinfo)
				+ "&wsj=" + km.kmEncode(wsj_no);
		String uri = "https://apps.zentora.example/apkjpsndmbroreo?" + Mmsg;

		final String url = uri;
		// Posting to the WebView runs the load from its UI message queue once onCreate has
		// returned.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(url);
			}
		});

	}
}
