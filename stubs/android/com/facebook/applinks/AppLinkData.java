// Stand-in for the Facebook SDK (a sign-in service that can't run here): there is never deferred app
// link data, so the handler gets null.
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }
}
