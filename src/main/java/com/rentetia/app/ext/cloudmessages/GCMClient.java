/*
 * Registers the device with Google Cloud Messaging on a background thread and reports the
 * registration id to a caller. askingForRegistrationId stores the callback and starts the task.
 * doInBackground calls register with the sender id that the constructor read from application
 * metadata, then saves the id together with the current app version in private shared preferences.
 * onPostExecute calls failure or success on the main thread, and getRegistrationId reads the saved
 * id back from the same preferences file.
 */
package com.rentetia.app.ext.cloudmessages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.cg.utils.GlanceUtility;
import com.cg.utils.IAsyncCallBack;
import com.rentetia.app.utils.ApplicationContext;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMClient extends AsyncTask<Void, Void, String> {
	private Context mContext;
	private GoogleCloudMessaging gcm;
	private IAsyncCallBack<String> callback;
	private IOException mError;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private String GCM_SENDER_ID;

	public GCMClient(Context context) {
		this.mContext= context;
		gcm= GoogleCloudMessaging.getInstance(mContext);
		setGCM_SENDER_ID(GlanceUtility.getMetadataApplication(context, "com.rentetia.GCMSenderId"));
		Log.v("GCM", "GCM_SENDER_ID:" + GCM_SENDER_ID);
	}
	public String getGCM_SENDER_ID() {
		return GCM_SENDER_ID;
	}
	public void setGCM_SENDER_ID(String GCM_SENDER_ID) {
		this.GCM_SENDER_ID = GCM_SENDER_ID;
	}
	/**
	 * An AsyncTask runs only once, so each instance serves a single call; the callback is set
	 * before execute so that onPostExecute has it.
	 */
	public void askingForRegistrationId(IAsyncCallBack<String> callback) {
		this.callback= callback;
		execute();
	}
	@Override
	protected String doInBackground(Void... params) {
    	// Stays empty if register() throws; nothing is stored and the callback hears of the error.
    	String regid="";
		try {
			Log.v("gcm", "Trying retrieving GCM reg id");
			regid = gcm.register(GCM_SENDER_ID);
			Log.v("gcm", "registrazione device ok:"+regid);
			storeRegistrationId(regid);
		} catch (IOException e){
			Log.e("gcm","Eccezione in recupero regid "+e.toString());
			mError = e;
		}
		return regid;
	}
	@Override
	protected void onPostExecute(String regid) {
		 super.onPostExecute(regid);
		 // mError is set on the background thread and read here on the main thread after the task
		 // ends; when it is set, failure is called instead of passing on the empty regid.
		 if (mError != null)
			 callback.failure(mError);
		 else
			 callback.success(regid);
	}
	    
	private void storeRegistrationId(String regId) {
	    final SharedPreferences prefs = getGCMPreferences();
	    int appVersion = ApplicationContext.getAppVersion(mContext);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	/**
	 * The file is named after the context's class, so getRegistrationId finds the stored id only
	 * through a context of the same class as the one that stored it.
	 */
	private SharedPreferences getGCMPreferences(){
	    return mContext.getSharedPreferences(mContext.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}
	public String getRegistrationId(){
	    final SharedPreferences prefs = getGCMPreferences();
	    // Returns an empty string when nothing has been stored yet.
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    return registrationId;
	}
}
