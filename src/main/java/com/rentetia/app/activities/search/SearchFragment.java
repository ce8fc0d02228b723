/*
 * Walks the user through a five-step search questionnaire built entirely in code, showing one list
 * page per step, and sends the chosen answers as a single request. Each page is a list of
 * SearchElement rows kept in mSearchElements under the string form of its index. loadPage copies
 * the current page into the static sPageSearchElements, which the static SearchAdapter reads and
 * renders through two shared row builders, one for titles and one for options. A click on an
 * option stores its property and value in mParams, then either moves to the next page or, on the
 * last page, posts the answers with SearchCB. On success the list gives way to a result panel, and
 * its buttons bring the questionnaire back at its first page.
 */
package com.rentetia.app.activities.search;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.discover.DiscoverActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the host's back-press listener, the list's item click listener and the click listener
 * for both result buttons; all three roles read or change mCurrentPage to decide which page is
 * shown.
 */
public class SearchFragment extends Fragment implements MainHostActivity.IBackPressedListener, AdapterView.OnItemClickListener, View.OnClickListener {
	// ------------------------------------------------------------------------
	// NESTED CLASS(ES)
	// ------------------------------------------------------------------------

	private static class SearchElement {

		/**
		 * Drawable shown as the row icon, or -1 for a title row; the adapter and onItemClick both
		 * branch on this sentinel, so no option row may use -1.
		 */
		private int mImgResource;
		private String mLabel = "";
		/**
		 * Request parameter name and value for an option row; both stay null for titles built with
		 * the two-argument constructor.
		 */
		private String mProperty;
		private String mValue;

		SearchElement(int resource, String label) {
			mImgResource = resource;
			mLabel = label;
		}

		SearchElement(int resource, String label, String property, String value) {
			mImgResource = resource;
			mLabel = label;
			mProperty = property;
			mValue = value;
		}

		/**
		 * Parses the stored value with Integer.parseInt, so it throws NumberFormatException for
		 * non-numeric values such as "tram" on the network page and for the null value of a title
		 * row.
		 */
		public int toInt() {
			return Integer.parseInt(mValue);
		}
	}

	/**
	 * Builds option rows: an icon and a label inside a darker band, placed in a beige frame, where
	 * the band's bottom margin leaves a strip of beige between rows.
	 */
	private static class SearchHolderOptions extends HolderBuilder<SearchHolderOptions.ViewHolder, SearchElement> {

		/**
		 * One builder serves every option row; instance creates it on first use and returns the
		 * same object after that.
		 */
		private static SearchHolderOptions sINSTANCE;
		private ImageView mIconImageView;
		private TextView mLabelTextView;
		private FrameLayout mainWrapperLayout;

		public static SearchHolderOptions instance() {
			sINSTANCE = sINSTANCE == null ? new SearchHolderOptions() : sINSTANCE;
			return sINSTANCE;
		}

		@Override
		protected View createView(ViewGroup parent, int layoutResource) {
			// Converts the dp constants to pixels using the screen density and truncates the
			// result; for example sRowHeight 45 dp at density 2.0 gives 90 px, and the 22 dp icon
			// at density 1.5 gives 33 px.
			int iconHeightWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sRowIconHeightWidth, parent.getResources().getDisplayMetrics());
			int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sRowHeight, parent.getResources().getDisplayMetrics());
			int marginbottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sRowBottomSpace, parent.getResources().getDisplayMetrics());
			int iconMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sRowMarginIcon, parent.getResources().getDisplayMetrics());

			mainWrapperLayout = new FrameLayout(parent.getContext());
			mainWrapperLayout.setBackgroundResource(R.color.cg_beige);
			RelativeLayout containerLayout = new RelativeLayout(parent.getContext());
			containerLayout.setBackgroundColor(parent.getContext().getResources().getColor(R.color.cg_beige_dark));
			// The band is full width with a fixed row height; its bottom margin is set just below,
			// after setLayoutParams, but on the same params object, so it still applies when the
			// row is laid out.
			FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
			containerLayout.setLayoutParams(containerLP);
			containerLP.bottomMargin = marginbottom;

			RelativeLayout.LayoutParams mLabelLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams mImageViewLP = new RelativeLayout.LayoutParams(iconHeightWidth, iconHeightWidth);
			mImageViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
			mImageViewLP.setMargins(iconMargins, iconMargins, iconMargins, iconMargins);

			mIconImageView = new ImageView(parent.getContext());
			// The icon needs an id because the label's RIGHT_OF rule refers to it; RelativeLayout
			// resolves rules by id, so adding the label to the container before the icon is fine.
			mIconImageView.setId(R.id.search_row_image_icon);
			mIconImageView.setScaleType(ImageView.ScaleType.CENTER);
			mLabelTextView = new TextView(parent.getContext());
			mLabelTextView.setId(R.id.search_row_label_tv);

			mLabelLP.addRule(RelativeLayout.RIGHT_OF, mIconImageView.getId());

			mIconImageView.setLayoutParams(mImageViewLP);
			mLabelTextView.setLayoutParams(mLabelLP);
			// Style the text element, row text view
			mLabelTextView.setTextAppearance(parent.getContext(), R.style.textViewDarkLight);
			mLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimensionPixelSize(R.dimen.h3_textsize));
			mLabelTextView.setGravity(Gravity.CENTER_VERTICAL);

			containerLayout.addView(mLabelTextView);
			containerLayout.addView(mIconImageView);
			mainWrapperLayout.addView(containerLayout);
			return mainWrapperLayout;
		}

		@Override
		protected void inflateComponents(ViewHolder holder, View v) {

			// Hands the holder the views stored by the latest createView instead of finding them
			// in v, so they match v only when the createView call for v was the most recent one.
			holder.iconImageView = mIconImageView;
			holder.labelTextView = mLabelTextView;
		}

		@Override
		protected void reset() {

		}

		@Override
		protected void init(SearchElement model) {
			// The icon drawable is set as the view background, which is drawn to fill the fixed
			// square size chosen in createView.
			mHolder.iconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mHolder.iconImageView.setBackgroundResource(model.mImgResource);
			mHolder.labelTextView.setText(model.mLabel);
		}

		public static class ViewHolder {
			public ImageView iconImageView;
			public TextView labelTextView;
		}
	}

	/**
	 * Builds title rows: a larger bold label in a fixed-height band with equal top and bottom
	 * margins and a left indent.
	 */
	private static class SearchHolderTitle extends HolderBuilder<SearchHolderTitle.ViewHolder, SearchElement> {

		private static SearchHolderTitle sINSTANCE;
		private TextView mTextView;
		private FrameLayout mainWrapperLayout;
		private Context mCtx;

		private SearchHolderTitle(Context ctx) {
			mCtx = ctx;
		}

		/**
		 * Creates the shared builder on first use; the context passed on that first call is the
		 * one stored, and the arguments of later calls are ignored.
		 */
		public static SearchHolderTitle instance(Context ctx) {
			sINSTANCE = sINSTANCE == null ? new SearchHolderTitle(ctx) : sINSTANCE;
			return sINSTANCE;
		}

		@Override
		protected View createView(ViewGroup parent, int layoutResource) {
			// Uses the same dp-to-pixel conversion as the option rows; sTitleBottomTop supplies
			// both the top and bottom margin, so 8 dp at density 2.0 adds 16 px above and 16 px
			// below the title.
			int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sTitleHeight, parent.getResources().getDisplayMetrics());
			int titleBottomSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sTitleBottomTop, parent.getResources().getDisplayMetrics());
			int titleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sTitleMarginleft, parent.getResources().getDisplayMetrics());
			mainWrapperLayout = new FrameLayout(parent.getContext());
			RelativeLayout containerLayout = new RelativeLayout(parent.getContext());
			FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
			containerLP.bottomMargin = titleBottomSpace;
			containerLP.topMargin = titleBottomSpace;
			containerLP.leftMargin = titleMargin;
			containerLayout.setLayoutParams(containerLP);
			mTextView = new TextView(parent.getContext());
			mTextView.setId(R.id.search_row_label_tv);
			mTextView.setTextAppearance(parent.getContext(), R.style.textViewDarkBold);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimensionPixelSize(R.dimen.h2_textsize));

			containerLayout.addView(mTextView);
			mainWrapperLayout.addView(containerLayout);
			return mainWrapperLayout;
		}

		@Override
		protected void inflateComponents(ViewHolder holder, View v) {
			// Title rows keep only the label, taken from the latest createView in the same way as
			// in the option builder.
			holder.labelTextView = mTextView;
		}

		@Override
		protected void reset() {

		}

		@Override
		protected void init(SearchElement model) {
			mHolder.labelTextView.setText(model.mLabel);
		}

		public static class ViewHolder {
			public TextView labelTextView;
		}
	}

	/**
	 * Handles the reply to the search request; it is an inner class because it switches the
	 * fragment's own panels and page index.
	 */
	private class SearchCB extends RentetiaCallBack {

		public SearchCB(Context context) {
			super(context);
		}

		@Override
		public void success(GlanceResponse response) {
			// A success swaps the questionnaire for the result panel and rewinds the index to 0,
			// so a later back press reports exit; the list contents themselves are reloaded only
			// where loadPage is called, in the button and visibility handlers.
			mWrapperResultLayout.setVisibility(View.VISIBLE);
			mSearchRoot.setVisibility(View.GONE);
			mCurrentPage = 0;
		}

		@Override
		public void failure(GlanceResponse response) {
			// Shows a generic error toast and leaves the list on the last page, so picking an
			// option again sends a new request.
			GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, getActivity());
		}
	}

	/**
	 * The adapter keeps no state of its own and reads whatever list sPageSearchElements holds, so
	 * loadPage must replace that list before it calls notifyDataSetChanged.
	 */
	private static class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sPageSearchElements.size();
		}

		@Override
		public SearchElement getItem(int position) {
			return sPageSearchElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchElement se = getItem(position);
			View view;
			// The -1 sentinel selects the title builder, and any other value is a drawable id that
			// gets an option row; both builder calls pass -1 as the layout resource, which neither
			// createView reads.
			switch (se.mImgResource) {
				case -1:
					view = SearchHolderTitle.instance(parent.getContext()).build(parent, convertView, se, -1);

					break;
				default:
					view = SearchHolderOptions.instance().build(parent, convertView, se, -1);
			}
			return view;

		}

	}
	// ------------------------------------------------------------------------
	// CONSTANT(S)
	// ------------------------------------------------------------------------

	static final int sHeaderHeight = 110;
	/**
	 * These sizes are in dp and are turned into pixels with TypedValue.applyDimension where they
	 * are used; sResultImageViewTopMargin is the exception, because it is assigned to a margin
	 * directly and so counts as pixels.
	 */
	static final int sLeftRightMargin = 10;
	static final int sResultImageViewTopMargin = 50;
	static final int sRowBottomSpace = 5;
	static final int sRowHeight = 45;
	static final int sRowIconHeightWidth = 22;
	static final int sRowMarginIcon = 10;
	static final int sTitleBottomTop = 8;
	static final int sTitleHeight = 45;
	static final int sTitleMarginleft = 15;
	static final int sTopRowMargin = 10;
	// ------------------------------------------------------------------------
	// STATIC FIELD(S)
	// ------------------------------------------------------------------------
	private static ArrayList<SearchElement> sPageSearchElements = new ArrayList<>();
	// ------------------------------------------------------------------------
	// INSTANCE FIELD(S)
	// ------------------------------------------------------------------------

	private int mCurrentPage;
	/**
	 * Index of the final page; it ends at 4 after onCreateView, and when the current page reaches
	 * it an option click sends the request instead of advancing.
	 */
	private int mLastPage;
	private ListView mListView;
	private Button mNearbyButton;
	private Button mSearchAgainButton;
	/**
	 * Pages are keyed by the string form of their index, "0" to "4"; every lookup builds the same
	 * string, and an index outside that range yields null.
	 */
	private HashMap<String, ArrayList<SearchElement>> mSearchElements;
	/**
	 * The questionnaire (header plus list) and the result panel are stacked in one frame; each
	 * handler that changes them shows one and hides the other.
	 */
	RelativeLayout mSearchRoot;
	FrameLayout mWrapperResultLayout;
	/**
	 * Collected answers, one entry per property; choosing a property again, such as sex after
	 * going back, replaces the earlier value.
	 */
	HashMap<String, String> mParams = new HashMap<>();

	// ------------------------------------------------------------------------
	// FRAGMENT LIFE CYCLE METHOD(S)
	// ------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts the header height and margins from dp; at density 2.0 the 110 dp header becomes
		// 220 px and the 10 dp margins become 20 px.
		int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sHeaderHeight, getResources().getDisplayMetrics());
		int leftRigthMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sLeftRightMargin, getResources().getDisplayMetrics());
		int topRowMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sTopRowMargin, getResources().getDisplayMetrics());

		mSearchElements = new HashMap<>();

		// mLastPage is raised as each page is stored, so it ends as the index of the last page
		// added, which is 4.
		mLastPage = 0;
		ArrayList<SearchElement> page1 = new ArrayList<>();
		// Every page starts with a title element made with -1 and continues with options; the
		// title row does not react to clicks because onItemClick skips -1.
		page1.add(new SearchElement(-1, getString(R.string.SEARCH_LABEL_STEP1_SEX_TITLE)));
		page1.add(new SearchElement(R.drawable.search_female, getString(R.string.GENERIC_ENUM_DATA_SEX_WOMAN), "sex", "0"));
		page1.add(new SearchElement(R.drawable.search_male, getString(R.string.GENERIC_ENUM_DATA_SEX_MAN), "sex", "1"));
		mSearchElements.put("" + mLastPage, page1);

		ArrayList<SearchElement> page2 = new ArrayList<>();
		// Pages 2 to 5 choose their title from the current user's sex: a stored "f" selects the
		// _MALE string, and any other value selects the _FEMALE one.
		page2.add(new SearchElement(-1, getString(Me.getInstance().current().sex.equals("f") ? (R.string.SEARCH_LABEL_STEP2_HAIR_TITLE_MALE) : (R.string.SEARCH_LABEL_STEP2_HAIR_TITLE_FEMALE))));
		page2.add(new SearchElement(R.drawable.search_hair, getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BROWN), "hair_color", "1"));
		page2.add(new SearchElement(R.drawable.search_hair, getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_RED), "hair_color", "3"));
		page2.add(new SearchElement(R.drawable.search_hair, getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BLACK), "hair_color", "4"));
		page2.add(new SearchElement(R.drawable.search_hair, getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_WHITE), "hair_color", "5"));
		page2.add(new SearchElement(R.drawable.search_hair, getString(R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BLONDE), "hair_color", "0"));
		// This option shows the WHERE_OTHER label but is sent as hair_color with the value "10".
		page2.add(new SearchElement(R.drawable.search_hair, getString(R.string.GENERIC_ENUM_DATA_WHERE_OTHER), "hair_color", "10"));
		mLastPage = 1;
		mSearchElements.put("" + mLastPage, page2);

		ArrayList<SearchElement> page3 = new ArrayList<>();
		mLastPage = 2;
		page3.add(new SearchElement(-1, getString(Me.getInstance().current().sex.equals("f") ? R.string.SEARCH_LABEL_STEP3_AGE_TITLE_MALE : R.string.SEARCH_LABEL_STEP3_AGE_TITLE_FEMALE)));
		page3.add(new SearchElement(R.drawable.search_age, getString(R.string.GENERIC_ENUM_DATA_AGE_RANGE_16_20), "age_range", "4"));
		page3.add(new SearchElement(R.drawable.search_age, getString(R.string.GENERIC_ENUM_DATA_AGE_RANGE_20_30), "age_range", "5"));
		page3.add(new SearchElement(R.drawable.search_age, getString(R.string.GENERIC_ENUM_DATA_AGE_RANGE_30_45), "age_range", "6"));
		page3.add(new SearchElement(R.drawable.search_age, getString(R.string.GENERIC_ENUM_DATA_AGE_RANGE_OVER_45), "age_range", "7"));
		mSearchElements.put("" + mLastPage, page3);

		ArrayList<SearchElement> page4 = new ArrayList<>();
		mLastPage = 3;
		page4.add(new SearchElement(-1, getString(Me.getInstance().current().sex.equals("f") ? (R.string.SEARCH_LABEL_STEP4_WHEN_TITLE_MALE) : (R.string.SEARCH_LABEL_STEP4_WHEN_TITLE_FEMALE))));
		page4.add(new SearchElement(R.drawable.search_when, getString(R.string.GENERIC_ENUM_DATA_TIME_RANGE_TODAY), "date_offset", "0"));
		page4.add(new SearchElement(R.drawable.search_when, getString(R.string.GENERIC_ENUM_DATA_TIME_RANGE_LAST_WEEK), "date_offset", "1"));
		page4.add(new SearchElement(R.drawable.search_when, getString(R.string.GENERIC_ENUM_DATA_TIME_RANGE_LAST_MONTH), "date_offset", "2"));
		page4.add(new SearchElement(R.drawable.search_when, getString(R.string.GENERIC_ENUM_DATA_TIME_RANGE_TIMEAGO), "date_offset", "3"));
		mSearchElements.put("" + mLastPage, page4);

		ArrayList<SearchElement> page5 = new ArrayList<>();
		mLastPage = 4;
		page5.add(new SearchElement(-1, getString(Me.getInstance().current().sex.equals("f") ? (R.string.SEARCH_LABEL_STEP5_WHERE_TITLE_MALE) : (R.string.SEARCH_LABEL_STEP5_WHERE_TITLE_FEMALE))));
		page5.add(new SearchElement(R.drawable.search_where_tram, getString(R.string.GENERIC_ENUM_DATA_WHERE_TRAM), "network", "tram"));
		page5.add(new SearchElement(R.drawable.search_where_bus, getString(R.string.GENERIC_ENUM_DATA_WHERE_PULLMAN), "network", "bus"));
		page5.add(new SearchElement(R.drawable.search_where_metro, getString(R.string.GENERIC_ENUM_DATA_WHERE_METRO), "network", "subtrain"));
		page5.add(new SearchElement(R.drawable.search_where_metro, getString(R.string.GENERIC_ENUM_DATA_WHERE_OTHER), "network", "other"));

		mSearchElements.put("" + mLastPage, page5);
		// The root frame stacks the questionnaire first and the result panel over it; the panel is
		// set to GONE at the end of this method until a search succeeds.
		FrameLayout rootLayout = new FrameLayout(getActivity());
		mSearchRoot = new RelativeLayout(getActivity());
		mWrapperResultLayout = new FrameLayout(getActivity());
		RelativeLayout centeredRelativeLayout = new RelativeLayout(getActivity());
		FrameLayout.LayoutParams centeredLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		centeredRelativeLayout.setLayoutParams(centeredLP);
		// Adds side padding and a bottom padding of three row margins; with 10 dp at density 2.0
		// that gives 20 px on each side and 60 px at the bottom.
		centeredRelativeLayout.setPadding(leftRigthMargin, 0, leftRigthMargin, topRowMargin * 3);
		RelativeLayout.LayoutParams resultImageViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams resultTextViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams resultSubTextViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams searchButtonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams nearbyButtonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView resultImageView = new ImageView(getActivity());
		resultImageView.setId(R.id.search_result_header_img);
		resultImageView.setBackgroundResource(R.drawable.search_result);
		resultImageView.setLayoutParams(resultImageViewLp);
		TextView resultTextView = new TextView(getActivity());
		resultTextView.setId(R.id.search_result_text_view);
		resultTextView.setLayoutParams(resultTextViewLp);
		resultTextView.setText(getString(R.string.SEARCH_LABEL_COMPLETED_TITLE));
		TextView resultSubTextView = new TextView(getActivity());
		resultSubTextView.setId(R.id.search_retult_sub_text_view);
		resultSubTextView.setLayoutParams(resultSubTextViewLp);
		resultSubTextView.setText(getString(R.string.SEARCH_LABEL_COMPLETED_TEXT));
		resultTextView.setTextAppearance(getActivity(), R.style.textViewDarkBold);
		resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.h2_textsize));
		resultSubTextView.setTextAppearance(getActivity(), R.style.textViewDarkLight);
		resultSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.h3_textsize));
		resultSubTextView.setGravity(Gravity.CENTER);
		mSearchAgainButton = new Button(getActivity());
		// Both buttons get generated ids because onClick compares ids and the search button's
		// ABOVE rule needs the nearby button's id.
		mSearchAgainButton.setId(ApplicationContext.generateViewId());
		mNearbyButton = new Button(getActivity());
		mSearchAgainButton.setOnClickListener(this);
		mNearbyButton.setOnClickListener(this);
		mNearbyButton.setId(ApplicationContext.generateViewId());
		mNearbyButton.setText(R.string.PEOPLE_AROUND);
		mSearchAgainButton.setText(R.string.SEARCH_BUTTON_NEW_SEARCH);
		mNearbyButton.setTextAppearance(getActivity(), R.style.textViewWhiteLight);
		mSearchAgainButton.setTextAppearance(getActivity(), R.style.textViewWhiteLight);
		mSearchAgainButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.h3_textsize));
		mSearchAgainButton.setBackgroundResource(R.drawable.button_green);
		mNearbyButton.setBackgroundResource(R.drawable.orange_button);
		mNearbyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.h3_textsize));
		searchButtonLp.topMargin = topRowMargin;
		nearbyButtonLp.topMargin = topRowMargin;
		mSearchAgainButton.setLayoutParams(searchButtonLp);
		mNearbyButton.setLayoutParams(nearbyButtonLp);
		// These margins are raw pixel values rather than dp, so their size on screen changes with
		// density.
		resultImageViewLp.topMargin = sResultImageViewTopMargin;
		resultImageViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		resultTextViewLp.topMargin = 75;
		resultTextViewLp.addRule(RelativeLayout.BELOW, resultImageView.getId());
		resultTextViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		resultSubTextViewLp.leftMargin = 100;
		resultSubTextViewLp.rightMargin = 100;
		resultSubTextViewLp.addRule(RelativeLayout.BELOW, resultTextView.getId());
		resultSubTextViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		searchButtonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The new-search button sits directly above the nearby button, which is pinned to the
		// bottom of the padded panel.
		searchButtonLp.addRule(RelativeLayout.ABOVE, mNearbyButton.getId());
		nearbyButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nearbyButtonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		centeredRelativeLayout.addView(resultImageView);
		centeredRelativeLayout.addView(resultTextView);
		centeredRelativeLayout.addView(resultSubTextView);
		centeredRelativeLayout.addView(mSearchAgainButton);
		centeredRelativeLayout.addView(mNearbyButton);
		mWrapperResultLayout.addView(centeredRelativeLayout);
		RelativeLayout.LayoutParams ImageHeaderLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		RelativeLayout.LayoutParams listLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSearchRoot.setBackgroundColor(getResources().getColor(R.color.cg_beige));
		ImageView headerImageView = new ImageView(getActivity());
		headerImageView.setId(R.id.search_header_img);
		headerImageView.setBackgroundResource(R.drawable.search_header);
		mListView = new ListView(getActivity());
		// The alpha set here no longer matters once setDivider installs the transparent divider
		// further down.
		mListView.getDivider().setAlpha(100);
		mListView.setLayoutParams(listLp);
		// listLp is changed after setLayoutParams, but it is the same object, so the BELOW rule
		// still places the list under the header.
		listLp.addRule(RelativeLayout.BELOW, headerImageView.getId());
		headerImageView.setLayoutParams(ImageHeaderLp);
		mSearchRoot.addView(headerImageView);
		mSearchRoot.addView(mListView);
		// Page 0 is published to the static list before the adapter is attached, so the first
		// getCount already sees the first step.
		sPageSearchElements = mSearchElements.get("" + mCurrentPage);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(new SearchAdapter());

		ColorDrawable divider = new ColorDrawable(getResources().getColor(android.R.color.transparent));

		mListView.setDivider(divider);
		mWrapperResultLayout.setVisibility(View.GONE);
		rootLayout.addView(mSearchRoot);
		rootLayout.addView(mWrapperResultLayout);
		return rootLayout;
	}
	// ------------------------------------------------------------------------
	// CALLBACK(S)
	// ------------------------------------------------------------------------

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		// Runs when the host hides or shows the fragment; mSearchRoot is null before onCreateView,
		// so the reset to page 0 happens only once the views exist.
		if (!visible && mSearchRoot != null) {
			mWrapperResultLayout.setVisibility(View.GONE);
			mSearchRoot.setVisibility(View.VISIBLE);
			mCurrentPage = 0;
			loadPage();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only on the first page; on any later page it steps back one page and
		// returns false.
		boolean shouldExit = false;
		if (mCurrentPage == 0) {

			shouldExit = true;
		} else {
			previousPage();
		}
		return shouldExit;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Titles do not respond to clicks
		SearchElement se = sPageSearchElements.get(position);
		// Example: choosing the woman option on page 0 stores sex=0 and shows page 1; choosing bus
		// on page 4, the last page, stores network=bus and sends the request while the list stays
		// on page 4.
		if (se.mImgResource != -1) {
			mParams.put(se.mProperty, se.mValue);
			if (mCurrentPage == mLastPage) {
				apiCallSearch();
			} else {
				nextPage();

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons hide the result panel and reload the first page into the list.
		if (v.getId() == mSearchAgainButton.getId()) {
			// mParams is not emptied here, so earlier answers stay and each is replaced as its
			// property is chosen again.
			mWrapperResultLayout.setVisibility(View.GONE);
			mSearchRoot.setVisibility(View.VISIBLE);
			mCurrentPage = 0;
			loadPage();
		} else if (v.getId() == mNearbyButton.getId()) {
			mWrapperResultLayout.setVisibility(View.GONE);
			mSearchRoot.setVisibility(View.VISIBLE);
			mCurrentPage = 0;
			loadPage();
			// The nearby button also opens DiscoverActivity, after the questionnaire behind it has
			// been reset.
			Intent i = new Intent(getActivity(), DiscoverActivity.class);
			getActivity().startActivity(i);
		}
	}

	// ------------------------------------------------------------------------
	// GUI RELATED METHOD(S)
	// ------------------------------------------------------------------------

	private void apiCallSearch() {
		// Sends the collected answers as the search.insert action; SearchCB then shows either the
		// result panel or a toast.
		ApplicationContext.api(getActivity()).requestAction("search.insert", mParams, new SearchCB(getActivity()));
	}

	private void loadPage() {
		// Replaces the shared list with the current page's list, and notifyDataSetChanged then
		// makes the ListView ask the adapter again; an index outside 0..4 would give null here and
		// break getCount.
		sPageSearchElements = mSearchElements.get("" + mCurrentPage);
		((SearchAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	// ------------------------------------------------------------------------
	// METHOD(S)
	// ------------------------------------------------------------------------
	private void nextPage() {
		// nextPage runs only while mCurrentPage is below mLastPage, and previousPage only while it
		// is above 0, so together with the resets to 0 the index stays within 0..4 and loadPage
		// always finds a page.
		mCurrentPage++;
		loadPage();
	}

	private void previousPage() {
		mCurrentPage--;
		loadPage();
	}
}
