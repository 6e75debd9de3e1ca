package com.milelor.jexam.s001;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Launcher: the two-finger touch check (layout main), then the licence check in WebDialog, then
 * the exam in myie.
 */
public class MainActivity extends Activity
{
	private static final int CHECK_DRM = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// myie leaves the app by sending EXIT with FLAG_ACTIVITY_CLEAR_TOP.
		if (getIntent().getBooleanExtra("EXIT", false))
		{
			finish();
			return;
		}
		setContentView(R.layout.main);
	}

	/**
	 * Called by MyView once both targets are touched: starts the licence check.
	 */
	public void doRunMain()
	{
		Intent intent = new Intent(this, WebDialog.class);
		intent.putExtra("dialogMode", "checkDrm");
		startActivityForResult(intent, CHECK_DRM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the licence check goes on to the exam.
		if (resultCode == RESULT_OK)
		{
			startActivity(new Intent(this, myie.class));
		}
		else
		{
			finish();
		}
	}

	/**
	 * Enlarges the message text of a dialog that is already shown.
	 */
	public static void changeFontSize(AlertDialog dialog)
	{
		TextView message = dialog.findViewById(android.R.id.message);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
	}
}
