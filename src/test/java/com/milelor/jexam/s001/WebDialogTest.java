/*
 * Covers the licence check in WebDialog from the launcher's side. Each test starts WebDialog with
 * the exact intent MainActivity sent and reaches the page's "wusjp" bridge. Where the outcome
 * matters, it hands WebDialog's result back to MainActivity to see whether the exam starts or the
 * app ends.
 */
package com.milelor.jexam.s001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebDialogTest
{
	private MainActivity main;
	private Intent request;
	private WebDialog dialog;
	private WebView web;
	private WebDialog.DemoJavaScriptInterface bridge;

	@Before
	public void startFromMain()
	{
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.doRunMain();
		// Reusing MainActivity's own request keeps dialogMode set to checkDrm, and returnToMain
		// needs that request.
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		dialog = Robolectric.buildActivity(WebDialog.class, request).setup().get();
		web = findWebView();
		bridge = (WebDialog.DemoJavaScriptInterface) shadowOf(web).getJavascriptInterface("wusjp");
	}

	private WebView findWebView()
	{
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private ShadowWebView page()
	{
		return shadowOf(web);
	}

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands WebDialog's result to MainActivity, as Android does when WebDialog finishes. */
	private void returnToMain()
	{
		assertTrue(dialog.isFinishing());
		// receiveResult feeds the result code and intent into MainActivity.onActivityResult, where
		// only RESULT_OK starts myie.
		shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void licenceQueryCarriesEncodedDeviceAndPackage()
	{
		// The placeholder HTML shows first, and the licence URL loads only once the looper runs.
		assertTrue(page().getLastLoadDataWithBaseURL().data.contains("Connecting..."));
		idle(0);

		Uri uri = Uri.parse(page().getLastLoadedUrl());
		WsjCrypt km = new WsjCrypt();
		// Each query parameter is kmEncode'd. apk_qmsn holds Subs.getID, apk_qmsnver holds
		// release, maker and model joined by @, and wsj holds the package name.
		assertEquals(Subs.getID(dialog), km.kmDecode(uri.getQueryParameter("apk_qmsn")));
		assertEquals(Build.VERSION.RELEASE + "@" + Build.MANUFACTURER + "@" + Build.MODEL,
				km.kmDecode(uri.getQueryParameter("apk_qmsnver")));
		assertEquals("com.milelor.jexam.s001", km.kmDecode(uri.getQueryParameter("wsj")));
	}

	@Test
	public void gotolearningStartsTheExam()
	{
		bridge.gotolearning();
		idle(0);
		// gotolearning sets RESULT_OK, so MainActivity starts myie and stays open.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		returnToMain();
		assertEquals(myie.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void abortEndsTheApp()
	{
		bridge.abort();
		idle(0);
		// abort gives RESULT_CANCELED, and any result other than RESULT_OK makes MainActivity
		// finish.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

		returnToMain();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAndExitCommandCancel()
	{
		dialog.onBackPressed();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

		// The first WebDialog is already finishing, so a fresh one is built to try
		// clickOnAndroid(1).
		dialog = Robolectric.buildActivity(WebDialog.class, request).setup().get();
		bridge = (WebDialog.DemoJavaScriptInterface) shadowOf(findWebView()).getJavascriptInterface("wusjp");
		bridge.clickOnAndroid(1);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}

	@Test
	public void landscapeOnlyOnceOnTheUiThread() throws Exception
	{
		int before = dialog.getRequestedOrientation();
		// Called off the UI thread, the bridge only posts the change, so the orientation holds
		// until the looper idles.
		Thread bridgeThread = new Thread(() -> bridge.clickOnAndroid(2));
		bridgeThread.start();
		bridgeThread.join();
		assertEquals(before, dialog.getRequestedOrientation());
		idle(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dialog.getRequestedOrientation());

		// After portrait has been set, a second request leaves it unchanged, so landscape is
		// applied only once.
		dialog.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		bridge.clickOnAndroid(2);
		idle(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dialog.getRequestedOrientation());
	}

	@Test
	public void slowOrFailedPageShowsConnectError()
	{
		String error = dialog.getString(R.string.connectError);
		WebViewClient client = page().getWebViewClient();
		idle(0);
		String url = page().getLastLoadedUrl();

		// A page that finishes cancels the timeout, so no error shows 15000 ms later.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		idle(15000);
		assertFalse(page().getLastLoadDataWithBaseURL().data.contains(error));

		client.onPageStarted(web, url, null);
		// A page that only starts shows connectError at exactly 15000 ms, not at 14999.
		idle(14999);
		assertFalse(page().getLastLoadDataWithBaseURL().data.contains(error));
		idle(1);
		assertTrue(page().getLastLoadDataWithBaseURL().data.contains(error));

		dialog = Robolectric.buildActivity(WebDialog.class, request).setup().get();
		web = findWebView();
		// A load error shows connectError at once.
		page().getWebViewClient().onReceivedError(web, -2, "failed", url);
		assertTrue(page().getLastLoadDataWithBaseURL().data.contains(error));
	}

	@Test
	public void pageAlertAndConfirmShowNativeDialogs()
	{
		JsResult alert = new JsResult(r -> {});
		// Alerts show as native dialogs: the positive button confirms the JsResult, and a
		// confirm's negative button cancels it.
		page().getWebChromeClient().onJsAlert(web, null, "Licence ok", alert);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Licence ok", shadowOf(shown).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(alert.getResult());

		JsResult confirm = new JsResult(r -> {});
		page().getWebChromeClient().onJsConfirm(web, null, "Go on?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(confirm.getResult());
	}
}
