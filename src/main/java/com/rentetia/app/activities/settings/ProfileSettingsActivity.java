/*
 * Lets the user edit five appearance fields (eyes, hair length, hair colour, build and height) and
 * save them to the server. onCreate fills each spinner with labels and a parallel array of numeric
 * keys at the same indexes, each ending with "-1" for the empty entry. It also builds
 * mTempGlanceUser by turning the current user into JSON and parsing it back with Gson, so edits go
 * to a separate object. onAttachedToWindow selects, for each spinner, the index whose key equals
 * that field, and then installs listeners that write the chosen key back into the copy, with "-1"
 * stored as null. The accept button sends the copy as JSON to "me.update". Success closes the
 * screen; failure only logs an event.
 */
package com.rentetia.app.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.UserLogged;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.google.gson.Gson;

import java.util.HashMap;

public class ProfileSettingsActivity extends
        GlanceActionBarFragmentActivity {

    private final static String sTag = "ProfileSettingsActivity";
    /**
     * Every spinner listener writes into this object, and apiCallMeUpdate serialises it, so it
     * must exist before onAttachedToWindow runs.
     */
    public GlanceUser mTempGlanceUser;
    private Spinner mSpinEyes;
    private Spinner spinHairLength;
    private Spinner mSpinHairColor;
    private Spinner mSpinBody;
    private Spinner mSpinHeight;
    /**
     * Each key array lines up index by index with its adapter's labels; reordering one without the
     * other makes selections save the wrong value.
     */
    String[] heightKeys;
    String[] bodyKeys;
    String[] hairColorKeys;
    String[] eyesKeys;
    String[] hairLenghtKeys;


    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_settings);
        mSpinEyes = (Spinner) findViewById(R.id.spinEyes);
        spinHairLength = (Spinner) findViewById(R.id.spinHairLength);
        mSpinHairColor = (Spinner) findViewById(R.id.spinHairColor);
        mSpinBody = (Spinner) findViewById(R.id.spinBody);
        mSpinHeight = (Spinner) findViewById(R.id.spinHeight);
        /*

        EYES
        The mapping is the following
        Light ---> 10
        Dark ----> 11


        Hair lenght
        xs ----> 6
        s -----> 5
        m ----> 1
        L ----> 0

        Hair color

        Brown ----> 1
       Red ---> 2
       Black ---> 4
       Other ----> 10

         */

        ArrayAdapter<CharSequence> eyesSpinAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_EYES_COLOR_GENERIC_LIGHT),
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_EYES_COLOR_GENERIC_DARK),
                getString(R.string.GENERIC_ENUM_DATA_EMPTY)});

        // For example, picking "Dark" at index 1 stores 11, and the empty entry at index 2 stores
        // null.
        eyesKeys = new String[]{"10", "11", "-1"};
        // Specify the layout to use when the list of choices appears
        eyesSpinAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mSpinEyes.setAdapter(eyesSpinAdapter);

        ArrayAdapter<CharSequence> hairLenghtAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.GENERIC_ENUM_DATA_HAIR_LENGTH_L),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_LENGTH_M),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_LENGTH_S),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_LENGTH_XS),
                getString(R.string.GENERIC_ENUM_DATA_EMPTY)});

        // Keys follow the label order L, M, S, XS, so index 3 (XS) stores 6.
        hairLenghtKeys = new String[]{"0", "1", "5", "6", "-1"};
        // Specify the layout to use when the list of choices appears
        hairLenghtAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinHairLength.setAdapter(hairLenghtAdapter);

        ArrayAdapter<CharSequence> hairColorAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BROWN),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_RED),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BLACK),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_WHITE),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_OTHER),
                getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BLONDE),
                getString(R.string.GENERIC_ENUM_DATA_EMPTY)});
        // Specify the layout to use when the list of choices appears
        hairColorAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinHairColor.setAdapter(hairColorAdapter);

        // Label order Brown, Red, Black, White, Other, Blonde, Empty maps to 1, 2, 4, 5, 10, 0,
        // -1; Blonde saves as 0, which is a real value and not empty.
        hairColorKeys = new String[]{"1", "2", "4", "5", "10", "0", "-1"};


        ArrayAdapter<CharSequence> bodySpinAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.GENERIC_ENUM_DATA_BUILD_L),
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_BUILD_XL),
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_BUILD_M),
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_BUILD_S),
                getString(R.string.GENERIC_ENUM_DATA_EMPTY)});

        // Build keys are not in label order: L is 1, XL is 0, M is 2 and S is 3, so XL at index 1
        // saves as 0.
        bodyKeys = new String[]{"1", "0", "2", "3", "-1"};
        // Specify the layout to use when the list of choices appears
        bodySpinAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mSpinBody.setAdapter(bodySpinAdapter);

        ArrayAdapter<CharSequence> heightSpinAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_HEIGHT_TALL),
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_HEIGHT_MEDIUM),
                getString(R.string.PROFILE_SETTINGS_ENUM_DATA_HEIGHT_SMALL),
                getString(R.string.GENERIC_ENUM_DATA_EMPTY)});
        heightSpinAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinHeight.setAdapter(heightSpinAdapter);

        // Tall, Medium and Small save as 10, 9 and 8, and the empty entry at index 3 saves as
        // null.
        heightKeys = new String[]{"10", "9", "8", "-1"};

        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
        mActionBarDriver.getTitleTextView().setText(
                R.string.PROFILE_LABEL_TITLE);
        mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
        // The return value is unused; the next line reaches the button through the no-argument
        // overload.
        mActionBarDriver.getActionButton(R.drawable.custom_accept_icon);
        mActionBarDriver.getActionButton().setVisibility(View.VISIBLE);

        // The 1.0 argument is passed to getUserAsJsonString unchanged, and the Gson parse returns
        // a new GlanceUser.
        mTempGlanceUser = new Gson().fromJson(Me.getInstance().current().getUserAsJsonString(1.0),GlanceUser.class);


    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each position stays at the empty entry (the last, key "-1") when no key matches, as for
        // a null field, which becomes "null".
        Integer heightPositionInArray = heightKeys.length - 1;
        Integer hairColorPosition = hairColorKeys.length - 1;
        Integer hairLenghtPosition = hairLenghtKeys.length - 1;
        Integer buildPosition = bodyKeys.length - 1;
        Integer eyesColorPosition = eyesKeys.length - 1;

// The field is compared as text. For example, height_range 9 gives "9", which matches index 1
// (Medium).
for (int i = 0; i < heightKeys.length; i++) {
    if (heightKeys[i].equals(String.valueOf(mTempGlanceUser.height_range)))
    {
        heightPositionInArray = i;
        break;
    }
}

        for (int i = 0; i < hairColorKeys.length; i++) {
            if (hairColorKeys[i].equals(String.valueOf(mTempGlanceUser.hair_color))) {
                hairColorPosition = i;
                break;
            }
        }

        for (int i = 0; i < hairLenghtKeys.length; i++) {
            if (hairLenghtKeys[i].equals(String.valueOf(mTempGlanceUser.hair_length))) {
                hairLenghtPosition = i;
                break;
            }
        }

        for (int i = 0; i < bodyKeys.length; i++) {
            if (bodyKeys[i].equals(String.valueOf(mTempGlanceUser.build))) {
                buildPosition = i;
                break;
            }
        }
        for (int i = 0; i < eyesKeys.length; i++) {
            if (eyesKeys[i].equals(String.valueOf(mTempGlanceUser.eyes_color))) {
                eyesColorPosition = i;
                break;
            }
        }

        // Selections are set before the listeners below are attached.
        mSpinBody.setSelection(buildPosition);
        mSpinEyes.setSelection(eyesColorPosition);
        mSpinHairColor.setSelection(hairColorPosition);
        spinHairLength.setSelection(hairLenghtPosition);
        mSpinHeight.setSelection(heightPositionInArray);

        mActionBarDriver.getActionButton().setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The event is logged before the request is sent, whatever its outcome.
                        ApplicationContext.logEvent("UI_DO_UpdateCharacteristicsClick");

                        apiCallMeUpdate();

                    }
                });


        mSpinHairColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {

                // Parses the key at the chosen index. Only "-1" becomes null, so Blonde at index 5
                // stores 0.
                mTempGlanceUser.hair_color = (Integer.valueOf(hairColorKeys[pos])==-1 ? null : Integer.valueOf(hairColorKeys[pos]));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        spinHairLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {


                // For example, index 2 (S) stores 5, and the last index stores null.
                mTempGlanceUser.hair_length = (Integer.valueOf(hairLenghtKeys[pos])==-1 ? null : Integer.valueOf(hairLenghtKeys[pos]));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        mSpinBody.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {
                // Index 1 (XL) stores 0 here, not null, since only the key "-1" is mapped to null.
                mTempGlanceUser.build = (Integer.valueOf(bodyKeys[pos])==-1 ? null : Integer.valueOf(bodyKeys[pos]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        mSpinEyes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {

                // Index 0 stores 10 and index 1 stores 11.
                mTempGlanceUser.eyes_color = (Integer.valueOf(eyesKeys[pos])==-1 ? null : Integer.valueOf(eyesKeys[pos]));
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        mSpinHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {

                // Index 0 (Tall) stores 10; the empty entry at index 3 clears the field to null.
                mTempGlanceUser.height_range = (Integer.valueOf(heightKeys[pos])==-1 ? null : Integer.valueOf(heightKeys[pos]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * The response is mapped with AutoMap(UserLogged.class). On failure the activity stays open
     * with its edits, so the accept button can be pressed again.
     */
    private class ObjectoneCallBack extends RentetiaCallBack {

        public ObjectoneCallBack(Activity context) {
            super(context, new AutoMap(UserLogged.class));
        }

        @Override
        public void success(GlanceResponse response) {
            ApplicationContext.logEvent("UX_SUCCESS_UpdateCharacteristics");
            ProfileSettingsActivity.this.finish();
        }

        @Override
        public void failure(GlanceResponse throwable) {
            ApplicationContext.logEvent("UX_FAILURE_UpdateCharacteristics");


        }

    }

    /**
     * Sends the edited copy as JSON under "user", made with the same 1.0 argument that was used
     * when the copy was created.
     */
    public void apiCallMeUpdate() {

        final HashMap<String, String> parameters = new HashMap<>();
        // Reads mTempGlanceUser at tap time, so it includes every spinner change made up to that
        // moment.
        parameters.put("user", mTempGlanceUser.getUserAsJsonString(1.000));
        ApplicationContext
                .api()
                .requestAction("me.update", parameters,
                        new ObjectoneCallBack(ProfileSettingsActivity.this));

    }


}
