package com.rentetia.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheSignPanel() throws Exception {
        Activity start = Host.launch();
        View panel = start.findViewById(R.id.relativeSignPanel);
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        assertTrue(start.findViewById(R.id.btnSignin).isShown());
        assertTrue(start.findViewById(R.id.signUpTextView).isShown());
        assertTrue(start.findViewById(R.id.fbLoginButton).isShown());
    }
}
