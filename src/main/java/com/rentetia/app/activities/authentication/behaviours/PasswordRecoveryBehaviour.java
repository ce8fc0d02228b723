/*
 * Sends three account requests over the API client: a password recovery mail, a password change
 * and a resend of the registration mail. Each outcome is reported through setResult with one of
 * the int codes below. run() must be called before any request method, because it is the only
 * place mApi is assigned. The recovery and renewal calls read fields that must first be filled
 * through their setters; otherwise those fields hold null. Each request gets its own inner
 * callback class, which writes its result code back onto the enclosing behaviour.
 */
package com.rentetia.app.activities.authentication.behaviours;

import android.content.Context;
import android.util.Log;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.models.City;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.CryptoUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.HashMap;

public class PasswordRecoveryBehaviour extends GlanceBehaviour<GlanceFragmentActivity> {
	public final String sTag = "PasswordRecoveryBehaviour";
	private String glanceMailForPasswordRecovery;
	private String glanceNewPassword;
	/**
	 * Null until run() assigns it, so a request method called before run() throws a
	 * NullPointerException.
	 */
	CGClient mApi;

	/**
	 * Result codes passed to setResult. Each request method has one success code and one error
	 * code: recovery uses 0 and 1, renewal 5 and 6, and resending the mail 7 and 8.
	 */
	public final static int PASSWORD_RECOVERY_MAIL_SENT = 0;
	public final static int PASSWORD_RECOVERY_MAIL_NOT_SENT = 1;

	public final static int PASSWORD_RENEWAL_OK = 5;
	public final static int PASSWORD_RENEWAL_ERROR = 6;

	public final static int ACCOUNT_CONFIRMATION_MAIL_RESENT = 7;
	public final static int ACCOUNT_CONFIRMATION_MAIL_ERROR = 8;

	public PasswordRecoveryBehaviour(
			GlanceFragmentActivity glanceFragmentActivityContext) {
		super(glanceFragmentActivityContext);
	}

	@Override
	public void run() {
		// Fetches the client for the behaviour's context; all three request methods below depend
		// on it.
		mApi = ApplicationContext.api(getBehaviourContext());
	}

	public void passwordRecovery() {

		HashMap<String, String> requestAttrs = new HashMap<String , String>();

		// The address comes from setGlanceMailForPasswordRecovery and is sent under the key "mail"
		// through the no-token request path.
		requestAttrs.put("mail", glanceMailForPasswordRecovery);

		mApi.requestNoTokenAction("recover.password", requestAttrs, new PasswordRecoveryCallback(getBehaviourContext()));
	}

	public void passwordRenewal() {

		HashMap<String, String> requestAttrs = new HashMap<String , String>();

		// The new password is hashed with CryptoUtils.sha1 before it goes into the map, so the
		// request carries only the hash.
		requestAttrs.put("password",CryptoUtils.sha1(glanceNewPassword));

		mApi.requestAction("me.changepassword", requestAttrs, new PasswordRenewalCallback(getBehaviourContext()));
	}
	
	public void resendMail() {
		

		// This action takes no attributes, so the shared empty-parameter constant is passed
		// instead of a map.
		mApi.requestAction("me.sendregistrationmail", CGClient.NO_PARAMETERS, new ResendMailCallback(getBehaviourContext()));
	}


	public void setGlanceMailForPasswordRecovery(
			String glanceMailForPasswordRecovery) {
		this.glanceMailForPasswordRecovery = glanceMailForPasswordRecovery;
	}

	public void setGlanceNewPassword(String glanceNewPassword) {
		this.glanceNewPassword = glanceNewPassword;
	}


	private class PasswordRecoveryCallback extends RentetiaCallBack {

		public PasswordRecoveryCallback (Context cx){
			// Passes the same two flags and the same City AutoMap as the other two callbacks.
			super(cx, true, false, new AutoMap[]{new AutoMap(City.class)});
		}

		@Override
		public void success(GlanceResponse d) {
			// A success response yields MAIL_SENT; the catch branch records MAIL_NOT_SENT only if
			// setResult or the logging throws.
			try {
				PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.PASSWORD_RECOVERY_MAIL_SENT);
				Log.d(
						sTag,
						"password recovery mail sent");

			} catch (Exception e) {
				PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.PASSWORD_RECOVERY_MAIL_NOT_SENT);
				Log.d(
						sTag,
						"password recovery mail not sent, check for error");
				e.printStackTrace();
			}
		}

		@Override
		public void failure(GlanceResponse d) {



		}
	}

	private class PasswordRenewalCallback extends RentetiaCallBack {

		public PasswordRenewalCallback (Context cx){
			super(cx, true, false, new AutoMap[]{new AutoMap(City.class)});
		}

		@Override
		public void success(GlanceResponse d) {
			try {
				PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.PASSWORD_RENEWAL_OK);
				Log.d(
						sTag,
						"password renewed");

			} catch (Exception e) {
				PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.PASSWORD_RENEWAL_ERROR);
				Log.d(
						sTag,
						"password not renewed, check for error");
				e.printStackTrace();
			}
		}

		@Override
		public void failure(GlanceResponse d) {
			
			// A failure response maps to the same error code as an exception thrown inside
			// success.
			PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.PASSWORD_RENEWAL_ERROR);
			Log.d(
					sTag,
					"password not renewed, check for error");

		}
	}
	private class ResendMailCallback extends RentetiaCallBack {

		public ResendMailCallback (Context cx){
			super(cx, true, false, new AutoMap[]{new AutoMap(City.class)});
		}

		@Override
		public void success(GlanceResponse d) {
			try {
				PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.ACCOUNT_CONFIRMATION_MAIL_RESENT);
				Log.d(
						sTag,
						"mail resent");

			} catch (Exception e) {
				PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.ACCOUNT_CONFIRMATION_MAIL_ERROR);
				Log.d(
						sTag,
						"mail not sent, check for error");
				e.printStackTrace();
			}
		}

		@Override
		public void failure(GlanceResponse d) {
			
			// A failure response reports ACCOUNT_CONFIRMATION_MAIL_ERROR to the behaviour.
			PasswordRecoveryBehaviour.this.setResult(PasswordRecoveryBehaviour.ACCOUNT_CONFIRMATION_MAIL_ERROR);
			Log.d(
					sTag,
					"password not renewed, check for error");

		}
	}
}
