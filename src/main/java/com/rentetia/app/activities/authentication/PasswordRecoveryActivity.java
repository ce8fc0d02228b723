/*
 * Collects an email address and asks a PasswordRecoveryBehaviour to send a password recovery mail
 * to it. The overridden GlanceFragmentActivity hooks each have one job: guiDefinition binds the
 * field and button, attachHandlers wires the click and init creates the behaviour. A click checks
 * the address, starts the spinner, hands the address to the behaviour and starts it with request
 * code 0. The outcome arrives in onBehaviourResult, which stops the spinner, shows a toast for the
 * sent or not-sent code and closes the screen with a slide animation.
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
import com.rentetia.app.utils.TextValidationUtils;

/**
 * Questa classe gestisce il recupero password
 */

public class PasswordRecoveryActivity extends GlanceFragmentActivity implements View.OnClickListener {

    private static final String sTag = "PasswordRecoveryAct";
    private PasswordRecoveryBehaviour mBehaviour;
    private EditText mRecoveryMail;
    private Button mNewPasswordBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content,
        // otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_password_recovery);
        // Runs after setContentView, so the layout's views exist by the time the hooks look them
        // up.
        bootstrap();
    }

    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    public void guiDefinition(){
        mRecoveryMail = (EditText) findViewById(R.id.mailToRecover);
        mNewPasswordBtn = (Button) findViewById(R.id.newPasswordBtn);
    }

    @Override
    public void attachHandlers(){
        // This activity is the listener, and onClick serves this single button only.
        mNewPasswordBtn.setOnClickListener(this);
        super.attachHandlers();
    }

    private boolean validate() {
        boolean mValid=true;
        // Only an empty field fails here; whitespace-only input such as " " passes and is left to
        // the email check in onClick.
        if(mRecoveryMail.getText().toString().isEmpty()) mValid = false;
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
            // The spinner is stopped for every result code, including codes that match neither
            // branch below.
            driver().stopSpinningProgress();
            if (resultCode == PasswordRecoveryBehaviour.PASSWORD_RECOVERY_MAIL_SENT) {
                GUIUtils.showGlanceToast(R.string.PASSWORD_CHANGE_ALERT_RECOVER_OK_TEXT, this);
                onBackPressed();
            }
            if (resultCode == PasswordRecoveryBehaviour.PASSWORD_RECOVERY_MAIL_NOT_SENT) {
                GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, this);
                onBackPressed();
            }
        }catch(Exception e){
            // Any exception raised while handling the result is logged and not rethrown, and only
            // its cause is printed.
            Log.e(sTag,"Error occurred on password recovery: \n"+e.getCause());
        }
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition must follow finish directly to animate this exit; super is not
        // called.
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // An empty field shows the fill-fields toast, a malformed address shows the invalid-mail
        // toast, and only a valid address sends the request.
        if(validate()){
            if(TextValidationUtils.isValidEmail(mRecoveryMail.getText().toString())) {
                driver().startSpinnigProgress();
                // The address is handed to the behaviour before it is prepared and started;
                // request code 0 is not checked in onBehaviourResult.
                mBehaviour.setGlanceMailForPasswordRecovery(mRecoveryMail.getText().toString());
                behaviour().passwordRecovery();
                behaviour().startBehaviourForResult(0);
            }else GUIUtils.showGlanceToast(R.string.REGISTRATION_ALERT_MAIL_INVALID_TEXT, this);
        } else GUIUtils.showGlanceToast(R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT,this);

    }
}
