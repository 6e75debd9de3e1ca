/*
 * Runs a timed listening exam inside a WebView. Question data and HTML templates are read from
 * assets at creation, filled in by string replacement, and loaded as pages whose script calls back
 * through a bridge exposed as "demo". Audio drives the exam: each question's sound plays on mp,
 * and its completion schedules, after the interval read from the question file, a request for the
 * page's answer, followed by the next question or the score page. Answers come back through the
 * bridge as numeric codes and are stored at questionIdx, which getAnswer sets before asking the
 * page. mp2 replays question audio on the report page, and a handler-driven countdown is
 * controlled from the page's script.
 */
package com.milelor.jexam.s001;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class myie extends Activity {
	/**
	 * Runs bridge work and timer ticks on the main thread. onDestroy clears it.
	 */
	private Handler mHandler = new Handler();
	private ProgressDialog m_ProgressDialog = null;

	private WebView myWebView;
	private int timeLimit = 0;
	private String examTemplate = null;
	private String scoreTemplate = null;
	private String examAnswerPart = null;
	/**
	 * mp carries the exam's question audio, and its completion listener drives the exam forward.
	 * mp2 only plays replays on the report page.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private MediaPlayer mp2 = new MediaPlayer();
	/**
	 * Holds only the delayed next-step runnable, so clearing it drops a pending advance without
	 * touching the timer ticks on mHandler.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Set only when mp was actually playing and got paused by leaving to the home screen, so
	 * onResume restarts a paused player and never an idle one.
	 */
	private boolean pauseFlag = false;
	/**
	 * True while the report page is shown; back and exit then return to the score page instead of
	 * leaving.
	 */
	private boolean reportMode = false;
	/**
	 * Set once a page load fails; from then on back just closes the activity.
	 */
	private boolean webErrFlag = false;
	private final int MENU_PAUSE = 1;
	private final int MENU_EXIT = 2;
	private Context myApp;
	private TextView timeTextView;
	/**
	 * Makes the next answer reply open the score page even before the last question; the reply
	 * handler clears it.
	 */
	private boolean showScoreFlag = false;
	/**
	 * Index that the next answer reply from the page is stored to; getAnswer sets it before
	 * calling the script.
	 */
	private int questionIdx = 0;
	private String jpmFname;
	final String ENG_TAG = "eng_";
	/**
	 * Set after the intro page is queued, so onPageFinished calls show_title once for that page
	 * only.
	 */
	boolean firstTimeFlag = false;
	private List<SQuestion> sqList = new ArrayList<SQuestion>();
	private String exam_title = "";
	private String examBuf = null;
	private String exam_help = "";
	/**
	 * Question index currently playing on mp2, or -1 when none; playAnswer uses it to toggle
	 * replays.
	 */
	private int current_Play_Index = -1;

	IntentFilter mIntentFilter;

	/**
	 * Static, so it outlives this instance; it takes the WebView's scale when state is saved and
	 * on destroy.
	 */
	public static float zoomScale = 1.0f;

	@Override
	public void onBackPressed() {
		// After a load error there is no exam to keep, so back just finishes. In report mode back
		// returns to the score page; otherwise a dialog offers to exit or to step out to the home
		// screen.
		if (webErrFlag) {
			finish();
		} else {
			if (reportMode) {
				reportMode = false;
				if (mp2.isPlaying())
					mp2.stop();
				showScore();
			} else {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// exit
							if (mp.isPlaying())
								mp.stop();
							// CLEAR_TOP brings back the existing MainActivity above this one,
							// carrying the EXIT extra for it to act on.
							Intent intent = new Intent();
							intent.setClass(getBaseContext(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("EXIT", true);
							startActivity(intent);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							if (mp.isPlaying()) {
								// Recording the pause lets onResume restart the question audio
								// where it stopped when the user comes back.
								pauseFlag = true;
								mp.pause();
							}
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							startActivity(i);
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(myApp,
								R.style.wusjpDialogTheme));
				builder.setIcon(R.drawable.wusjp);
				builder.setTitle(R.string.app_name);
				AlertDialog dialog = builder.setMessage(R.string.exitMsg)
						.setPositiveButton(R.string.exit, dialogClickListener)
						.setNegativeButton(R.string.noexit, dialogClickListener)
						.show();
				MainActivity.changeFontSize(dialog);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		zoomScale = myWebView.getScale();
	}

	/**
	 * msg goes into the page as markup, so it may contain tags, as endingAlert's <br> breaks do.
	 * The transparent background keeps the watermark drawable visible behind the centred table.
	 */
	private void showMsg(String msg) {
		String htmlcode = "<html>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<body>" + "<table height=\"100%\" width=\"100%\">" + "<tr>"
				+ "<td align=\"center\"><font size=5>" + msg + "</font></td>" + "</tr>" + "</table>" + "</body>"
				+ "</html>";
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		myWebView.loadDataWithBaseURL(null, htmlcode, "text/html", "UTF-8", " ");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity itself serves as the context for dialogs built in callbacks.
		myApp = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ie);
		myWebView = findViewById(R.id.ie);
		timeTextView = findViewById(R.id.timeText);
		myWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				try {
					// The progress dialog field may be null, and the empty catch absorbs whatever
					// dismiss throws so the rest of the handler still runs.
					m_ProgressDialog.dismiss();
				} catch (Exception e) {
				}
				// The flag is cleared before the call so later loads, such as question and score
				// pages, don't call show_title again.
				if (firstTimeFlag) {
					firstTimeFlag = false;
					myWebView.loadUrl("javascript:show_title()");
				}
			}

			// A failed load swaps the page for an error message and switches back handling to a
			// plain finish.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showMsg(getResources().getString(R.string.connectError2));
				webErrFlag = true;
			}

			// Returning false keeps link navigation inside this WebView instead of handing it to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		myWebView.setLongClickable(true);
		// Consuming every long click keeps the WebView from starting text selection on the exam
		// page.
		myWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		WebSettings ws = myWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		myWebView.setWebChromeClient(new MyWebChromeClient());
		// Pages call Java as window.demo; insertFunc injects these calls into the template
		// scripts.
		myWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);

		// Loads the start and stop cues that startTimer and stopTimer play.
		mSound = new Sound(this, 5);
		mSoundStart = mSound.add(this, R.raw.start_001);
		mSoundStop = mSound.add(this, R.raw.stop_002);

		// Asks the page for the answer to currentPos, then advances or scores. The reply comes
		// later through the bridge. On the last question the score page loads here at once, and
		// loads again when that reply arrives, because the reply handler also treats the last
		// index as the end.
		final Runnable delayN = new Runnable() {
			public void run() {
				getAnswer(currentPos);
				if (!isExamEnd(currentPos)) {
					showNextQuestion();
				} else
					showScore();
			}
		};

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				// The answer window runs from the end of the audio: with interval_sec 5 the next
				// step comes 5000 ms after playback stops.
				myHandler.postDelayed(delayN, intervalTime);
			}
		});

		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int arg1, int arg2) {
				// Only an unknown error shows a toast. Returning false makes MediaPlayer call the
				// completion listener too, so the exam still moves on after a playback error.
				if (arg1 == MediaPlayer.MEDIA_ERROR_UNKNOWN)
					Toast.makeText(getApplicationContext(), "MediaPlayer Error", Toast.LENGTH_LONG).show();
				return false;
			}
		});

		setBackGround();

		// The question file name is fixed, and showExams derives every template name from it.
		jpmFname = "type45_1.jpms";

		showExams();

		try {
			// FLAG_SECURE, applied on API 14 and up, keeps the exam window out of screenshots and
			// non-secure displays. The filter built next lists Wi-Fi peer-to-peer actions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
				mIntentFilter = new IntentFilter();
				mIntentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
				mIntentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
				mIntentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
				mIntentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
			}
		} catch (Exception e) {
			Log.d("wifiP2p", "Error");
		}
	}

	/**
	 * The flag has to be set before the script call so the reply it triggers opens the score page.
	 */
	private void getAnswer_showScore() {
		showScoreFlag = true;
		getAnswer(currentPos);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Pausing records pauseFlag for onResume to restart mp, while a report replay on mp2 is
		// stopped outright; then the home screen is shown.
		case MENU_PAUSE:
			if (mp.isPlaying()) {
				pauseFlag = true;
				mp.pause();
			}

			if (mp2.isPlaying())
				mp2.stop();
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			break;
		case MENU_EXIT:
			if (mp.isPlaying())
				mp.stop();
			if (mp2.isPlaying())
				mp2.stop();
			// From the report, exit returns to the score page. Otherwise it collects the current
			// answer, and showScoreFlag makes that reply open the score page even mid-exam. A next
			// step still pending from the answer interval is dropped, so the exam does not go on.
			if (reportMode) {
				reportMode = false;
				if (mp2.isPlaying())
					mp2.stop();
				showScore();
			} else {
				myHandler.removeCallbacksAndMessages(null);
				getAnswer_showScore();
			}
			break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		super.onCreateOptionsMenu(menu);

		// Only the exit item is added. From API 11 it shows in the action bar when there is room.
		item = menu.add(0, MENU_EXIT, 1, R.string.exit).setIcon(R.drawable.ic_exit);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	/**
	 * Paints a white bitmap the size of the screen with rows of grey text at alpha 70, rotated by
	 * -45 degrees, and sets it as the WebView background as a watermark.
	 */
	private void setBackGround() {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth(); // deprecated
		@SuppressWarnings("deprecation")
		int height = display.getHeight(); // deprecated

		Bitmap bitmapOrg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapOrg.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmapOrg);

		int scale = 50;
		// Turns 50 dp into pixels, rounding to nearest: at density 2.0 this is 50*2+0.5 = 100.5,
		// so textSize is 100.
		int textSize = (int) (scale * getResources().getDisplayMetrics().density + 0.5f);
		int color = Color.GRAY;

		Paint paint = new Paint();
		// 设置字体大小
		paint.setTextSize(textSize);
		// 设置字体颜色
		paint.setColor(color);
		// 设置字体Alpha
		paint.setAlpha(70);

		// The canvas turns about its origin, so each row's x is shifted by -height and its y by
		// width/2 plus 4*textSize so the slanted rows cross the visible area. Rows are spaced
		// textSize-1 pixels apart from -height up to height.
		canvas.rotate(-45);

		Random rand = new Random();
		// 16 space-separated tokens per block, 7 blocks joined
		String wtoken = "Exjp New JLPT";
		wtoken = wtoken + " " + wtoken;
		wtoken = wtoken + " " + wtoken;
		wtoken = wtoken + " " + wtoken;
		wtoken = wtoken + " " + wtoken;
		wtoken = wtoken + wtoken + wtoken + wtoken + wtoken + wtoken + wtoken;
		int w;
		for (w = -height; w < height; w += textSize - 1) {
			// Dropping 0 to 9 leading characters at random offsets each row so the text doesn't
			// line up in columns.
			canvas.drawText(wtoken.substring(rand.nextInt(10)), w - height, width / 2 + w + textSize * 4, paint);
		}

		BitmapDrawable drawable = new BitmapDrawable(bitmapOrg);

		// The colour has to be transparent for the drawable set next to show behind the page.
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		// 设置背景
		myWebView.setBackgroundDrawable(drawable);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Every question that isCorrect doesn't confirm counts as wrong. The percent is cut toward
	 * zero: 7 right of 9 gives 77.7, shown as 77. With an empty list, 0/0 gives NaN and the cast
	 * yields 0.
	 */
	private void showScore() {
		int right = 0, wrong = 0;

		for (int i = 0; i < sqList.size(); i++) {
			if (sqList.get(i).isCorrect())
				right++;
			else
				wrong++;
		}

		String s0 = scoreTemplate.replace("%exam_title%", exam_title).replace("%question%", "");
		String s1 = s0.replaceAll("%answer_part%", "");

		String s2 = s1.replace("%ScoreBoard_Total%", String.valueOf(sqList.size()));
		String s3 = s2.replace("%ScoreBoard_Right%", String.valueOf(right));
		String s4 = s3.replace("%ScoreBoard_Wrong%", String.valueOf(wrong));
		String s5 = s4.replace("%ScoreBoard_Percent%", String.valueOf((int) (right * 100.0f / sqList.size())));
		// The score page's start, retry and close script hooks are wired to the bridge before
		// loading.
		s5 = insertFunc(s5);
		myWebView.loadDataWithBaseURL("file:///android_asset/", s5, null, "UTF-8", null);

		try {
			Thread.sleep(1500);
		} catch (Exception e) {
		}
	}

	/**
	 * The reply arrives asynchronously as a bridge code (101 to 106 or 404) and is stored at the
	 * index set here.
	 */
	private void getAnswer(int qIdx) {
		questionIdx = qIdx;
		myWebView.loadUrl("javascript:get_answer()");
	}

	/**
	 * Chinese locales use untagged assets; others use the eng_ prefix for the question file and
	 * the exam and score templates, but not for the report template. For example, type45_1.jpms
	 * gives type45_1.tpl and type45_1.tpls, or eng_type45_1.tpl and eng_type45_1.tpls, plus
	 * report_type45_1.tpl.
	 */
	private void showExams() {
		String tag;
		if (Locale.getDefault().getLanguage().startsWith("zh"))
			tag = "";
		else
			tag = ENG_TAG;

		readJpmsFromAssets(jpmFname, tag);
		// The first argument is a regular expression, so its dot matches any character; for this
		// name the result is type45_1.tpl.
		String tfName = jpmFname.replaceAll(".jpms", ".tpl");
		readExam_Template_Assets(tag + tfName);
		readReport_Template_Assets("report_" + tfName);

		// The intro page shows the title and help text with empty question and answer areas.
		String s1 = examTemplate.replace("%exam_title%", exam_title + "<br>" + exam_help);
		String s2 = s1.replace("%question%", "");
		String s3 = s2.replaceAll("%answer_part%", "");

		s3 = insertFunc(s3);
		myWebView.loadDataWithBaseURL("file:///android_asset/", s3, null, "UTF-8", null);
		firstTimeFlag = true;
	}

	/**
	 * Pause after each question's audio, in ms; readJpmsFromAssets replaces the default with
	 * interval_sec.
	 */
	private int intervalTime = 5000; // 5 seconds

	/**
	 * Expects a root holding exam_title, interval_sec and one or more questions elements, each
	 * with a question containing text, right, exam_sound and answer elements. Only parser and IO
	 * errors are caught; a missing element or a non-numeric number throws out of this method.
	 */
	public void readJpmsFromAssets(String jpmFname, String tag) {
		try {
			InputStream is = getAssets().open(tag + jpmFname);

			DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			Document doc;

			doc = dombuilder.parse(is);
			Element root = doc.getDocumentElement();

			exam_title = root.getElementsByTagName("exam_title").item(0).getTextContent();
			int ist = Integer.valueOf(root.getElementsByTagName("interval_sec").item(0).getTextContent());
			// For example, interval_sec 5 becomes 5000 ms.
			intervalTime = ist * 1000; // 轉成毫秒
			NodeList items = root.getElementsByTagName("questions");
			// Clearing first keeps a second read from appending duplicate questions.
			sqList.clear();
			for (int i = 0; i < items.getLength(); i++) {
				Element question = (Element) items.item(i);
				NodeList twoItems = question.getElementsByTagName("question");
				Element elem = (Element) twoItems.item(0);
				NodeList subElem = elem.getElementsByTagName("text");
				NodeList subRight = elem.getElementsByTagName("right");
				NodeList soundFile = elem.getElementsByTagName("exam_sound");
				// right is a 1-based choice number, compared with j+1 on the report page and with
				// the stored userAns.
				int ans = Integer.valueOf(subRight.item(0).getTextContent());
				String sf = soundFile.item(0).getTextContent();
				SQuestion sq = new SQuestion(sf, subElem.item(0).getTextContent(), ans);
				NodeList answer = elem.getElementsByTagName("answer");
				for (int k = 0; k < answer.getLength(); k++) {
					// Answers are added in document order, and that order gives the choice numbers
					// 1, 2 and so on.
					sq.setanswer(answer.item(k).getTextContent());
				}
				sqList.add(sq);
			}

			// The help text follows the asset language and embeds the question count and the
			// interval in seconds.
			if (tag.endsWith(ENG_TAG))
				exam_help =
						"<font size=3 color='#404040'>" +
								"<p align='left'>⊙Test Description:</p>" +
								"<p align='left'>1.<font size=4>There are </font><font size=4 color='#ff0000'>" + sqList.size() + " </font><font size=4>questions in th test.</font></p>" +
								"<p align='left'>2.Before take the test, it is recommended to turn speakers volumn to maximum then adjust it according to your need.</p>" +
								"<p align='left'>3.During the test, the program will read aloud each question. After reading each question, it will pause <font color='#0000ff'>" + ist + "</font> seconds let you to choose the answer.</p>" +
								"<p align='left'>4.When paused time is up, whether or not the answer is taken, the program will continue just like real test. You can not go back to previous questions,  so you should focus on listening.</p>" +
								"<p align='left'>5.Use your fingers to touch the answer.</p>" +
								"<p align='left'>6.After test is over, the program will automatically do scoring, and it will be presented in percentage%</p>" +
								"<p align='left'>7.To temporarily leave the program, you can press the hardware button Back, the program will ask if exit test or temporarily leave, please click on the latter to temporarily leave.</p>" +
								"<p align='left'>8.After have temporarily left the program, how to continue to recover the exam? Please re-open the program icon, the program will automatically restore the last temporarily leave state.</p>" +
								"<p align='left'>9.Network requirement：This online test needs internet connection to login. The network bandwidth should be at least 64K. 3G or WI-FI connection is OK to use. Please notice that 3G/WI-FI both are wireless transmition. So their performance is depend on location and number of users. Sometime they will not able to connect to internet or have very slow speed of transmition. If 3G speed is too slow, please contact your telecom company about providing the automatic switch to WI-FI service to improve the quality of the Internet connection.</p>" +
								"</font>";
			else
				exam_help =
						"<font size=3 color='#404040'>" +
								"<p align='left'>⊙考試說明：</p>" +
								"<p align='left'>1.<font size=4>本聽力模擬考程式共有</font><font size=4 color='#ff0000'>" + sqList.size() + "題</font><font size=4>。</font></p>" +
								"<p align='left'>2.開始作答前，建議先將Android平板電腦的喇叭開到最大聲，之後再根據實際需求調整音量。</p>" +
								"<p align='left'>3.開始作答後，程式會逐一朗讀考題。每題朗讀結束後，會有大約<font color='#0000ff'>" + ist + "秒暫停時間</font>，以利作答</p>" +
								"<p align='left'>4.暫停時間結束無論有無作答，程式會繼續朗讀下題，比照實際考試，無法回溯上一題或之前考題，務請專注聆聽作答</p>" +
								"<p align='left'>5.作答方式請用請用手指觸碰螢幕顯示之選項點選作答（當手指觸摸選項時請停留一秒再移開手指）</p>" +
								"<p align='left'>6.考試結束後，程式會自動批卷計分，成績以百分比%呈現。</p>" +
								"<p align='left'>7.如需暫時離開程式，可按下硬體按鍵「回上一頁」，程式會詢問是否「中斷測試」或「暫時離開」，請點選後者即可暫時離開。</p>" +
								"<p align='left'>8.如已暫時離開程式，如何繼續恢復剛剛考試？請重新開啟本程式圖示，程式會自動恢復上次「暫時離開」之狀態。</p>" +
								"<p align='left'>9.網路需求：本聽力線上模擬考需先連上網路認證。網路頻寬需求最低 64K，使用 3G/WI-FI 連網皆可。請特別留意，3G/WI-FI 皆為無線傳輸， 無線訊號常會因所在地點同時使用人數多寡及地形地物之影響，有時會嚴重影響上網速度，或完全無法正常上網。如 3G 上網速度過慢，請洽詢申辦之電信公司有無提供 3G 自動轉 WI-FI 之上網方式，以改善上網品質。</p>" +
								"</font>";

			// Reached only when parsing succeeds; on an exception the stream is left open.
			is.close();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one answer block per choice from examAnswerPart: %answer_idx% becomes a fixed id,
	 * %answer% becomes "n text", and %right_answer% is blanked. The page is kept in examBuf so
	 * showExam2 can reload it.
	 */
	private void show1Question2HTML(int qIdx) {
		String s0 = examTemplate.replace("%exam_title%", exam_title);
		String s1 = s0.replace("%question%", sqList.get(qIdx).text);

		StringBuilder sb1 = new StringBuilder();
		for (int i = 0; i < sqList.get(qIdx).answers.size(); i++) {
			String answer = sqList.get(qIdx).answers.get(i);
			String an = examAnswerPart.replace("%answer_idx%", "answer_wsj");
			sb1.append(an.replace("%answer%", String.valueOf(i + 1) + " " + answer));
			// Rewrites the whole builder so the placeholder is blanked in every block appended so
			// far.
			sb1.replace(0, sb1.length(), sb1.toString().replace("%right_answer%", ""));
		}
		examBuf = s1.replace("%answer_part%", sb1.toString());
		showExam2();
	}

	/**
	 * Reloads the last built question page; in the start path doSQExam then loads the first
	 * question over it.
	 */
	private void showExam2() {
		myWebView.loadDataWithBaseURL("file:///android_asset/", examBuf, null, "UTF-8", null);
	}

	/**
	 * reset puts the player back to idle whatever its state, which setDataSource requires. The
	 * descriptor may be closed once setDataSource returns, and prepare blocks until the sound is
	 * ready. On failure only a toast shows, and with nothing started no completion callback
	 * schedules the next step.
	 */
	private void playQuestionSound_Assets(String soundFN) {
		try {
			AssetFileDescriptor afd = getAssets().openFd(soundFN);

			mp.reset();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare(); // might take long! (for buffering, etc)
			mp.start();
		} catch (IllegalStateException e) {
			Toast.makeText(getApplicationContext(), "Error when play sound...", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same sequence as playQuestionSound_Assets, but on mp2, which has no completion listener, so
	 * replays never advance the exam.
	 */
	private void playQuestionSound_Assets_mp2(String soundFN) {
		try {
			AssetFileDescriptor afd = getAssets().openFd(soundFN);

			mp2.reset();
			mp2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp2.prepare(); // might take long! (for buffering, etc)
			mp2.start();
		} catch (IllegalStateException e) {
			Toast.makeText(getApplicationContext(), "Error when play sound...", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Index of the question being played; doSQExam sets it to -1 so the first increment lands on
	 * 0. It is static, so it is shared by every instance of this activity.
	 */
	private static int currentPos;

	private String getSoundFile(int qIdx) {
		return sqList.get(qIdx).soundFname;
	}

	private String getSoundFile2(int qIdx) {
		return sqList.get(qIdx).soundFname;
	}

	/**
	 * The index moves first, then the page loads, then the audio starts, so the question shows
	 * while it is read.
	 */
	private void showNextQuestion() {
		currentPos++;
		String soundFN = getSoundFile(currentPos);
		show1Question2HTML(currentPos);
		playQuestionSound_Assets(soundFN);
	}

	private void showAnswers() {
		// Set before building the page so back and exit from the report return to the score page.
		reportMode = true;
		show1Answer2HTML();
	}

	/**
	 * Works as a toggle: with question 2 playing, tapping 2 stops it and resets the index to -1,
	 * while tapping 4 stops 2 and plays 4. After a replay ends on its own, isPlaying is false, so
	 * the same tap plays it again.
	 */
	private void playAnswer(int idx) {
		if (mp2.isPlaying()) {
			mp2.stop();
			if (idx == current_Play_Index) {
				current_Play_Index = -1;
				return;
			}
		}

		String soundFN = getSoundFile2(idx);
		current_Play_Index = idx;
		playQuestionSound_Assets_mp2(soundFN);
	}

	/**
	 * Lists every question with a speaker icon that calls play_btn(i), and marks each choice. For
	 * a correct question only the right choice is marked. Otherwise the right choice and the
	 * user's choice are marked, and a negative userAns, such as -2 from code 404, adds the
	 * no-answer note to every other choice.
	 */
	private void show1Answer2HTML() {
		String header = "<div id='wrapper'>" +
				"<div id='exam_title'>" + exam_title + "</div>";
		String questions = "";
		for (int i = 0; i < sqList.size(); i++) {
			String q = "<div class='question' >" +
					"<div class='text' ><img src='sound.png'  onClick='javascript:play_btn(" + String.valueOf(i) + ");'/>" + sqList.get(i).text + "</div>";

			for (int j = 0; j < sqList.get(i).answers.size(); j++) {
				String answer = "&nbsp&nbsp&nbsp";
				String aText = String.valueOf(j + 1) + ".&nbsp" + sqList.get(i).answers.get(j);
				if (sqList.get(i).isCorrect()) {
					if (j + 1 == sqList.get(i).rightAns)
						answer += ("<font color='green'>" + "O&nbsp" + getResources().getString(R.string.correct_ans) + "</font>");
				} else {
					if (j + 1 == sqList.get(i).rightAns)
						answer += ("<font color='green'>" + "O&nbsp" + getResources().getString(R.string.right_ans) + "</font>");
					if (j + 1 == sqList.get(i).userAns)
						answer += ("<font color='red'>" + "X&nbsp" + getResources().getString(R.string.wrong_ans) + "</font>");
					if (sqList.get(i).userAns < 0 && j + 1 != sqList.get(i).rightAns)
						answer += ("<font color='red'>" + "&nbsp" + getResources().getString(R.string.noanswer) + "</font>");
				}
				String a = "<div class='answer'><p><span>" + aText + answer + "</span></p></div>";
				q += a;
			}
			questions += (q + "</div><br>");
		}

		String body = header + "<div class='QuestionsArea' id='QuestionsArea'>" + questions + "</div>" + "</div>";

		// The report template supplies the page around the generated body at %reportbody%.
		String s0 = reportBuf.replace("%reportbody%", body);

		myWebView.loadDataWithBaseURL("file:///android_asset/", s0, null, "UTF-8", null);
	}

	private String reportBuf = null;

	/**
	 * Splitting on the marker must yield at least three pieces: before, answer block and after.
	 * "A%answer_part%B%answer_part%C" gives examAnswerPart B and template "A%answer_part%C". Fewer
	 * pieces throw ArrayIndexOutOfBoundsException, which the catch does not cover.
	 */
	private void readExam_Template(String examTmpFile) {
		try {

			File iFile = new File(examTmpFile);
			FileInputStream fis = new FileInputStream(iFile);
			InputStreamReader isr = new InputStreamReader(fis);
			char[] input = new char[fis.available()];
			isr.read(input);
			isr.close();
			fis.close();
			String set = new String(input);

			// The buffer is sized by byte count, so multi-byte text leaves trailing '\0' chars.
			// trim removes those, since it strips every char up to a space.
			String[] tmpSet = set.trim().split("%answer_part%");
			examAnswerPart = tmpSet[1];
			examTemplate = tmpSet[0] + "%answer_part%" + tmpSet[2];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * %sss% gets a scale from the screen size class: 1.0 for normal, 0.6 for small and 1.8
	 * otherwise. If reading fails, the report page shows an error string instead.
	 */
	private void readReport_Template_Assets(String tmpFname) {
		try {
			InputStream is = getAssets().open(tmpFname);
			InputStreamReader isr = new InputStreamReader(is);
			char[] input = new char[is.available()];
			isr.read(input);
			isr.close();
			is.close();
			String t = new String(input).trim();

			int sl = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			if (sl == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				reportBuf = t.replace("%sss%", "1.0");
			} else if (sl == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				reportBuf = t.replace("%sss%", "0.6");
			} else {
				reportBuf = t.replace("%sss%", "1.8");
			}
		} catch (IOException e) {
			e.printStackTrace();
			reportBuf = "ERROR when read Report template!!";
		}
	}

	/**
	 * Splits the exam template like readExam_Template, then reads the score template from the same
	 * name plus "s", and scales both by screen class: 1.0 normal, 0.6 small, 1.4 otherwise.
	 */
	private void readExam_Template_Assets(String examTmpFile) {
		try {
			InputStream is = getAssets().open(examTmpFile);
			InputStreamReader isr = new InputStreamReader(is);
			char[] input = new char[is.available()];
			isr.read(input);
			isr.close();
			is.close();
			String set = new String(input);

			String[] tmpSet = set.trim().split("%answer_part%");
			examAnswerPart = tmpSet[1];
			examTemplate = tmpSet[0] + "%answer_part%" + tmpSet[2];

			is = getAssets().open(examTmpFile + "s");
			isr = new InputStreamReader(is);
			input = new char[is.available()];
			isr.read(input);
			isr.close();
			is.close();
			scoreTemplate = new String(input).trim();

			int sl = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			if (sl == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				examTemplate = examTemplate.replace("%sss%", "1.0");
				scoreTemplate = scoreTemplate.replace("%sss%", "1.0");
			} else if (sl == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				examTemplate = examTemplate.replace("%sss%", "0.6");
				scoreTemplate = scoreTemplate.replace("%sss%", "0.6");
			} else {
				examTemplate = examTemplate.replace("%sss%", "1.4");
				scoreTemplate = scoreTemplate.replace("%sss%", "1.4");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only at the last index. With an empty list, size-1 is -1, which matches the -1 that
	 * doSQExam leaves in currentPos.
	 */
	private boolean isExamEnd(int n) {
		if (n == sqList.size() - 1)
			return true;
		else
			return false;
	}

	/**
	 * Starting at -1 makes showNextQuestion's increment begin at index 0.
	 */
	private void doSQExam() {
		currentPos = -1;
		showNextQuestion();
	}

	Sound mSound;
	int mSoundStart;
	int mSoundStop;

	/**
	 * Prepends calls by matching the literal text "name(){", so a template that writes the
	 * function differently gets no hook. Close and retry confirm with the exitMsg2 text before
	 * sending codes 1 and 2, while start sends 2 directly. The confirm goes through onJsConfirm.
	 */
	private String insertFunc(String html) {
		String ret = html.replace("exam_close(){", "exam_close(){ if(confirm('" + getString(R.string.exitMsg2) + " ')) {window.demo.clickOnAndroid(1);} ");
		ret = ret.replace("exam_start(){", "exam_start(){ window.demo.clickOnAndroid(2); ");
		ret = ret.replace("exam_retry(){", "exam_retry(){ if(confirm('" + getString(R.string.exitMsg2) + " ')) {window.demo.clickOnAndroid(2);} ");
		return ret;
	}

	public void endingAlert(int resId) {
		// showMsg renders HTML, so line breaks become <br>.
		String s1 = getString(R.string.noacc4).replace("\n", "<br>");
		showMsg(s1);
		// The dialog cannot be cancelled, so the activity ends only through the OK button.
		new AlertDialog.Builder(myApp)
				.setTitle(R.string.app_name)
				.setMessage(resId)
				.setIcon(R.drawable.wusjp)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
				.setCancelable(false)
				.create()
				.show();
	}

	@Override
	protected void onDestroy() {
		// Players are released and nulled here, so no callback may use mp or mp2 after this: the
		// pending exam step, timer tick and bridge tasks are dropped first.
		myHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		if (mp != null) {
			if (mp.isPlaying())
				mp.pause();
			mp.release();
			mp = null;
		}

		if (mp2 != null) {
			if (mp2.isPlaying())
				mp2.pause();
			mp2.release();
			mp2 = null;
		}

		super.onDestroy();
		zoomScale = myWebView.getScale();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts question audio only if leaving the app had paused it.
		if (pauseFlag) {
			pauseFlag = false;
			mp.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * runningFlag is 0 when stopped, 1 when running and 2 when paused. pauseTime sums paused ms,
	 * and pTime and rTime mark the latest pause and resume.
	 */
	private int runningFlag = 0;
	private long startTime = 0;
	private long spentTime = 0;
	private long pauseTime = 0;
	private long pTime = 0;
	private long rTime = 0;

	/**
	 * Converts minutes to ms. Removing any queued tick first keeps a restart from running two tick
	 * chains. The first tick comes one second later.
	 */
	private void startTimer(int minute_limited) {
		timeTextView.setVisibility(View.VISIBLE);
		runningFlag = 1;
		timeLimit = 60000 * minute_limited;
		startTime = System.currentTimeMillis();
		pauseTime = 0;

		mHandler.removeCallbacks(updateTimer);

		mHandler.postDelayed(updateTimer, 1000);

		mSound.play(mSoundStart);
	}

	private void stopTimer() {
		mSound.play(mSoundStop);
		runningFlag = 0;
		mHandler.removeCallbacks(updateTimer);
	}

	/**
	 * Ticks keep being posted while paused, but they skip the display update.
	 */
	private void pauseTimer() {
		pTime = System.currentTimeMillis();
		runningFlag = 2;
	}

	private void resumeTimer() {
		rTime = System.currentTimeMillis();
		// Takes the paused span out of elapsed time: paused at 10000 and resumed at 13000 adds
		// 3000 ms.
		pauseTime += (rTime - pTime);
		runningFlag = 1;
	}

	private void hideTimer() {
		timeTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * When time runs out the stop cue plays and the page's oktimer script runs.
	 */
	private void callJSoktimer() {
		stopTimer();
		myWebView.loadUrl("javascript:oktimer()");
	}

	private Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			if (runningFlag == 2) {
				mHandler.postDelayed(this, 1 * 1000);
				return;
			} else {
				// Remaining ms is split into h:m.s: with a 10-minute limit and 125000 ms spent,
				// 475000 ms left becomes 475 s, so 55 s, 7 min and 0 h, shown as "00:07.55".
				spentTime = System.currentTimeMillis() - startTime - pauseTime;
				long minus = timeLimit - spentTime;
				// At zero or below no new tick is posted, so the countdown ends here.
				if (minus <= 0)
					callJSoktimer();
				else {
					minus = minus / 1000;
					long sec = minus % 60;
					minus = minus / 60;
					long min = minus % 60; // 分钟 除以60得到总分钟数 then 取余数
					minus = minus / 60;
					long hour = minus;

					String strh = String.format("%1$,02d", hour);
					String strm = String.format("%1$,02d", min);
					String strs = String.format("%1$,02d", sec);

					timeTextView.setText(strh + ":" + strm + "." + strs);
					mHandler.postDelayed(this, 1 * 1000);
				}
			}
		}
	};

	/**
	 * Replaces script alert and confirm with themed dialogs. Returning true tells the WebView the
	 * result is handled here, so each path must confirm or cancel the JsResult for the page script
	 * to continue. If a dialog can't be built, the result is confirmed, which a confirm treats as
	 * Yes.
	 */
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(myApp,
								R.style.wusjpDialogTheme))
						.setTitle("範例日文")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setIcon(R.drawable.wusjp)
						.setCancelable(false) // 不允许用户取消
						.show(); // 必须要show

				MainActivity.changeFontSize(alertDialog);
			} catch (Exception e) {
				result.confirm();
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(myApp, R.style.wusjpDialogTheme))
						.setTitle("範例日文")
						.setMessage(message)
						.setNegativeButton("No", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setIcon(R.drawable.wusjp)
						.setCancelable(false) // 不允许用户取消
						.show(); // 必须要show

				MainActivity.changeFontSize(alertDialog);

			} catch (Exception e) {
				result.confirm();
			}
			return true;
		}
	}

	final class DemoJavaScriptInterface {
		@JavascriptInterface
		public void clickOnAndroid(final int code) {
			// Bridge codes: 1000 and above play answer audio for index code-1000, so 1003 plays
			// index 3. 1 exits, 2 reloads the exam page and starts, 3 starts, and 7 shows the
			// report. 101–106 record choices 1–6, and 404 records -2 for no answer.
			// Bridge methods run off the main thread, so all work is posted to mHandler to reach
			// the UI and the players.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (code >= 1000) {
						playAnswer(code - 1000);
						return;
					}
					switch (code) {
					case 1: {
						if (mp.isPlaying())
							mp.stop();
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						break;
					}
					case 2:
						showExam2();
						doSQExam();
						break;
					case 3:
						doSQExam();
						break;

					case 101:
					case 102:
					case 103:
					case 104:
					case 105:
					case 106:
						// 101 to 106 become choices 1 to 6, matching the 1-based right answer.
						sqList.get(questionIdx).userAns = code - 100;
						// Clearing the flag makes only one reply open the score page.
						if (isExamEnd(questionIdx) || showScoreFlag) {
							showScoreFlag = false;
							showScore();
						}
						break;
					case 404:
						sqList.get(questionIdx).userAns = -2;
						if (isExamEnd(questionIdx) || showScoreFlag) {
							showScoreFlag = false;
							showScore();
						}
						break;
					case 7:
						showAnswers();
						break;
					}
				}
			});
		}

		@JavascriptInterface
		public void starttimer(final int t) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					startTimer(t);
				}
			});
		}

		@JavascriptInterface
		public void pausetimer() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					pauseTimer();
				}
			});
		}

		@JavascriptInterface
		public void resumetimer() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					resumeTimer();
				}
			});
		}

		@JavascriptInterface
		public void stoptimer() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopTimer();
				}
			});
		}

		@JavascriptInterface
		public void hidetimer() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					hideTimer();
				}
			});
		}
	}
}
