/*
 * Drives the exam activity myie without a browser. The HTML it builds is read back from the
 * WebView shadow, and the page's JavaScript calls are made by calling the registered "demo"
 * interface directly. Time passes only when the main looper is idled. Every media source reports a
 * 100 ms length, so a question's audio ends after idle(100), and the next step falls due 5000 ms
 * later. The tests cover the intro, question flow, scoring, report audio, the countdown timer, the
 * exit paths and page dialogs.
 */
package com.milelor.jexam.s001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyieTest
{
	/** mp (the question audio) and mp2 (the report's audio), in myie's creation order. */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<myie> controller;
	private myie activity;
	private WebView web;
	private myie.DemoJavaScriptInterface demo;

	@Before
	public void start()
	{
		// MediaInfo(100, 0): every source lasts 100 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Asset file descriptors become "asset at <offset>" strings, so the report player's source
		// can be matched to q2.wav by its start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		controller = Robolectric.buildActivity(myie.class).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.ie);
		demo = (myie.DemoJavaScriptInterface) shadowOf(web).getJavascriptInterface("demo");
	}

	private String page()
	{
		// myie writes each page with loadDataWithBaseURL, so the latest HTML is read from there
		// rather than from a URL.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private void idle(long ms)
	{
		// Advances the main looper clock by ms and runs each task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private AlertDialog click(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Runs what the click posted before the dialog is handed back.
		idle(0);
		return dialog;
	}

	/** Lets the question's audio end, then the interval pass; the page is asked for its answer. */
	private void nextQuestion()
	{
		idle(100);
		idle(5000);
		assertEquals("javascript:get_answer()", shadowOf(web).getLastLoadedUrl());
	}

	private boolean played(int resId) throws Exception
	{
		// Sound keeps its SoundPool in a private field, so it is read by reflection;
		// wasResourcePlayed tells whether that raw resource was played on it.
		Field pool = Sound.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(activity.mSound)).wasResourcePlayed(resId);
	}

	@Test
	public void introShowsEnglishTitleAndHelp()
	{
		assertTrue(page().contains("Listening Test 1<br>"));
		assertTrue(page().contains("<font size=4 color='#ff0000'>3 </font>"));
		assertTrue(page().contains("<font color='#0000ff'>5</font> seconds"));
		assertTrue(page().contains(">Start</button>"));

		// No page really loads, so the finished-page callback is fired by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		assertEquals("javascript:show_title()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void introUnderChineseLocaleReadsChineseFiles()
	{
		assertTrue(page().contains("聽力測驗 1<br>"));
		assertTrue(page().contains("本聽力模擬考程式共有</font><font size=4 color='#ff0000'>3題"));
		assertTrue(page().contains(">開始</button>"));
	}

	@Test
	public void examScoreAndReport() throws Exception
	{
		assertTrue(page().contains("exam_start(){ window.demo.clickOnAndroid(2); "));
		// 2 is what the page's Start button sends.
		demo.clickOnAndroid(2);
		idle(0);
		assertTrue(page().contains("1. Where will the man go first?"));
		assertTrue(page().contains("name=\"answer_wsj\"> 1 The bank</label>"));
		assertTrue(page().contains("name=\"answer_wsj\"> 4 The library</label>"));
		assertFalse(page().contains("%"));
		assertTrue(players.get(0).isPlaying());

		// The audio ends at 100 ms, the page is unchanged 4999 ms after that, and at 5000 ms myie
		// asks the page for its answer.
		idle(100);
		idle(4999);
		assertTrue(page().contains("1. Where will the man go first?"));
		idle(1);
		assertEquals("javascript:get_answer()", shadowOf(web).getLastLoadedUrl());
		// In this run, 100 + n answers with option n. 102 picks option 2 of question 1, which the
		// report marks correct. 101 picks option 1 of question 2, which is marked wrong, and 404
		// leaves question 3 unanswered.
		demo.clickOnAndroid(102);
		idle(0);
		assertTrue(page().contains("2. What time does the meeting start?"));

		nextQuestion();
		demo.clickOnAndroid(101);
		idle(0);
		assertTrue(page().contains("name=\"answer_wsj\"> 6 Tea</label>"));

		nextQuestion();
		demo.clickOnAndroid(404);
		idle(0);
		String score = page();
		// 1 right of 3 shows as 33 %, and the unanswered question counts as wrong.
		assertTrue(score.contains("<td>Total</td><td>3</td>"));
		assertTrue(score.contains("<td>Right</td><td>1</td>"));
		assertTrue(score.contains("<td>Wrong</td><td>2</td>"));
		assertTrue(score.contains("<td>33 %</td>"));
		assertTrue(score.contains("exam_retry(){ if(confirm('End this test? ')) {window.demo.clickOnAndroid(2);} "));

		// 7 opens the answer report from the score page.
		demo.clickOnAndroid(7);
		idle(0);
		String report = page();
		assertTrue(report.contains("2.&nbspThe post office&nbsp&nbsp&nbsp<font color='green'>O&nbspCorrect</font>"));
		assertTrue(report.contains("1.&nbspAt nine&nbsp&nbsp&nbsp<font color='red'>X&nbspYour answer</font>"));
		assertTrue(report.contains("3.&nbspAt eleven&nbsp&nbsp&nbsp<font color='green'>O&nbspRight answer</font>"));
		assertTrue(report.contains("1.&nbspBread&nbsp&nbsp&nbsp<font color='red'>&nbspNo answer</font>"));
		assertTrue(report.contains("5.&nbspRice&nbsp&nbsp&nbsp<font color='green'>O&nbspRight answer</font></span>"));
		assertTrue(report.contains("<img src='sound.png'  onClick='javascript:play_btn(1);'/>"));

		MediaPlayer reportAudio = players.get(1);
		// 1001 starts mp2 on q2.wav; the same code again stops it.
		demo.clickOnAndroid(1001);
		idle(0);
		assertTrue(reportAudio.isPlaying());
		long offset = activity.getAssets().openFd("q2.wav").getStartOffset();
		assertEquals(DataSource.toDataSource("asset at " + offset), shadowOf(reportAudio).getDataSource());
		demo.clickOnAndroid(1001);
		idle(0);
		assertFalse(reportAudio.isPlaying());

		// Back from the report returns to the identical score page, and 2 starts the exam again at
		// question 1.
		activity.onBackPressed();
		assertEquals(score, page());
		demo.clickOnAndroid(2);
		idle(0);
		assertTrue(page().contains("1. Where will the man go first?"));
	}

	@Test
	public void exitItemMidExamScoresTheCurrentAnswer()
	{
		demo.clickOnAndroid(3);
		idle(0);
		// After code 3, menu item 2 leaves the question audio stopped and asks the page for its
		// answer. Answering 102 then ends the exam with that answer scored and the other two
		// questions counted wrong.
		shadowOf(activity).clickMenuItem(2);
		assertFalse(players.get(0).isPlaying());
		assertEquals("javascript:get_answer()", shadowOf(web).getLastLoadedUrl());

		demo.clickOnAndroid(102);
		idle(0);
		assertTrue(page().contains("<td>Right</td><td>1</td>"));
		assertTrue(page().contains("<td>Wrong</td><td>2</td>"));

		demo.clickOnAndroid(3);
		idle(100);
		// With the audio over and the interval pending, menu item 2 plus no answer (404) gives 0
		// right, and the next 5000 ms start no question audio.
		shadowOf(activity).clickMenuItem(2);
		demo.clickOnAndroid(404);
		idle(5000);
		assertTrue(page().contains("<td>Right</td><td>0</td>"));
		assertFalse(players.get(0).isPlaying());
	}

	@Test
	public void destroyDropsThePendingStepAndTimerTick()
	{
		TextView time = activity.findViewById(R.id.timeText);
		demo.clickOnAndroid(2);
		demo.starttimer(1);
		idle(100);
		// Destroys while both the 5000 ms step and a timer tick are pending; 6000 ms later the
		// timer text is still empty, so no tick ran after destroy.
		controller.pause().stop().destroy();
		idle(6000);
		assertEquals("", time.getText().toString());
	}

	@Test
	@Config(instrumentedPackages = "com.milelor.jexam.s001")
	public void timerCountsDownPausesAndCallsOktimer() throws Exception
	{
		TextView time = activity.findViewById(R.id.timeText);
		assertEquals(View.INVISIBLE, time.getVisibility());
		// starttimer(1) shows the sound-backed timer: 00:00.59 after one running second, 00:00.58
		// after two.
		demo.starttimer(1);
		idle(0);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertTrue(played(R.raw.start_001));

		idle(1000);
		assertEquals("00:00.59", time.getText().toString());
		demo.pausetimer();
		// 10.5 s while paused change nothing, and after resume the next tick is 1000 ms away.
		idle(10500);
		assertEquals("00:00.59", time.getText().toString());
		demo.resumetimer();
		idle(1000);
		assertEquals("00:00.58", time.getText().toString());

		// 59 s of running time is not yet the end; by 61 s myie has loaded oktimer() and played
		// stop_002.
		idle(57000);
		assertFalse(played(R.raw.stop_002));
		idle(2000);
		assertEquals("javascript:oktimer()", shadowOf(web).getLastLoadedUrl());
		assertTrue(played(R.raw.stop_002));
	}

	@Test
	public void examCloseAndBackExitLeaveTheApp()
	{
		assertTrue(page().contains("exam_close(){ if(confirm('End this test? ')) {window.demo.clickOnAndroid(1);} "));
		demo.clickOnAndroid(1);
		idle(0);
		Intent exit = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		// The flags are exactly CLEAR_TOP, and MainActivity created from this intent finishes at
		// once, so it carries EXIT set to true.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());
		assertTrue(Robolectric.buildActivity(MainActivity.class, exit).create().get().isFinishing());

		demo.clickOnAndroid(2);
		idle(0);
		activity.onBackPressed();
		// Back during the exam asks with exitMsg; OK stops the audio and sends the EXIT intent.
		assertEquals(activity.getString(R.string.exitMsg), shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage());
		assertFalse(players.get(0).isPlaying());
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("EXIT", false));
	}

	@Test
	public void leaveForNowPausesTheAudioUntilResumed()
	{
		demo.clickOnAndroid(2);
		idle(0);
		activity.onBackPressed();
		// The negative button sends a home-screen intent and pauses the audio; bringing the
		// activity back to the front resumes it.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(players.get(0).isPlaying());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		controller.pause().stop().restart().start().resume();
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void backAfterPageErrorJustCloses()
	{
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; after the error page, back finishes the activity
		// without showing the exit dialog.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "file:///android_asset/");
		assertTrue(page().contains(activity.getString(R.string.connectError2)));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pageAlertAndConfirmUseEnlargedDialogs()
	{
		JsResult alert = new JsResult(r -> {});
		shadowOf(web).getWebChromeClient().onJsAlert(web, null, "Time is up.", alert);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals("Time is up.", message.getText().toString());
		// 24 sp in pixels at the test density, as MainActivity.changeFontSize sets it, within half
		// a pixel.
		float enlarged = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, activity.getResources().getDisplayMetrics());
		assertEquals(enlarged, message.getTextSize(), 0.5f);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert.getResult());

		JsResult confirm = new JsResult(r -> {});
		shadowOf(web).getWebChromeClient().onJsConfirm(web, null, "End this test?", confirm);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(confirm.getResult());
	}

	@Test
	public void endingAlertShowsItsMessageAndOkCloses()
	{
		// endingAlert writes its own page and shows the string as a dialog; OK finishes the
		// activity.
		activity.endingAlert(R.string.connectError2);
		assertTrue(page().contains("This test can no longer be used.<br>Press OK to close it."));
		AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.connectError2), shadowOf(dialog).getMessage());
		assertTrue(activity.isFinishing());
	}
}
