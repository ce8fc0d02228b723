package com.rentetia.app.activities.friends;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.rentetia.app.R;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.utils.ApplicationContext;

/**
 * This activity hosts the friends list fragment.
 * 
 */
public class FriendsActivity extends GlanceActionBarFragmentActivity {
	@Override
	public String TAG() {
		return "FriendsActivity";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is required for the action bar
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// The frame gets a fixed id so the fragment transaction below has a container to add
		// into, and the fragment restored after a recreation finds it again.
		int containerId = R.id.friends_fragment_container;
		frame.setId(containerId);
		// Handling the Action Bar
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
		mActionBarDriver.getTitleTextView().setText(R.string.FRIENDS_LABEL_TITLE);
		mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Only on a fresh start: after recreation the fragment manager restores the fragment it
		// already added, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			android.app.Fragment newFragment = new FriendsFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(containerId, newFragment).commit();
		}
	}

	// When leaving while the conversations page is shown, the conversations
	// fragment is told that the conversation has been hidden.
	@Override
	public void onBackPressed() {
		// This runs before super.onBackPressed() finishes the activity; page index 3 of the main
		// pager is the one treated as the conversations page.
		if (ApplicationContext.mainPagerActivity != null
				&& ApplicationContext.mainPagerActivity.viewPager.getCurrentItem() == MainHostActivity.TAB_MESSAGE)
			ConversationsFragment.me.apiCallConversationHiddenAsync();
		super.onBackPressed();
	}
}
