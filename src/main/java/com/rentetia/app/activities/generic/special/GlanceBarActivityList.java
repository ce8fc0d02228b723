/*
 * List-screen base built on the action bar activity, where subclasses supply a query field and an
 * empty-result wrapper. attachHandlers() wires the field so every text change calls applyFilter(),
 * and the visibility helpers swap between the list and the wrapper by item count. Because the
 * parent bootstrap() attaches handlers last, text the screen sets during mapping or init does not
 * reach applyFilter().
 */
package com.rentetia.app.activities.generic.special;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;

import org.droidparts.widget.ClearableEditText;

/**
 * Generic filterAdapter activity.
 * It handle the filtering of the query and apply to the listayout
 */
public abstract class GlanceBarActivityList extends GlanceActionBarFragmentActivity {


    @Override
    public void attachHandlers() {
        // A null query field means the screen has no filter and no watcher is added.
        if (queryEditText() != null) {
            queryEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Called on every edit with the framework's change positions; the default
                    // applyFilter() is empty, so filtering happens only where a subclass overrides
                    // it.
                    applyFilter(s, start, before, count);
                }
            });
        }
        super.attachHandlers();
    }

    ;

    public void applyFilter(CharSequence s, int start, int before, int count) {
    }


    /**
     * Toggle the main wrapper visibility (if present)
     * between visible and gone
     */
    public void noResultToggle() {
        if (emptyRowWrapper() != null) {

            // Only VISIBLE and GONE swap; an INVISIBLE wrapper is left as it is.
            switch (emptyRowWrapper().getVisibility()) {
                case View.VISIBLE:
                    emptyRowWrapper().setVisibility(View.GONE);
                    break;
                case View.GONE:
                    // Falls through into default, which only breaks, so this adds no extra effect.
                    emptyRowWrapper().setVisibility(View.VISIBLE);
                default:
                    break;
            }
            emptyRowWrapper().invalidate();
        }


    }


    /**
     * Set the main wrapper visibility
     */
    public void noResultVisibility(int visibility) {
        // Unlike noResultToggle(), there is no null check, so emptyRowWrapper() must return a view
        // here.
        emptyRowWrapper().setVisibility(visibility);
        emptyRowWrapper().invalidate();
    }

    public void emptyControl(ListView listview, int adaptercount) {
        // A count of 0 shows the wrapper and hides the list; a count of 3 hides the wrapper and
        // shows the list, and negative counts take that branch too.
        if (adaptercount == 0) {
            noResultVisibility(RelativeLayout.VISIBLE);
            listview.setVisibility(View.GONE);
        } else {
            noResultVisibility(RelativeLayout.GONE);
            listview.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Same swap as emptyControl(), for content wrapped in a SwipeRefreshLayout.
     */
    public void emptyControlScrollable(SwipeRefreshLayout scrollableView, int adaptercount) {
        if (adaptercount == 0) {
            noResultVisibility(RelativeLayout.VISIBLE);
            scrollableView.setVisibility(View.GONE);
        } else {
            noResultVisibility(RelativeLayout.GONE);
            scrollableView.setVisibility(View.VISIBLE);
        }
    }



    public abstract RelativeLayout emptyRowWrapper();

    public abstract ClearableEditText queryEditText();

}
