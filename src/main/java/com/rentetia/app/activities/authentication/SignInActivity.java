/*
 * Signs a user in either with email and password against the app's API or through the Facebook
 * LoginButton, and reports the outcome to the caller through setResult. onCreate binds the views,
 * configures the Facebook button and creates the CallbackManager. onAttachedToWindow sets the link
 * texts and all click handlers and registers this activity as the Facebook callback.
 * onActivityResult forwards results to the CallbackManager, which is how Facebook logins reach
 * onSuccess, onCancel or onError. Both login paths finish the activity once they succeed; failures
 * only show a toast or write a log line.
 */
package com.rentetia.app.activities.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cg.utils.net.GlanceResponse;
import com.cg.utils.net.status.GlanceHttpResponces;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceFragmentActivityBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.activities.settings.PrivacyPolicyActivity;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.CryptoUtils;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.TextValidationUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class SignInActivity extends GlanceFragmentActivity implements FacebookCallback<LoginResult> {

    private static final String sTag = "AccessActivity";
    private TextView mTvConditions;
    private TextView mPasswordRecoveryTextView;
    private Button mGlanceAccessButton;
    private EditText mGlanceEmail;
    private EditText mGlancePassword;
    /**
     * Created in onCreate and used in two places: onAttachedToWindow registers it with the
     * Facebook button, and onActivityResult passes results to it. It must exist before either of
     * them runs.
     */
    private CallbackManager mCallbackManager;
    private LoginButton mFbLoginButton;

    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signin);
        // The inherited driver is set here directly; the layout views are then looked up by hand.
        mDriver = new GlanceFragmentActivityBehaviourAttacher(this);
        mTvConditions = (TextView) findViewById(R.id.tvConditions);
        mPasswordRecoveryTextView = (TextView) findViewById(R.id.passwordRecovery);
        mGlanceAccessButton = (Button) findViewById(R.id.accessButton);
        mGlanceEmail = (EditText) findViewById(R.id.mail);
        mGlancePassword = (EditText) findViewById(R.id.password);
        mFbLoginButton = (LoginButton) findViewById(R.id.btnFbSignin);
        // The requested Facebook read permissions come from
        // ApplicationContext.facebookPermissions.
        mFbLoginButton.setReadPermissions(ApplicationContext.facebookPermissions);
        mFbLoginButton.setToolTipMode(LoginButton.ToolTipMode.NEVER_DISPLAY);
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        String text = getResources().getString(R.string.LOGIN_LABEL_LOST_PASSWORD_PART1);
        mPasswordRecoveryTextView.setText(Html.fromHtml(text));

        String conditions = getResources().getString(R.string.REGISTRATION_LABEL_TERM_DESC_BOLD);
        // The bold label is inserted into the terms sentence with String.format, and Html.fromHtml
        // then renders any markup in the result.
        String mTvConditionstext = String.format(getResources().getString(R.string.REGISTRATION_LABEL_TERM_DESC), conditions);
        mTvConditions.setText(Html.fromHtml(mTvConditionstext));
        // Tapping the terms text opens PrivacyPolicyActivity, and this screen stays open
        // underneath.
        mTvConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentPrivacy = new Intent(SignInActivity.this, PrivacyPolicyActivity.class);
                startActivity(intentPrivacy);
            }
        });
        // Tapping the lost-password text opens PasswordRecoveryActivity.
        mPasswordRecoveryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentPrivacy = new Intent(SignInActivity.this, PasswordRecoveryActivity.class);
                startActivity(intentPrivacy);

            }
        });

        mFbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler only logs an analytics event.
                ApplicationContext.logEvent("UI_DO_SIGNIN_FB_LOGIN_CLICK");
            }
        });
        // With this activity registered, Facebook login results are delivered to onSuccess,
        // onCancel and onError.
        mFbLoginButton.registerCallback(mCallbackManager, this);
        mGlanceEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the email field dismisses any toast that is still showing.
                GUIUtils.hideToast();
            }
        });

        mGlanceAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before validation so that any toast shown next is not
                // hidden behind it.
                imm.hideSoftInputFromWindow(mGlanceEmail.getWindowToken(), 0);
                // The empty check uses the untrimmed text, so a field holding only spaces counts
                // as filled.
                if (!(mGlanceEmail.getText().toString().isEmpty()) && !(mGlancePassword.getText().toString().isEmpty())) {

                    // The trimmed email is validated; a bad address shows the login-denied toast
                    // and no request is made.
                    if (!TextValidationUtils.isValidEmail(mGlanceEmail.getText().toString().trim()))
                        GUIUtils.showGlanceToast(R.string.LOGIN_ALERT_DENIED_TEXT, SignInActivity.this);
                    else {

                        String mail = mGlanceEmail.getText().toString().trim();
                        // The password is not trimmed, so leading and trailing spaces are part of
                        // what gets hashed.
                        String pwd = mGlancePassword.getText().toString();

                        ApplicationContext.logEvent("UI_DO_GLANCE_LOGIN");
                        // Only the SHA-1 hash of the password is sent, along with the trimmed
                        // email.
                        ApplicationContext.api().executeGlanceLogin(mail, CryptoUtils.sha1(pwd), new RentetiaCallBack(SignInActivity.this) {
                            @Override
                            public void success(GlanceResponse response) {
                                // The result starts as GLANCE_LOGIN_ERROR and changes only when
                                // the response status equals JSON_OK's code.
                                int resultCode = AuthenticationActivity.GLANCE_LOGIN_ERROR;
                                if (response.status == GlanceHttpResponces.JSON_OK.code)
                                    resultCode = AuthenticationActivity.GLANCE_LOGIN_EXECUTED;
                                ApplicationContext.logEvent("UX_SUCCESS_GLANCE_LOGIN");
                                // The activity finishes in both cases, so the caller must check
                                // the result code to know whether login worked.
                                SignInActivity.this.setResult(resultCode);
                                finish();
                            }

                            @Override
                            public void failure(GlanceResponse response) {
                                ApplicationContext.logEvent("UX_FAILURE_GLANCE_LOGIN");
                                // On failure the activity stays open with a toast, so the user can
                                // try again.
                                GUIUtils.showGlanceToast(getContext().getResources().getString(R.string.LOGIN_ALERT_DENIED_TITLE), SignInActivity.this);
                            }
                        });
                    }

                } else
                    GUIUtils.showGlanceToast(R.string.LOGIN_ALERT_INCOMPLETE_TITLE, SignInActivity.this);
            }
        });
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Any Facebook success counts as an executed login; the LoginResult itself is not used.
        setResult(AuthenticationActivity.GLANCE_LOGIN_EXECUTED);
        finish();

    }

    @Override
    public void onCancel() {
        // Cancel and error are only logged, and the activity stays open.
        Log.e(TAG(), "Facebook signin annullato");
    }

    @Override
    public void onError(FacebookException e) {
        Log.e(TAG(), "errore facebook signin");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook SDK callbacks would never be called.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


}
