/*
 * Shows a paged list of suggested users held in a shared pool keyed by user id, and lets the
 * viewer open a profile or send a glance. onCreate empties the DiscoveredUser pool, builds the
 * list and the empty-state views in code, and sends the first usersuggested.list request; the
 * scroll listener sends more requests as the list nears its end. The adapter keeps no data of its
 * own and reads the pool on every call. Its rows are built by DiscoveredHolderBuilder, whose add
 * button calls apiGlanceRequest. The glance callback stores a GlancedUser, which the adapter then
 * uses to mark that row as selected.
 */
package com.rentetia.app.activities.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.activities.guestbook.adapters.EndlessScrollListener;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.City;
import com.rentetia.app.models.DiscoveredUser;
import com.rentetia.app.models.GlancedUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoverActivity extends GlanceActionBarFragmentActivity {
	@Override
	public String TAG() {
		return "discoverActivity";
	}

	/**
	 * The list of this instance, which SendGlanceCB notifies after a glance.
	 */
	private ListView mListView;
	/**
	 * Shown in place of the list when the DiscoveredUser pool is empty; emptyControl switches
	 * between the two views.
	 */
	private RelativeLayout mRelativeEmptyContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Emptying the pool first makes the first request go out with offset 0 and drops users
		// left from an earlier visit, because both the offset and the adapter read this pool's
		// size.
		ApplicationContext.cgpool().reset(DiscoveredUser.class);

		// action bar
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
		mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
		mActionBarDriver.getTitleTextView().setText(getString(R.string.DISCOVER_LABEL_TITLE));
		ApplicationContext.api(this);

		FrameLayout rootContainer = new FrameLayout(this);

		mRelativeEmptyContainer = new RelativeLayout(this);
		mRelativeEmptyContainer.setVisibility(View.GONE);

		TextView emptyMessageTextView = new TextView(this);
		RelativeLayout.LayoutParams rlpEmptyMessageTextView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rlpEmptyImageView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The image is centred, and the message is then bottom-aligned to the image, so the text
		// sits over the image's lower edge and is centred horizontally by its full width and
		// centre gravity.
		rlpEmptyImageView.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyMessageTextView.setId(R.id.empty_text_view);
		emptyMessageTextView.setTextAppearance(this, R.style.textViewDarkBold);
		emptyMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.h3_textsize));
		emptyMessageTextView.setGravity(Gravity.CENTER);

		ImageView emptyImageView = new ImageView(this);
		emptyImageView.setId(R.id.empty_image_view);
		emptyImageView.setBackgroundResource(R.drawable.img_nodata_friends);

		//aggiungo a text regole
		rlpEmptyMessageTextView.addRule(RelativeLayout.ALIGN_BOTTOM, emptyImageView.getId());

		//set all params
		emptyMessageTextView.setLayoutParams(rlpEmptyMessageTextView);
		emptyImageView.setLayoutParams(rlpEmptyImageView);

		FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		FrameLayout.LayoutParams relativeEmptyLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Wrapping content height with centre gravity places the empty block in the middle of the
		// frame rather than at its top.
		relativeEmptyLp.gravity = Gravity.CENTER;

		mListView = new ListView(this);
		// page and totalItemsCount are ignored, because apiCallUserDiscovered works out its own
		// offset from the pool size.
		mListView.setOnScrollListener(new EndlessScrollListener(5) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				apiCallUserDiscovered();
			}
		});
		mListView.setLayoutParams(listLp);
		mRelativeEmptyContainer.setLayoutParams(relativeEmptyLp);

		//add view to relativecontainer
		mRelativeEmptyContainer.addView(emptyImageView);
		mRelativeEmptyContainer.addView(emptyMessageTextView);

		rootContainer.addView(mListView);
		// Added after the list, so in the FrameLayout it is drawn above the list when both are
		// visible.
		rootContainer.addView(mRelativeEmptyContainer);
		// The response arrives asynchronously, and ApiCallbackUserDiscovered.success reads the
		// adapter from the list at that time; it checks for a null adapter.
		apiCallUserDiscovered();
		rootContainer.setLayoutParams(listLp);

		DiscoveredPeopleAdapter adpt = new DiscoveredPeopleAdapter();
		mListView.setAdapter(adpt);

	    setContentView(rootContainer);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false; //false per disabilitare la menu actionbar
	}

	@SuppressWarnings("unchecked")
	private void emptyControl() {

		// Called after each successful load, so the empty view appears only when the server
		// returned no users at all, not when a later page is empty.
		if ( ApplicationContext.cgpool().find(DiscoveredUser.class).isEmpty())
		{
			mListView.setVisibility(View.GONE);
			mRelativeEmptyContainer.setVisibility(View.VISIBLE);

		}else{

			mListView.setVisibility(View.VISIBLE);
			mRelativeEmptyContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Reached from DiscoveredHolderBuilder.onClick with the user id stored in the add button's pk
	 * tag; the result is handled by SendGlanceCB.
	 */
	public void apiGlanceRequest(String userId) {

		HashMap<String,String> params = new HashMap<String, String>();
		params.put("user_id", userId);

		ApplicationContext.api().
				requestAction("request.sendglance",params,
						new SendGlanceCB(this));
	}

	private class SendGlanceCB extends RentetiaCallBack {
		public SendGlanceCB(Context context) {super(context);}
		@Override
		public void success(GlanceResponse response) {

			GlancedUser glancedUser = new GlancedUser();
			// Expects the response data to be a JSON object with a "key" string (the user id) and
			// a "data" object that has a "name" string.
			glancedUser.userId = 	response.getData().getAsJsonObject().get("key").getAsString();
			glancedUser.timestamp = System.currentTimeMillis();
			glancedUser.name = 		response.getData().getAsJsonObject().
					get("data").getAsJsonObject().get("name").getAsString();

			// Keyed by user id, so a second glance at the same user replaces the entry instead of
			// adding one. After persist, notifyDataSetChanged makes getView look the user up
			// again, so the row gets selected = true and shows the added icon.
			ApplicationContext.cgpool().find(GlancedUser.class).
					put(glancedUser.userId, glancedUser);
			ApplicationContext.cgpool().persist(GlancedUser.class);

			DiscoveredPeopleAdapter adpt = ((DiscoveredPeopleAdapter)
					mListView.getAdapter());
			adpt.notifyDataSetChanged();
		}
		@Override
		public void failure(GlanceResponse caught) {
			// Only logs, so the row stays unselected and its add button keeps its click listener.
			Log.e("CGCallBack", "problema invio glance");
		}
	}

	private void apiCallUserDiscovered() {

		HashMap<String,String> params = new HashMap<String, String>();

		//aggiungo i dati al giusto parametro
		Me.getInstance().
				addLocationParameter(params);
		//aggiungo l'offset.
		params.put("offset", ApplicationContext.cgpool().find(DiscoveredUser.class).size() + "");

		// The flag is true only when the pool is empty, which means the first page or a page
		// requested after an empty result.
		ApplicationContext.api().
				requestAction("usersuggested.list",
						params, new ApiCallbackUserDiscovered(this,
								ApplicationContext.cgpool().find(DiscoveredUser.class).isEmpty()));
	}

	private class ApiCallbackUserDiscovered extends RentetiaCallBack {

		public ApiCallbackUserDiscovered(Context context, boolean handleSpinning) {
			// Hands RentetiaCallBack an AutoMap for DiscoveredUser. success and the adapter read
			// only the DiscoveredUser pool, so the listed users must be there by the time success
			// runs.
			super(context, true, handleSpinning, new AutoMap<?>[]{new AutoMap<DiscoveredUser>(DiscoveredUser.class)});
		}

		@Override
		public void success(GlanceResponse glanceResponse) {

			// Visibility is checked before the redraw so that an empty result hides the list.
			emptyControl();
			DiscoveredPeopleAdapter adpt = ((DiscoveredPeopleAdapter) mListView.getAdapter());
			//safety per il null pointer exception.
			if (adpt == null) {
				adpt = new DiscoveredPeopleAdapter();
			}
			adpt.notifyDataSetChanged();
		}

		/**
		 * Nothing changes on failure: after a failed first load the empty view stays hidden and
		 * the list shows no rows.
		 */
		@Override
		public void failure(GlanceResponse glanceResponse) {

		}
	}

	/**
	 * Each instance(ctx) call gives a builder of its own for that context, and onClick casts it to
	 * DiscoverActivity. Callers must therefore pass the activity, as getView does through the
	 * list's context.
	 */
	static class DiscoveredHolderBuilder extends HolderBuilder
			<DiscoveredHolderBuilder.DiscoveredUserHolder, DiscoveredUser>
			implements View.OnClickListener {

		private Context mCtx;

		/**
		 * Stored under onclick_key_tag so that the one shared onClick can tell the add button from
		 * the profile image.
		 */
		private final int GO_TO_PROFILE  					= 111114;
		private final int SELECT_IT								= 111115;

		/**
		 * These hold the views made by the latest createView on this builder, so that
		 * inflateComponents can hand them to the holder. Each getView makes a new builder, so rows
		 * do not share them.
		 */
		private ImageView mProfileImage;
		private TextView mNameTextView;
		private ImageButton mAddButton;
		private TextView mAgeTextView;

		private DiscoveredHolderBuilder() {}

		public static DiscoveredHolderBuilder instance(Context ctx) {

			DiscoveredHolderBuilder builder = new DiscoveredHolderBuilder();
			builder.mCtx = ctx ;
			return builder;
		}

		@Override
		protected View createView(ViewGroup parent, int layoutResource) {

			// Converts dp to pixels for the current density. For example, at density 2.0 the 40dp
			// bar becomes 80px, the add-button frame 80×80 and the icon inside it 40×40.
			int bottomBarHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					40,
					parent.getResources().getDisplayMetrics());

			int cellSpace = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					5,
					parent.getResources().getDisplayMetrics());

			int rowHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					190,
					parent.getResources().getDisplayMetrics());

			int textPadding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					1,
					parent.getResources().getDisplayMetrics());

			int textLeftPadding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					2,
					parent.getResources().getDisplayMetrics());

			// The outer wrapper lets mainLayout's bottom margin take effect, which leaves a 5dp
			// gap between the 190dp rows.
			FrameLayout wrapper = new FrameLayout(parent.getContext());
			FrameLayout mainLayout = new FrameLayout(parent.getContext());
			RelativeLayout bottomBarRelativeLayout = new RelativeLayout(parent.getContext());
			FrameLayout buttonAddFrameLayout = new FrameLayout(parent.getContext());

			mProfileImage = new ImageView(parent.getContext());
			mAddButton = new ImageButton(parent.getContext());
			mNameTextView = new TextView(parent.getContext());

			FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					rowHeight);
			FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					bottomBarHeight);
			FrameLayout.LayoutParams profileImageLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT

			);
			FrameLayout.LayoutParams addButtonLayoutParamsFrame = new FrameLayout.LayoutParams(
					bottomBarHeight,
					bottomBarHeight);
			FrameLayout.LayoutParams addButtonLayoutParams = new FrameLayout.LayoutParams(
					bottomBarHeight / 2,
					bottomBarHeight / 2);
			RelativeLayout.LayoutParams nameTextViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams txtYearsLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			mainLayout.setBackgroundColor(mCtx
					.getResources().getColor(R.color.cg_background));

			//regole sui layoutparams
			addButtonLayoutParamsFrame.gravity = Gravity.RIGHT|Gravity.BOTTOM;
			addButtonLayoutParams.gravity =  Gravity.CENTER;
			bottomBarLayoutParams.gravity = Gravity.BOTTOM;

			bottomBarRelativeLayout.setLayoutParams(bottomBarLayoutParams);
			buttonAddFrameLayout.setBackgroundResource(R.color.cg_white);
			buttonAddFrameLayout.setLayoutParams(addButtonLayoutParamsFrame);

			mProfileImage.setId(R.id.discovered_profile_imageview);
			mProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			mNameTextView.setId(R.id.discovered_name_textview);
			mNameTextView.setTextAppearance(parent.getContext(),R.style.textViewWhiteBold);
			mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimensionPixelSize(R.dimen.h3_textsize));
			mNameTextView.setPadding(textLeftPadding,textPadding,textPadding,0);

			mAgeTextView = new TextView(parent.getContext());
			mAgeTextView.setId(R.id.discovered_age_textview);
			mAgeTextView.setTextAppearance(parent.getContext(), R.style.textViewWhiteLight);
			mAgeTextView.setPadding(textLeftPadding, 0, textPadding, textPadding);
			mAgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX
					, parent.getResources().getDimensionPixelSize(R.dimen.h5_textsize));
			// Places the age line below the name; this works only because the name's id was set
			// earlier.
			txtYearsLayoutParams.addRule(RelativeLayout.BELOW,mNameTextView.getId());
			mAgeTextView.setLayoutParams(txtYearsLayoutParams);

			mProfileImage.setLayoutParams(profileImageLayoutParams);
			mAddButton.setLayoutParams(addButtonLayoutParams);
			mAddButton.setBackgroundResource(R.drawable.discovered_add_icon);
			mAddButton.setId(R.id.discovered_add_image_button);
			buttonAddFrameLayout.addView(mAddButton);

			mainLayoutParams.bottomMargin = cellSpace;
			mainLayout.setLayoutParams(mainLayoutParams);
			bottomBarRelativeLayout.addView(mNameTextView);
			bottomBarRelativeLayout.addView(mAgeTextView);
			bottomBarRelativeLayout.setBackgroundColor(mCtx.getResources().getColor
					(R.color.cg_bkg_dark_shadow));

			mainLayout.addView(mProfileImage);
			mainLayout.addView(bottomBarRelativeLayout);
			// The order of the addView calls is the drawing order: the photo at the bottom, the
			// dark bar over it, and the white add-button frame on top at the bottom right.
			mainLayout.addView(buttonAddFrameLayout);

			wrapper.addView(mainLayout);
			return wrapper;
		}

		@Override
		protected void inflateComponents(DiscoveredUserHolder holder,View v) {
			// Copies the views created by this same builder's createView, so createView must have
			// run on it before this call.
			holder.profileImage = mProfileImage;
			holder.nameTextView = mNameTextView;
			holder.ageTextView 	= mAgeTextView;

			holder.addButton 		= mAddButton;
		}

		@Override
		protected void reset() {
			// Clears the old user's click handlers from a recycled row; setEventsHandlersVolatile
			// attaches new ones for the current model.
			mHolder.profileImage.setBackgroundDrawable(null);
			mHolder.profileImage.setOnClickListener(null);
			mHolder.addButton.setOnClickListener(null);
		}

		@Override
		protected void init(DiscoveredUser model) {
			mHolder.nameTextView.setText(model.name);

			// Looks up the city by the model's cityId turned into a string, then capitalises its
			// first letter, so "milano" becomes "Milano"; the city must exist in the pool and have
			// a non-empty name.
			String cityName = ApplicationContext.cgpool().find(
					City.class).get(model.cityId + "").getName();

			cityName = cityName.substring(0,1).toUpperCase()+cityName.substring(1);

			// The age is shown only when it is strictly between 18 and 70. For example, "25" gives
			// "25 <age label> - Milano", while "18" or "70" gives just "Milano". age must parse as
			// an integer.
			String ageAndCity = (Integer.parseInt(model.age) > 18 &&
					Integer.parseInt(model.age) < 70)?
					model.age + " "+
							mCtx.getString(R.string.DISCOVER_FRIEND_LABEL_AGE)+ " - " + cityName
					:
					cityName;
			mHolder.ageTextView.setText(ageAndCity);

			//prendo l'url
			String urlImage = ApplicationContext.imagesManager().getImageRemoteUrl(
					model.userId, GlanceImagesManager.ImageSize.IMG_600x600);
			Picasso.with(mCtx).
					load(urlImage).
					placeholder(R.drawable.no_pic_profile_place_holder)
					.into(mHolder.profileImage);



		}

		@Override
		protected void setEventsHandlersVolatile() {
			super.setEventsHandlersVolatile();

			// selected was set by the adapter from the GlancedUser pool. A selected row gets the
			// added icon and no add listener, because reset already removed it, so the same user
			// cannot be glanced twice from the list.
			if (mModel.selected)
			{
				mHolder.addButton.setBackgroundResource(R.drawable.discovered_added_icon);

			}else{

				mHolder.addButton.setBackgroundResource(R.drawable.discovered_add_icon);

				mHolder.addButton.setOnClickListener(this);
				mHolder.addButton.setTag(R.string.onclick_key_tag,SELECT_IT);
				mHolder.addButton.setTag(R.string.pk_tag, mModel.userId);
			}

			mHolder.profileImage.setTag(R.string.onclick_key_tag,GO_TO_PROFILE);
			mHolder.profileImage.setTag(R.string.pk_tag, mModel.userId);
			mHolder.profileImage.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			// A view with no action tag is treated as a profile tap, and a missing pk tag leaves
			// pk as "".
			Integer source = (v.getTag(R.string.onclick_key_tag) != null)?
					(Integer) v.getTag(R.string.onclick_key_tag)
					:
					GO_TO_PROFILE;
			//chiave primaria da utilizzare per la modifica
			String pk = ""; //di default
			if (v.getTag(R.string.pk_tag) != null)
				pk = (String) v.getTag(R.string.pk_tag);

			// Switching on the unboxed Integer works because both tag fields are final ints set
			// from constants, which makes them compile-time constants usable as case labels.
			switch(source){
				// semplice ciclo switch per capire di quale bottone ho bisogno
				case SELECT_IT:
					((DiscoverActivity)mCtx).
							apiGlanceRequest(pk);
					break;
				case GO_TO_PROFILE:
					// Finds the pooled user by the tagged id and sends the profile screen that
					// user's toGlanceUser() under the input_object key.
					Intent gotoProfile = new Intent(mCtx, ProfileActivity.class);
					gotoProfile.putExtra(mCtx.getString(R.string.input_object),
							ApplicationContext.cgpool()
									.find(DiscoveredUser.class).get(pk).toGlanceUser());
					mCtx.startActivity(gotoProfile);
					break;
				default:
					break;
			}
		}

		public static class DiscoveredUserHolder {

			public ImageView profileImage;
			public ImageButton addButton;
			public TextView nameTextView;
			public TextView ageTextView;

		}

	}

	/**
	 * Holds no list of its own: each method copies the pool's values into a new list, so row order
	 * follows the pool map's iteration order, and positions agree between calls only while the
	 * pool stays unchanged.
	 */
	private static class DiscoveredPeopleAdapter extends BaseAdapter {
		private Context mContext;

		@Override
		public int getCount() {
			return ApplicationContext.cgpool().find(DiscoveredUser.class).size();
		}

		@Override
		public DiscoveredUser getItem(int position) {

			DiscoveredUser discoveredUser = (new ArrayList<>(
					ApplicationContext.cgpool().find(DiscoveredUser.class).values()))
					.get(position);
			//controllo se è selected
			@SuppressWarnings("unchecked")
			GlancedUser glancedUser  = ApplicationContext.cgpool().find(GlancedUser.class).get(discoveredUser.userId);

			// selected is worked out again on every lookup, so a glance stored by SendGlanceCB
			// shows up the next time the row is read.
			discoveredUser.selected =(glancedUser != null);

			return discoveredUser;
		}

		@Override
		public long getItemId(int position) {

			// The row id is the user id parsed as a long, so user ids must be numeric strings.
			return Long.parseLong(((DiscoveredUser)(new ArrayList(
					ApplicationContext.cgpool().find(DiscoveredUser.class).
							values())).get(position)).userId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiscoveredUser discoveredUser = (new ArrayList<>(
					ApplicationContext.cgpool().find(DiscoveredUser.class).
							values())).get(position);

			@SuppressWarnings("unchecked")
			GlancedUser glancedUser = ApplicationContext.cgpool().find(GlancedUser.class).get(discoveredUser.userId);
			discoveredUser.selected = (glancedUser != null);
			// A new builder is made for each row using the list's context, which is this activity,
			// so the cast to DiscoverActivity in onClick holds.
			return DiscoveredHolderBuilder.instance(parent.getContext()).
					build(parent, convertView, discoveredUser,-1);

		}
	}
}
