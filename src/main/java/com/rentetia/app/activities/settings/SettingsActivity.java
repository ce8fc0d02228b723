/*
 * Settings screen whose rows open other screens, open the app's store listing or log the user out.
 * onCreate sets the layout, calls the inherited bootstrap and then adjusts the action bar.
 * guiDefinition stores four row views in fields and makes them clickable. attachHandlers registers
 * this activity as the click listener on those rows and on two more. Every tap then goes through
 * onClick, which switches on the view id. Logout tears down notifications, cached data, pending
 * requests and tokens before it starts the authentication screen in a fresh task.
 */
package com.rentetia.app.activities.settings;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.models.Post;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.settings.CgSettings;

public class SettingsActivity extends GlanceActionBarFragmentActivity implements View.OnClickListener {

    private static final String sTAG = "SettingsActivity";

    private RelativeLayout mLogoutLayout;
    private RelativeLayout mProfileLayout;
    private RelativeLayout mPrivacyPolicyLayout;
    private RelativeLayout mEvaluateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass must run first so that the activity is fully created before the layout
        // and views are touched.
        super.onCreate(savedInstanceState);

        // Set template
        setContentView(R.layout.fragment_settings);

        // Gui definition
        bootstrap();

        // Ui settings (actionbar)
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is set on the driver's own text view. Its action button and logo are hidden
        // because this screen uses neither.
        driver().getTitleTextView().setText(R.string.SETTINGS_LABEL_TITLE);
        driver().getActionButton().setVisibility(View.GONE);
        driver().getLogoImageView().setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android not to show an options menu for this screen.
        return false;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // One listener serves all six rows, so the row is identified only by its view id. A view
        // with any other id falls to the default branch and does nothing.
        switch (v.getId()) {
            case R.id.profileLayout:

                intent = new Intent(this, ProfileSettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.privacyLayout:

                intent = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(intent);

                break;

            case R.id.blockedUsersLayout:

                startActivity(new Intent(this, BlockedUsersListActivity.class));
                break;

            case R.id.bugReportLayout:

                startActivity(new Intent(this, BugNotificationActivity.class));
                break;

            case R.id.evaluateLayout:

                // Open the store page, falling back to the web page if no store app is installed
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    // The web fallback uses the same package name, so both branches open the same
                    // listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                break;

            case R.id.logoutLayout:

                Intent intentLogout = new Intent(SettingsActivity.this, AuthenticationActivity.class);
                // NOTIFICATION_SERVICE is a static Context constant, reached here through the
                // instance.
                NotificationManager notificationManager = (NotificationManager) getSystemService(SettingsActivity.this.NOTIFICATION_SERVICE);
                // Removes every notification this app has posted, so none stays visible after
                // logout.
                notificationManager.cancelAll();
                ApplicationContext.mainPagerActivity = null;
                // The Post collection is cleared, unloaded and reset here, before the whole pool
                // is unloaded and reset further down.
                ApplicationContext.cgpool().find(Post.class).clear();
                ApplicationContext.cgpool().unload(Post.class);
                ApplicationContext.cgpool().reset(Post.class);

                ApplicationContext.callFacebookLogout(this);

                // The flag is set and the settings are written out before the stored application
                // data is cleared below.
                CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest = true;
                CgSettings.getInstance().persist();
                // Cancello tutte le possibili richieste in corso
                ApplicationContext.api().cancelAllRequests();
                ApplicationContext.cgpool().unload(null);
                // Pending requests are cancelled on the line above before the token information is
                // closed and cleared.
                ApplicationContext.api().closeAndClearTokenInformation();
                ApplicationContext.clearData();
                ApplicationContext.cgpool().reset(null);
                // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
                // Back cannot return to logged-in screens.
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentLogout);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly instead of running the inherited back handling.
        finish();
    }

    @Override
    public String TAG() {
        return sTAG;
    }

    @Override
    public void guiDefinition() {
        // Only four rows are kept as fields. The blocked-users and bug-report rows are looked up
        // again in attachHandlers.
        mLogoutLayout = (RelativeLayout) findViewById(R.id.logoutLayout);
        mPrivacyPolicyLayout = (RelativeLayout) findViewById(R.id.privacyLayout);
        mEvaluateLayout = (RelativeLayout) findViewById(R.id.evaluateLayout);
        mProfileLayout = (RelativeLayout) findViewById(R.id.profileLayout);

        mProfileLayout.setClickable(Boolean.TRUE);
        mLogoutLayout.setClickable(Boolean.TRUE);
        mPrivacyPolicyLayout.setClickable(Boolean.TRUE);
        mEvaluateLayout.setClickable(Boolean.TRUE);
    }

    @Override
    public void attachHandlers() {
        // Relies on guiDefinition having filled these fields; if it has not, they are null and
        // this line throws.
        mLogoutLayout.setOnClickListener(this);
        mPrivacyPolicyLayout.setOnClickListener(this);
        mEvaluateLayout.setOnClickListener(this);
        mProfileLayout.setOnClickListener(this);
        findViewById(R.id.blockedUsersLayout).setOnClickListener(this);
        findViewById(R.id.bugReportLayout).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates; this screen handles no results itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object mapGuiOnObject() {
        // No model is read back from this screen, so null is returned.
        return null;
    }

    @Override
    public void init() {

    }
}
