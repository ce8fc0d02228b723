// Stand-in for the Facebook SDK (a sign-in service that can't run here): a Button whose click starts
// LoginManager with its read permissions and its own callback, then runs the click listener set from outside.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    public enum ToolTipMode {
        NEVER_DISPLAY
    }

    private List<String> mReadPermissions = Arrays.asList();
    private OnClickListener mExternalListener;
    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().registerCallback(null, mCallback);
                LoginManager.getInstance().logInWithReadPermissions(activity(), mReadPermissions);
                if (mExternalListener != null) {
                    mExternalListener.onClick(v);
                }
            }
        });
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mExternalListener = l;
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = permissions;
    }

    public void setReadPermissions(String... permissions) {
        mReadPermissions = Arrays.asList(permissions);
    }

    /**
     * Ignored in this stub; the SDK's button uses the mode to decide whether its tooltip is shown.
     */
    public void setToolTipMode(ToolTipMode toolTipMode) {
    }

    /**
     * The callback manager is ignored in this stub, whereas the SDK's button registers the
     * callback with it through LoginManager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }
}
