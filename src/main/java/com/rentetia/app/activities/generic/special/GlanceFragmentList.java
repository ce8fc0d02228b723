/*
 * Fragment counterpart of the list activity base, where subclasses provide a query field and an
 * empty-result wrapper. attachHandlers() forwards every text change to applyFilter(), and the
 * helpers switch between the list and the wrapper by item count. The fragment's bootstrap()
 * attaches handlers before mapObjectsOnGui() and init(), so text those steps set in the query
 * field already triggers applyFilter().
 */
package com.rentetia.app.activities.generic.special;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rentetia.app.activities.generic.regular.GlanceFragment;

import org.droidparts.widget.ClearableEditText;

/**
 * Generic filter fragment.
 * It handle the filtering of the query and apply to the listayout
 */
public abstract class GlanceFragmentList extends GlanceFragment {


    @Override
    public void attachHandlers() {
        // No watcher is added when the subclass returns no query field.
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
                    // Runs on each change; the default applyFilter() is empty, so only overrides
                    // actually filter.
                    applyFilter(s, start, before, count);
                }
            });
        }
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

            // An INVISIBLE wrapper matches neither case and stays unchanged; the GONE case falls
            // through to a bare break.
            switch (emptyRowWrapper().getVisibility()) {
                case View.VISIBLE:
                    emptyRowWrapper().setVisibility(View.GONE);
                    break;
                case View.GONE:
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
        // There is no null check here, so emptyRowWrapper() must not return null when this is
        // called.
        emptyRowWrapper().setVisibility(visibility);
        emptyRowWrapper().invalidate();
    }

    public void emptyControl(ListView listview, int adaptercount) {
        // A count of 0 shows the wrapper and hides the list view; any other count, e.g. 5, does
        // the reverse.
        if (adaptercount == 0) {
            noResultVisibility(RelativeLayout.VISIBLE);
            listview.setVisibility(View.GONE);
        } else {
            noResultVisibility(RelativeLayout.GONE);
            listview.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Wrap an empty row layout into a single wrapper
     */
    public abstract RelativeLayout emptyRowWrapper();

    public abstract ClearableEditText queryEditText();

}
