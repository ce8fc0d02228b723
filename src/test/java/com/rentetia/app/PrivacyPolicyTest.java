/*
 * A Robolectric test opens the sign-in form of the freshly launched app, taps its terms text, and
 * checks that the privacy policy screen it starts shows the policy string, searched for in the
 * window's views by SettingsTest.shows.
 */
package com.rentetia.app;

import static org.junit.Assert.assertTrue;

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
        SignInActivity signIn = SignInTest.openForm(Host.launch());
        signIn.findViewById(R.id.tvConditions).performClick();
        PrivacyPolicyActivity policy = Host.next(PrivacyPolicyActivity.class);
        assertTrue(SettingsTest.shows(policy.getWindow().getDecorView(), policy.getString(R.string.privacy_policy_text)));
    }
}
