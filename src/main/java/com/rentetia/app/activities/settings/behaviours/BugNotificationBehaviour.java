/*
 * Sends a bug report to the server. run must be called first to fetch the API client for the
 * behaviour's context. setmReport must be called before send. send turns the report's map into
 * JSON and posts it under the key "bugreport" with the action "support.bugreport". The callback
 * then calls setResult with MAIL_SUCCESSFULL_SENT or MAIL_NOT_SUCCESSFULL_SENT.
 */
package com.rentetia.app.activities.settings.behaviours;

import android.content.Context;
import android.util.Log;

import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.settings.BugNotificationActivity;
import com.rentetia.app.models.Bugreport;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.google.gson.Gson;

import java.util.HashMap;

public class BugNotificationBehaviour extends GlanceBehaviour<BugNotificationActivity> {

    public static final int MAIL_SUCCESSFULL_SENT = 0;
    public static final int MAIL_NOT_SUCCESSFULL_SENT = 1;

    /**
     * Api
     */
    CGClient mApi;

    /**
     * Documents managed by the behaviour
     */
    private Bugreport mReport;

    private final String sTag = "BugNotificationBehaviour";

    public BugNotificationBehaviour(BugNotificationActivity glanceFragmentActivityContext) {
        super(glanceFragmentActivityContext);
    }

    @Override
    public void run() {
        // Until this runs mApi stays null, and send would throw.
        mApi = ApplicationContext.api(getBehaviourContext());
    }

    /**
     * Sends the current report to the server
     */
    public void send() {
        // Throws if setmReport has not been called first, because mReport is read without a check.
        String json = new Gson().toJson(mReport.getReportMap());
        HashMap<String, String> params = new HashMap<>();
        params.put("bugreport", json);

        mApi.requestAction("support.bugreport", params, new BugNotificationRetrieverCallback(getBehaviourContext()));
    }

    public void setmReport(Bugreport mReport) {
        this.mReport = mReport;
    }

    private class BugNotificationRetrieverCallback extends RentetiaCallBack {

        //---------------------------------------------------------------------------------------------------------
        //      CONSTRUCTOR
        //---------------------------------------------------------------------------------------------------------
        public BugNotificationRetrieverCallback(Context context) {
            super(context);
        }

        @Override
        public void success(GlanceResponse response) {
            try {
                // If setResult or the log call throws, the catch reports failure instead.
                setResult(MAIL_SUCCESSFULL_SENT);

                Log.d(sTag, "bug report sent successful");
            } catch (Exception e) {
                setResult(MAIL_NOT_SUCCESSFULL_SENT);
                Log.d(sTag, "bug report behaviour error");
                e.printStackTrace();
            }
        }

        @Override
        public void failure(GlanceResponse caught) {
            // A failed request always ends with the not-sent code.
            setResult(MAIL_NOT_SUCCESSFULL_SENT);
        }
    }
}
