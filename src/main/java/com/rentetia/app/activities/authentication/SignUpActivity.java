/*
 * Runs the sign-up screen: it collects name, surname, email, password, birthday, gender and a
 * profile image, checks them locally, then registers the user with the server in two steps. A
 * submit click builds a request map, asks for a device id asynchronously, obtains a registration
 * token, and only when that succeeds sends the "registration" action whose result reaches
 * RegistrationCB. The Calendar field is shared state: the birthday dialog writes it and submit
 * reads it as the birthday. RegistrationCB either stores the returned user and closes with a login
 * result, or clears session data when the email is already taken.
 */
package com.rentetia.app.activities.authentication;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.GlanceRequestCallBack;
import com.cg.utils.IAsyncCallBack;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceFragmentActivityBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.gui.components.ProfileImagePicker;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.UserLogged;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.CryptoUtils;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.TextValidationUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.rentetia.app.utils.settings.CgSettings;
import com.rentetia.app.utils.time.GlanceTimeUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SignUpActivity extends GlanceFragmentActivity {
    private static final String sTag = "RegistrationActivity";
    /**
     * Tag values stored on the two gender buttons; GenderListener switches on them to tell which
     * button was pressed.
     */
    private static final int sMaleId = 11;
    private static final int sFemaleId = 12;
    /**
     * Server status that RegistrationCB.failure handles by clearing session data rather than
     * passing it on as the activity result.
     */
    public static final int GLANCE_MAIL_ALREADY_REGISTERED = 703;
    private ImageView mBtnGenderMale;
    private ImageView mBtnGenderFemale;
    private EditText mPasswordET;
    private EditText mSurnameET;
    private EditText mNameET;
    private EditText mEmailET;
    private Button mRegistrationBtn;
    private ProfileImagePicker mImagePicker;
    private TextView mBirthdayTv;
    /**
     * Kept as a field so that the asynchronous device-id and token callbacks fill and serialize
     * the same map the click handler built.
     */
    private HashMap<String, String> mRegistrationMap = new HashMap<String, String>();
    private Character mGender = 'm';
    /**
     * Holds the birthday; it starts at the current moment, the picker dialog moves it, and submit
     * sends it as epoch seconds.
     */
    Calendar c = Calendar.getInstance();
    /**
     * Created lazily on the first birthday click and reused afterwards, so the eight-year offset
     * is applied only once.
     */
    private DatePickerDialog datapickerDialog;

    @Override public String TAG() {
        return sTag;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ApplicationContext.amz();
        mDriver = new GlanceFragmentActivityBehaviourAttacher(this);
        setContentView(R.layout.activity_signup);
        mBtnGenderMale = (ImageView) findViewById(R.id.btnMale);
        mBtnGenderFemale = (ImageView) findViewById(R.id.btnFemale);
        mNameET = (EditText) findViewById(R.id.name);
        mSurnameET = (EditText) findViewById(R.id.surname);
        mEmailET = (EditText) findViewById(R.id.mail);
        mPasswordET = (EditText) findViewById(R.id.password);
        mRegistrationBtn = (Button) findViewById(R.id.registerButton);
        mImagePicker = (ProfileImagePicker) findViewById(R.id.imagePicker);
        mBirthdayTv = (TextView) findViewById(R.id.birthday);
        mBirthdayTv.setClickable(Boolean.TRUE);
        mImagePicker.getImageChosenView()
                .setImageResource(R.drawable.custom_no_image_placeholder);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are wired here rather than in onCreate; the view fields assigned in onCreate
        // are already set by this point.
        mRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A profile image is required before any field checks run; without one only the
                // fill-fields toast is shown.
                if (Me.getInstance().getImageUri(SignUpActivity.this) == null) {
                    GUIUtils.showGlanceToast(R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT,
                            SignUpActivity.this);
                }
                else {
                    // Returns -1 when every field is filled, otherwise a string resource id to
                    // show directly as the toast.
                    int validationCode = validate();
                    if (validationCode != -1) {
                        GUIUtils.showGlanceToast(validationCode, SignUpActivity.this);
                    }
                    else {
                        // At least 8 characters; a 7-character password stops here and nothing is
                        // sent.
                        if (mPasswordET.getText().toString().length() < 8) {
                            GUIUtils.showGlanceToast(
                                    R.string.REGISTRATION_ALERT_PASSWORD_SHORT_TEXT,
                                    SignUpActivity.this);
                        }
                        else if (!TextValidationUtils
                                .isValidEmail(mEmailET.getText().toString())) {
                            GUIUtils.showGlanceToast(R.string.REGISTRATION_ALERT_MAIL_INVALID_TITLE,
                                    SignUpActivity.this);
                        }
                        else {
                            final HashMap<String, String> mParams = new HashMap<String, String>();
                            // The spinner started here is stopped only by the token failure
                            // callbacks or by RegistrationCB, so every path after this must reach
                            // one of them.
                            mDriver.startSpinnigProgress();
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mNameET.getApplicationWindowToken(), 0);
                            mRegistrationMap.put("name", mNameET.getText().toString());
                            mRegistrationMap.put("surname", mSurnameET.getText().toString());
                            mRegistrationMap.put("mail", mEmailET.getText().toString());
                            // Only the SHA-1 digest from CryptoUtils goes into the request, never
                            // the typed password.
                            mRegistrationMap.put("password",
                                    CryptoUtils.sha1(mPasswordET.getText().toString()));
                            mRegistrationMap.put("birthday",
                                    String.valueOf(c.getTimeInMillis() / 1000));
                            mRegistrationMap.put("locale", Locale.getDefault().toString());
                            mRegistrationMap.put("timezone",
                                    String.valueOf(GlanceTimeUtil.getCurrentTimezoneOffset() / 3600));
                            mRegistrationMap.put("system", "1");
                            // Character.toString gives "m" or "f"; "m" is sent when no gender
                            // button was pressed.
                            mRegistrationMap.put("sex", mGender.toString());
                            Me.getInstance().deviceId(new IAsyncCallBack<String>() {
                                @Override public void success(String response) {
                                    mRegistrationMap.put("deviceId", response);
                                    // Serialized after deviceId is added so the token request
                                    // carries it; the "user" entry of mParams is a second
                                    // serialization of the same map.
                                    final String jsonRegistrationMap = new Gson()
                                            .toJson(mRegistrationMap);
                                    mParams.put("user",
                                            new Gson().toJson(mRegistrationMap));
                                    // mParams gains a location parameter and a token field set to
                                    // "0"; together with "user" it forms the body of the later
                                    // "registration" action.
                                    Me.getInstance().addLocationParameter(mParams);
                                    mParams.put("facebook_token", "0");
                                    ApplicationContext.api()
                                            .getRegistrationToken(jsonRegistrationMap,
                                                    new GlanceRequestCallBack(SignUpActivity.this) {
                                                        @Override
                                                        public void success(
                                                                GlanceResponse response) {
                                                            // Registration is requested only after the token
                                                            // exchange succeeds, and its outcome is handled by
                                                            // RegistrationCB.
                                                            ApplicationContext.api()
                                                                    .requestAction("registration",
                                                                            mParams,
                                                                            new RegistrationCB(
                                                                                    SignUpActivity.this));
                                                        }

                                                        @Override public void failure(
                                                                GlanceResponse response) {
                                                            Log.e(sTag,
                                                                    "error exchange password for our token");
                                                            GUIUtils.showGlanceToast(
                                                                    R.string.REGISTRATION_ALERT_FILL_FIELDS_TITLE,
                                                                    SignUpActivity.this);
                                                            mDriver.stopSpinningProgress();
                                                        }
                                                    });
                                }

                                // If the device id cannot be obtained, the token request still
                                // goes ahead with the map serialized without a deviceId entry.
                                @Override public void failure(Throwable caught) {
                                    ApplicationContext.api()
                                            .getRegistrationToken(
                                                    new Gson().toJson(mRegistrationMap),
                                                    new GlanceRequestCallBack(SignUpActivity.this) {
                                                        @Override
                                                        public void success(
                                                                GlanceResponse response) {
                                                            ApplicationContext.api()
                                                                    .requestAction("registration",
                                                                            mParams,
                                                                            new RegistrationCB(
                                                                                    SignUpActivity.this));
                                                        }

                                                        @Override public void failure(
                                                                GlanceResponse response) {
                                                            Log.e(sTag,
                                                                    "error exchange password for our token");
                                                            GUIUtils.showGlanceToast(
                                                                    R.string.REGISTRATION_ALERT_FILL_FIELDS_TITLE,
                                                                    SignUpActivity.this);
                                                            mDriver.stopSpinningProgress();
                                                        }
                                                    });
                                }
                            }, SignUpActivity.this, TAG());
                        }
                    }
                }
            }
        });


        mBirthdayTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Read before any change, so these are the values the text view shows below, not
                // the values after the year offset.
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                if (datapickerDialog == null) {
                    // First opening only: the dialog starts eight years before the stored date,
                    // e.g. a calendar on 15 March 2024 opens at 15 March 2016.
                    year -= 8;
                    // the date the dialog starts at, shown below, is the birthday until the user picks another
                    c.set(Calendar.YEAR, year);
                    datapickerDialog = new DatePickerDialog(SignUpActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month,
                                        int day) {
                                    // DatePicker months are zero-based like Calendar, so month is
                                    // shown plus one: picking March gives "15/3/2016".
                                    mBirthdayTv.setText(day + "/" + (month + 1) + "/" + year);
                                    // Writes the picked date back into the shared Calendar, which
                                    // submit reads as the birthday.
                                    c.set(Calendar.YEAR, year);
                                    c.set(Calendar.MONTH, month);
                                    c.set(Calendar.DAY_OF_MONTH, day);
                                }
                            }, year, month, day);
                }
                // Fills the label on every click even if the user then cancels, which also lets
                // validate treat the birthday as set.
                mBirthdayTv.setText(day + "/" + (month + 1) + "/" + year);
                // The latest selectable date is recomputed from the current time each time the
                // dialog is shown.
                datapickerDialog.getDatePicker().setMaxDate(
                        new Date().getTime() - 49289600L);
                datapickerDialog.show();
            }
        });

        GenderListener ge = new GenderListener();
        mBtnGenderMale.setTag(R.string.onclick_key_tag, sMaleId);
        mBtnGenderMale.setOnClickListener(ge);
        mBtnGenderFemale.setTag(R.string.onclick_key_tag, sFemaleId);
        mBtnGenderFemale.setOnClickListener(ge);
    }

    /**
     * One instance serves both gender buttons; it swaps the active and inactive icons and records
     * the choice in mGender.
     */
    private class GenderListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // The tags set when the listeners are wired decide the branch; an untagged view would
            // fail on unboxing in the switch.
            Integer sourceId = (Integer) v.getTag(R.string.onclick_key_tag);
            switch (sourceId) {
                case sMaleId:
                    mBtnGenderMale.setBackgroundResource(R.drawable.icon_gender_m_active);
                    mBtnGenderFemale.setBackgroundResource(R.drawable.icon_gender_f);
                    mGender = 'm';
                    break;
                case sFemaleId:
                    mBtnGenderMale.setBackgroundResource(R.drawable.icon_gender_m);
                    mBtnGenderFemale.setBackgroundResource(R.drawable.icon_gender_f_active);
                    mGender = 'f';
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every check runs and each failing one overwrites the code, so the last failing check wins:
     * with name and password both empty, the password resource is returned.
     */
    private int validate() {
        int outputcode = -1;
        if (mNameET.getText().toString().isEmpty()) {
            outputcode = R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT;
        }
        if (mSurnameET.getText().toString().isEmpty()) {
            outputcode = R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT;
        }
        if (mEmailET.getText().toString().isEmpty()) {
            outputcode = R.string.REGISTRATION_ALERT_MAIL_INVALID_TEXT;
        }
        if (mPasswordET.getText().toString().isEmpty()) {
            outputcode = R.string.REGISTRATION_ALERT_PASSWORD_SHORT_TITLE;
        }
        // Empty only until the birthday label is first filled by a click on it.
        if (mBirthdayTv.getText().toString().isEmpty()) {
            outputcode = R.string.REGISTRATION_ALERT_BIRTHDAY_NOT_VALID_TITLE;
        }
        return outputcode;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo results go to the image picker; any exception it throws is logged and dropped so
        // the activity keeps running.
        try {
            mImagePicker.onPhotoActionResult(requestCode, resultCode, data);
        }
        catch (Exception e) {
            Log.e(sTag, "Error on activity result:" + e.toString());
        }
    }

    /**
     * Handles the response of the "registration" action; both outcomes stop the spinner started by
     * the submit click.
     */
    private class RegistrationCB extends RentetiaCallBack {
        public RegistrationCB(Context activity) {
            super(activity, false, false, new AutoMap[0]);
        }

        @Override public void success(GlanceResponse response) {
            mDriver.stopSpinningProgress();
            // Takes the "data" member of the response object and turns it back into JSON text for
            // parsing.
            String data = response.getData().getAsJsonObject().get("data").toString();
            Gson gson = new GsonBuilder()
                    .setFieldNamingStrategy(
                            FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setPrettyPrinting()
                    .create();
            UserLogged loggedUser = gson.fromJson(data, UserLogged.class);
            // The new user is cached in the pool's UserLogged store under its identityId.
            ApplicationContext.cgpool().find(UserLogged.class)
                    .put(loggedUser.identityId, loggedUser);
            //upload images to amazon
            ApplicationContext.imagesManager().uploadImagesOnAmazonAsync(null);
            // The result is set before finish so the calling activity receives
            // GLANCE_LOGIN_EXECUTED.
            SignUpActivity.this.setResult(AuthenticationActivity.GLANCE_LOGIN_EXECUTED);
            ApplicationContext.mylogEvent("UX_SUCCESS_GlanceLogin");
            finish();
        }

        @Override public void failure(GlanceResponse response) {
            ApplicationContext.logEvent("UX_FAILURE_GlanceLogin");
            mDriver.stopSpinningProgress();
            switch (response.status) {
                // The screen stays open so the user can change the email; stored settings, pooled
                // data and token information are cleared first.
                case GLANCE_MAIL_ALREADY_REGISTERED:
                    CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest = true;
                    CgSettings.getInstance().persist();
                    ApplicationContext.cgpool().unload(null);
                    ApplicationContext.api().closeAndClearTokenInformation();
                    ApplicationContext.clearData();
                    GUIUtils.showGlanceToast(R.string.REGISTRATION_ALERT_MAIL_INVALID_TEXT,
                            SignUpActivity.this);
                    break;
                default:
                    // Other statuses are only recorded as the result; the activity is not finished
                    // here, so they reach the caller when the screen later closes.
                    SignUpActivity.this.setResult(response.status);
            }
        }
    }
}
