/*
 * Collects a free-text bug report and hands it to BugNotificationBehaviour for sending. onCreate
 * only calls bootstrap(), and the overrides supply the behaviour, the report object, the layout
 * with focused text field and raised keyboard, the accept button and the title. Tapping accept
 * copies the text into the report map under "Testo" and rejects empty text. It then adds the user
 * id and the Android release, passes the report to the behaviour, and calls send() and
 * startBehaviourForResult(0). When the behaviour reports MAIL_SUCCESSFULL_SENT, the screen closes
 * and a toast confirms the send.
 */
package com.rentetia.app.activities.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentetia.app.R;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.settings.behaviours.BugNotificationBehaviour;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.Bugreport;
import com.rentetia.app.utils.GUIUtils;

public class BugNotificationActivity extends GlanceActionBarFragmentActivity
		implements View.OnClickListener {

	private static final String sTag = "BugNotificationActivity";
	private BugNotificationBehaviour mBehaviours;
	private Bugreport mReport;
	private EditText mNotificationText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bootstrap();
	}

	@Override
	public void init() {
		mBehaviours = new BugNotificationBehaviour(this);
		mReport = new Bugreport();
	}

	@Override
	public void attachHandlers() {
		driver().getActionButton(R.drawable.custom_accept_icon).setVisibility(
				View.VISIBLE);
		driver().getActionButton().setOnClickListener(this);
	}

	@Override
	public void guiDefinition() {
		setContentView(R.layout.activity_bug_notification);
		mNotificationText = (EditText) findViewById(R.id.notificationText);

		// cursor on edittext
		mNotificationText.requestFocus();
		// keyboard popup
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void mapObjectsOnGui() {

		driver().getTitleTextView().setText(
				getString(R.string.BUG_REPORT_LABEL_TITLE));
	}

	@Override
	public Object mapGuiOnObject() {
		// The text is kept in mReport's map, and null is returned because callers use mReport
		// directly rather than the return value.
		mReport.getReportMap()
				.put("Testo", mNotificationText.getText().toString());
		return null;
	}

	@Override
	public String TAG() {
		return sTag;
	}

	@Override
	public void onClick(View v) {
		// Mapping runs before validation, so the map holds the text even when validation then
		// fails.
		mapGuiOnObject();
		if (validate()) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					mNotificationText.getApplicationWindowToken(), 0);

			// These entries are added only after validation passes, and put overwrites them if the
			// button is tapped again.
			mReport.getReportMap().put("UserID", Me.getInstance().current().userId);
			mReport.getReportMap().put("Android Version", Build.VERSION.RELEASE);

			// The behaviour must hold the finished report before send() is called.
			mBehaviours.setmReport(mReport);
			behaviour().send();
			behaviour().startBehaviourForResult(0);
		}
	}

	@SuppressWarnings("SimplifiableIfStatement")
	private boolean validate() {

		// Only an empty string fails; text made of spaces alone passes, for example "  " has
		// length 2.
		boolean mValid = true;

		if (mNotificationText.getText().toString().isEmpty()) {
			mValid = false;
		}

		return mValid;
	}

	@Override
	public void onBehaviourResult(int requestCode, int resultCode, Intent data) {
		super.onBehaviourResult(requestCode, resultCode, data);
		// Any other result code is ignored and the screen stays open with its text.
		if (resultCode == BugNotificationBehaviour.MAIL_SUCCESSFULL_SENT) {
			try {
				// onBackPressed below finishes with a slide animation before the log and toast
				// run; any exception in these steps is logged with its cause only.
				onBackPressed();
				Log.i(sTag, "mail sent");
				GUIUtils.showGlanceToast(
						getResources().getString(
								R.string.BUG_REPORT_ALERT_SEND_TEXT), this);
			} catch (Exception e) {
				Log.e(sTag, "Error sending mail: \n"+ e.getCause());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// overridePendingTransition is called right after finish() so that the slide animations
		// apply to this exit.
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public BugNotificationBehaviour behaviour() {
		return mBehaviours;
	}

}
