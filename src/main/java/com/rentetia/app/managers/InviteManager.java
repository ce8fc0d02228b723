/*
 * Loads the user's Facebook friends who can be invited and those already invited, sends single
 * invites through the server API, and opens the Facebook app-invite dialog. Requests go out from
 * init and inviteFriend. Private callback classes store the results in the shared pool and in this
 * object's maps, then report to DefaultInviteCallBack, which forwards a response carrying one of
 * the public status codes to every external callback. When no valid access token exists, init
 * reports FACEBOOK_LOGIN_REQUIRED; with the auto handler on, a Facebook login is started instead,
 * and its success re-enters init.
 */
package com.rentetia.app.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.cg.utils.IAsyncCallBack;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.dto.ContactInvited;
import com.rentetia.app.models.GlancerFbFriend;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class InviteManager implements FacebookCallback<LoginResult> {

	//
	// Definition Area
	//
	public final static int INITIALIZED = 84343;
	public final static int FACEBOOK_LOGIN_REQUIRED = 104343;
	public final static int ERROR = 1043434;
	public final static int FRIEND_INVITED = 9434;


	private static String sTAG = "InviteManager";
	private Activity mContext;
	private ArrayList<IAsyncCallBack<GlanceResponse>> mcallBacks;
	/**
	 * Single funnel for results: every internal callback and login event reports here rather than
	 * to mcallBacks directly.
	 */
	private DefaultInviteCallBack mDefaultcallback;
	private GlancerFbFriend mFriendSelected;
	private ContactInvited mContactInvited;
	private HashMap<String, String> mParams = new HashMap<>();
	/**
	 * Both maps stay null until the first successful friends request; after that they keep
	 * pointing at the maps taken from the pool at that time.
	 */
	public LinkedHashMap<String, ContactInvited> invitedFriends;
	public LinkedHashMap<String, GlancerFbFriend> glancersFbFriends;
	private CallbackManager mFbCallbackManager;
    /**
     * Decides whether FACEBOOK_LOGIN_REQUIRED starts a login or is passed on to the external
     * callbacks; off by default.
     */
    private boolean mautoHandleFacebookLogin =false;
	private Dialog mDialog;

	//
	// Constructors Area
	//
	public InviteManager(Activity context, IAsyncCallBack<GlanceResponse>... callbacks)
	{

		mContext = context;
		mcallBacks = new ArrayList<>();
		mDefaultcallback = new DefaultInviteCallBack();
		mFbCallbackManager = CallbackManager.Factory.create();
		// The SDK is initialized before the inbound intent is inspected and the login callback is
		// registered.
		FacebookSdk.sdkInitialize(mContext);
		// The App Links target URL of the launching intent is only logged here.
		Uri targetUrl =
				AppLinks.getTargetUrlFromInboundIntent(mContext, mContext.getIntent());

		Log.i("Activity", "targetUrl:"+targetUrl);
		if (targetUrl != null)
		{
			Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
		}
		else
		{
		AppLinkData.fetchDeferredAppLinkData(mContext,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

						Log.i("Activity", "sono qui");
						Log.i("Activity", "non ritorna correttamente come call back");
						Bundle applinkData = AppLinks.getAppLinkData(mContext.getIntent());
						if(applinkData != null)
						{
						applinkData.getString("id");

						}

					}
				});


		}

		// This object becomes the login callback of the shared LoginManager, tied to its own
		// CallbackManager.
		LoginManager.getInstance().registerCallback(mFbCallbackManager, this);
		for (IAsyncCallBack<GlanceResponse> callback : callbacks )
		{
			mcallBacks.add(callback);
		}
	}


	//OVERRIDE BLOCK
	public void onActivityResult(int request, int result, Intent data)
	{
		// Must be called from the host activity's onActivityResult; otherwise Facebook login
		// results never reach onSuccess, onCancel or onError.
		mFbCallbackManager.onActivityResult(request, result, data);
	}


    //METHOD BLOCK
	/**
	 * method intended to do the query for retriving both friends already invited or "potentially" invitables
	 * that will be setted to the correspondent local properties
	 */
	public void init()
	{
		// The local response starts at 200 with no body and is used only to carry
		// FACEBOOK_LOGIN_REQUIRED through the default callback.
		GlanceResponse response = new GlanceResponse(200, null);

		if(AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())
		{
			response.setStatus(FACEBOOK_LOGIN_REQUIRED);
			mDefaultcallback.success(response);
		}
		else
		{
			ApplicationContext.api().requestAction("friend.facebook", mParams, new GlancerFacebookFriendsCB(mContext));
		}
	}


	public void inviteFriend(GlancerFbFriend friend_)
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("friend_id", friend_.userId);
        // The friend is remembered for FriendInvitedCB, which edits the maps filled by init; if
        // this is called before init has succeeded, that callback reports a failure.
        mFriendSelected = friend_;
		ApplicationContext.api().requestAction("friend.facebookinvite", params, new FriendInvitedCB(mContext));
	}
    /**
     * if yes the manager will handle a full login and permission process
     * each time the permission improved or active user is modified.
     * If setted false the response receive a code 'FACEBOOK_LOGIN_REQUIRED' that has to be
     * correctly managed
     * @param autoHandler
     */
    public void setFacebookLoginDialogAutoHandler( boolean autoHandler)
    {
        mautoHandleFacebookLogin = autoHandler;
    }
	//friend.inviteByFacebook
	public  void callApiSignAsInvited(HashMap<String,String> fbUsersId)
	{
		// The caller's map is sent unchanged as the request parameters.
		ApplicationContext.api().requestAction("friend.inviteByFacebook", fbUsersId, new notifyFacebookContactInvitedCB(mContext));
	}


    /**
     * shows the Facebook app invite dialog when it is available
     */
    public void showFbInviteDialog()
	{
		String previewImageUrl = "https://fbcdn-photos-e-a.akamaihd.net/hphotos-ak-xpa1/t39.2081-0/10173504_405317656275844_2125950864_n.png";
		// When the dialog cannot be shown nothing happens and no callback is notified; the app
		// link comes from a string resource.
		if (AppInviteDialog.canShow()) {

			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(mContext.getResources().getString(R.string.applink))
					.setPreviewImageUrl(previewImageUrl)
					.build();
			AppInviteDialog.show(mContext, content);


		}
	}

    //
    //CALL BACK BLOCK
    //

	//Facebook CallBack Block
	/**
	 * after the login success the InviteManager init method
	 * is invoked to take the correspondent data.
	 *
	 * @param loginResult
	 */
	@Override
	public void onSuccess(LoginResult loginResult)
	{
		// With a token now present, init requests the friend list, which completes the
		// login-required chain.
		init();
	}


	@Override
	public void onCancel()
	{
		// Cancellation reaches external callbacks as a failure with a null Throwable.
		mDefaultcallback.failure(null);
		Log.i(sTAG, "facebook login canceled");
	}

	@Override
	public void onError(FacebookException e)
	{
		Log.e(sTAG, "facebook login canceled");
		mDefaultcallback.failure(e);
	}


	//CallBacks Block
	/**
	 * THIS CALLBACK IMPLEMENT THE INTERNAL LOGIC AND MANAGE THE EXTERNALS CB.
	 */
	private class DefaultInviteCallBack implements IAsyncCallBack<GlanceResponse>
	{

		public DefaultInviteCallBack()

		{

		}


		@Override
		public void success(GlanceResponse response)
		{

			switch (response.getStatus())
			{
				// With the auto handler on, login starts and the break skips the external
				// callbacks; with it off, the case falls through to default and every external
				// callback receives the response.
				case FACEBOOK_LOGIN_REQUIRED:
					if(mautoHandleFacebookLogin)
					{
					LoginManager.getInstance().logInWithPublishPermissions(mContext, ApplicationContext.facebookPermissions);
					Log.v(sTAG, "other callback not will be execute cause facebook autohandler is enabled" );
					break;
					}
				default:
					for (IAsyncCallBack<GlanceResponse> callback : mcallBacks)
					{
						callback.success(response);
					}
			}



		}

		@Override
		public void failure(Throwable caught)
		{
			for (IAsyncCallBack<GlanceResponse> callback : mcallBacks)
			{
				callback.failure(caught);
			}
		}

	}

	/**
	 * FRIEND INVITE CALL BACK
	 */
	private class FriendInvitedCB extends RentetiaCallBack
	{


		public FriendInvitedCB(Context mContext)
		{
			super(mContext);
			mAutoHandleLoaderSpinning=true;
		}

		@Override
		public void success(GlanceResponse response)
		{

			try {
				// The friend leaves the invitable map, keyed by user id, and enters the invited
				// map under the id plus "_cg", e.g. "42" becomes "42_cg"; both pool collections
				// are then persisted.
				glancersFbFriends.remove(mFriendSelected.userId);
				invitedFriends.put(mFriendSelected.userId+"_cg", new ContactInvited(mFriendSelected.userId, "0"));
				ApplicationContext.cgpool().persist(ContactInvited.class);
				ApplicationContext.cgpool().persist(GlancerFbFriend.class);
				response.setStatus(FRIEND_INVITED);
				mDefaultcallback.success(response);

			}
				catch (Exception e)
            {
	            // Any exception, including one from null maps when init has not succeeded, becomes
	            // a failure carrying its message.
	            mDefaultcallback.failure(new Throwable(e.getMessage()));
            }
		}

		@Override
		public void failure(GlanceResponse caught)
		{
			mDefaultcallback.failure(new Throwable(caught.getMessage()));
		}
	}

	/**
	 * Glancer Facebook Friends
	 */
	private class GlancerFacebookFriendsCB extends RentetiaCallBack
	{

		public GlancerFacebookFriendsCB(Context context)
		{
			super(context);
			// The loader flag is set only when the pool holds no non-empty friend collection, so a
			// refresh over cached friends runs without it.
			mAutoHandleLoaderSpinning =!ApplicationContext.cgpool().collectionExistNotEmpty(GlancerFbFriend.class);

		}

		@Override
		public void success(GlanceResponse response)
		{

			try
			{
				LinkedHashMap<String, GlancerFbFriend> resultList = ApplicationContext.cgpool().extractElementsFrom(response, GlancerFbFriend.class);
				ApplicationContext.cgpool().put(resultList, GlancerFbFriend.class);
				// The fields are filled from the pool only on the first success; later responses
				// update the pool while the fields keep their maps.
				glancersFbFriends = glancersFbFriends == null ? ApplicationContext.cgpool().find(GlancerFbFriend.class) : glancersFbFriends;
				invitedFriends = invitedFriends == null ? ApplicationContext.cgpool().find(ContactInvited.class) : invitedFriends;
				response.setStatus(INITIALIZED);
				mDefaultcallback.success(response);

			}
			catch (Exception e)
			{
				response.setStatus(ERROR);
				response.setMessage(e.getMessage());
				mDefaultcallback.failure(new Throwable());
			}

		}

		@Override
		public void failure(GlanceResponse caught)
		{
			mDefaultcallback.failure(new Throwable(caught.getMessage()));
		}
	}


	//NOTIFY FACEBOOK CONTACT INVITED CB
	private class notifyFacebookContactInvitedCB extends RentetiaCallBack
	{

		public notifyFacebookContactInvitedCB(Context context)
		{
			super(context);
			mAutoHandleLoaderSpinning = true;
		}

		@Override
		public void success(GlanceResponse response)
		{

		}

		@Override
		public void failure(GlanceResponse caught)
		{

		}
	}
}
