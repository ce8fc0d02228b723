/*
 * Shows the privacy policy as a padded, scrolling block of text under the custom action bar, whose
 * title is set and whose action button and logo are hidden. guiDefinition builds the view tree and
 * mapObjectsOnGui fills in the text, so mapObjectsOnGui needs guiDefinition to have run first: it
 * writes to the TextView that guiDefinition creates.
 */
package com.rentetia.app.activities.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;

/**
 * Shows the privacy policy text. Opened from the settings screen and from the terms text of the
 * sign-in screen (no extras).
 */
public class PrivacyPolicyActivity extends GlanceActionBarFragmentActivity {

    private static final String sTAG = "PrivacyPolicyActivity";

    private TextView mPolicyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bootstrap();

        // Ui settings (actionbar): up goes back
        getActionBar().setDisplayHomeAsUpEnabled(true);
        driver().getTitleTextView().setText(R.string.privacy_policy_title);
        driver().getActionButton().setVisibility(View.GONE);
        driver().getLogoImageView().setVisibility(View.GONE);
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu on this screen.
        return false;
    }

    @Override
    public String TAG() {
        return sTAG;
    }

    @Override
    public void guiDefinition() {
        // 16 dp converted to pixels for this screen's density, e.g. 32 px at a density factor of
        // 2, used on all four sides of the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        ScrollView scrollView = new ScrollView(this);
        mPolicyTextView = new TextView(this);
        mPolicyTextView.setPadding(padding, padding, padding, padding);
        scrollView.addView(mPolicyTextView);
        setContentView(scrollView);
    }

    @Override
    public void mapObjectsOnGui() {
        mPolicyTextView.setText(R.string.privacy_policy_text);
    }
}
