/*
 * Lets the user enter and repeat a new password, then asks a PasswordRecoveryBehaviour to apply
 * it. The base class hooks bind the two fields and the button, attach the click handler and create
 * the behaviour. A click runs three checks in a fixed order: both fields filled, at least 8
 * characters, and both entries equal. Only then does it start the spinner, hand the password over
 * and start the behaviour with request code 5. onBehaviourResult stops the spinner, then either
 * opens AuthenticationActivity on success or shows an error toast and closes the screen.
 */
package com.rentetia.app.activities.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.behaviours.PasswordRecoveryBehaviour;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.utils.GUIUtils;

/**
 * Questa classe gestisce il rinnovo password
 */

public class PasswordRenewalActivity extends GlanceFragmentActivity implements View.OnClickListener {

    private static final String sTag = "PasswordRecoveryAct";
    private PasswordRecoveryBehaviour mBehaviour;
    private EditText mNewPassword;
    private EditText mRepeatNewPassword;
    private Button mChangePasswordBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_password_renewal);
        bootstrap();
    }

    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    public void guiDefinition(){
        mNewPassword = (EditText) findViewById(R.id.newPassword);
        mRepeatNewPassword = (EditText) findViewById(R.id.repeatNewPassword);
        mChangePasswordBtn = (Button) findViewById(R.id.changePasswordBtn);
    }

    @Override
    public void attachHandlers(){
        mChangePasswordBtn.setOnClickListener(this);
        super.attachHandlers();
    }

    private boolean validate() {
        boolean mValid=true;
        // A field that is empty on either side fails; this check ignores whitespace and length.
        if(mNewPassword.getText().toString().isEmpty()||mRepeatNewPassword.getText().toString().isEmpty()) mValid = false;
        return mValid;
    }

    @Override
    public void mapObjectsOnGui(){}

    @Override
    public void init() {mBehaviour= new PasswordRecoveryBehaviour(this);}

    @Override
    public PasswordRecoveryBehaviour behaviour() {return mBehaviour; }



    @Override
    public void onBehaviourResult(int requestCode, int resultCode, Intent data) {
        super.onBehaviourResult(requestCode, resultCode, data);
        try {
            // Stopped before branching, so the spinner also goes away for result codes neither
            // branch handles.
            driver().stopSpinningProgress();
            if (resultCode == PasswordRecoveryBehaviour.PASSWORD_RENEWAL_OK) {
                // On success the user is sent to AuthenticationActivity, and this screen is
                // finished without the slide animation used by onBackPressed.
                Intent directionIntent = new Intent(this,AuthenticationActivity.class);
                startActivity(directionIntent);
                finish();
            }
            if (resultCode == PasswordRecoveryBehaviour.PASSWORD_RENEWAL_ERROR) {
                GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, this);
                // After an error this screen closes, so the user has to open it again to retry.
                onBackPressed();
            }
        }catch(Exception e){
            // Exceptions raised during result handling are only logged and not rethrown.
            Log.e(sTag,"Error occurred on password recovery: \n"+e.getCause());
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is set straight after finish so it applies to this exit.
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // An empty field shows the TOO_SHORT title string, not a separate fill-fields message.
        if(validate()){
            // Only the first entry's length is checked; the equality test below means the repeat
            // is at least as long. "abc12345" (8 characters) passes, and "abc1234" (7) shows the
            // too-short toast.
            if(mNewPassword.getText().toString().length() >= 8) {
                // The comparison is exact and case-sensitive, and no trimming is done, so
                // "Pass1234 " does not match "Pass1234".
                if(mNewPassword.getText().toString().equals(mRepeatNewPassword.getText().toString())) {
                    driver().startSpinnigProgress();
                    // The password is stored on the behaviour before passwordRenewal and
                    // startBehaviourForResult run.
                    mBehaviour.setGlanceNewPassword(mNewPassword.getText().toString());
                    behaviour().passwordRenewal();
                    behaviour().startBehaviourForResult(5);
                }else GUIUtils.showGlanceToast(R.string.PASSWORD_CHANGE_ALERT_PENDING_PASSWORD_MATCHING_TEXT,this);
            }else GUIUtils.showGlanceToast(R.string.PASSWORD_CHANGE_ALERT_PENDING_PASSWORD_TOO_SHORT_TEXT,this);
        } else
            GUIUtils.showGlanceToast(R.string.PASSWORD_CHANGE_ALERT_PENDING_PASSWORD_TOO_SHORT_TITLE, this);

    }
}
