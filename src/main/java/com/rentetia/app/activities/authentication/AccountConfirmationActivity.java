/*
 * Screen with two buttons for the account confirmation step. OK opens AuthenticationActivity and
 * closes this screen. Resend asks the PasswordRecoveryBehaviour to send the mail again, then waits
 * for its result in onBehaviourResult. Either result code shows a toast and runs onBackPressed.
 * That ends the session, clears the app's data and brings SignInActivity forward.
 */
package com.rentetia.app.activities.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.behaviours.PasswordRecoveryBehaviour;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.settings.CgSettings;
import com.facebook.login.LoginManager;

public class AccountConfirmationActivity extends GlanceFragmentActivity {

    private static final String sTag="AccountConfirmationActivity";

    
    private Button mResendMailButton;
    private Button mOkClickedButton;
    private PasswordRecoveryBehaviour mBehaviour;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_confirmation);
        bootstrap();
    }
    
    @Override
    public String TAG() {
        return sTag;
    }
    
    @Override
    public void guiDefinition() {
        
        mOkClickedButton = (Button)findViewById(R.id.okClickedBtn);
        mResendMailButton = (Button)findViewById(R.id.resendMailBtn);
    
    }
    
    
    @Override
    public void attachHandlers() {

        mOkClickedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish after startActivity removes this screen from the back stack, so Back from
                // AuthenticationActivity does not return here.
                final Intent directionIntent = new Intent(getBaseContext(), AuthenticationActivity.class);
                startActivity(directionIntent);
                finish();
            }
        });

        mResendMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mBehaviour and behaviour() are the same object, so it must already exist from
                // init when the button is clicked.
                mBehaviour.resendMail();
                behaviour().startBehaviourForResult(7);
            }
        });
        // The base class attaches its handlers after this screen's own two listeners.
        super.attachHandlers();
    
    }
    
    @Override
    public void mapObjectsOnGui() {
        // no objects to be mapped   
    }
    
    @Override
    public void init() {
        // The only place the behaviour is created; resend and behaviour() return null until this
        // runs.
        mBehaviour = new PasswordRecoveryBehaviour(this);  
    }


    @Override
    public PasswordRecoveryBehaviour behaviour() {
        return mBehaviour;
    }
    
    @Override
    public void onBehaviourResult(final int requestCode,final int resultCode, final Intent data) {
        // The base class handles the result first; the result codes below are then checked one by
        // one.
        super.onBehaviourResult(requestCode, resultCode, data);

            try{
            // 7: mail sent, 8: server error
            if (resultCode == PasswordRecoveryBehaviour.ACCOUNT_CONFIRMATION_MAIL_RESENT) {
                GUIUtils.showGlanceToast(R.string.EMAIL_CONFIRMATION_ALERT_MAIL_SENT_OK_TITLE, this);
                // Both outcomes leave through onBackPressed, so sending the mail also signs the
                // user out.
                onBackPressed();
            }
            if (resultCode == PasswordRecoveryBehaviour.ACCOUNT_CONFIRMATION_MAIL_ERROR) {
                GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, this);
                onBackPressed();
            }
            } catch(final Exception ex){
            }

    }
    
    @Override
    public void onBackPressed() {
        final Intent i = new Intent(AccountConfirmationActivity.this, SignInActivity.class);

        ApplicationContext.mainPagerActivity = null;
        callFacebookLogout(this);
        // The flag is set in memory, and persist then writes the settings so the change survives a
        // restart.
        CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest = true;
        CgSettings.getInstance().persist();
        //cleaning up
        ApplicationContext.api().cancelAllRequests();
        ApplicationContext.cgpool().unload(null);
        ApplicationContext.api().closeAndClearTokenInformation();
        ApplicationContext.clearData();
        ApplicationContext.cgpool().reset(null);


        // Brings an existing SignInActivity forward instead of stacking a new one.
        // FORWARD_RESULT: the form's sign-in reaches AuthenticationActivity, which opened this screen for a result.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(i);

        driver().stopSpinningProgress();
        // Called after startActivity and before finish, so the slide animation applies to this
        // change of screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * Static, so any screen can end the Facebook login session; the context argument is not used.
     */
    public static void callFacebookLogout(Context context) {
        LoginManager.getInstance().logOut();
    }




}
