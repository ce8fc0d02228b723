package com.rentetia.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.rentetia.app.activities.authentication.SignInActivity;
import com.rentetia.app.activities.settings.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The privacy policy from the sign-in screen's terms text, before anyone signed in (from settings: SettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void signInTermsOpenThePrivacyPolicy() throws Exception {
        Activity start = Host.launch();
        View panel = start.findViewById(R.id.relativeSignPanel);
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        start.findViewById(R.id.btnSignin).performClick();
        SignInActivity signIn = Host.next(SignInActivity.class);
        signIn.findViewById(R.id.tvConditions).performClick();
        PrivacyPolicyActivity policy = Host.next(PrivacyPolicyActivity.class);
        assertTrue(SettingsTest.shows(policy.getWindow().getDecorView(), policy.getString(R.string.privacy_policy_text)));
    }
}
