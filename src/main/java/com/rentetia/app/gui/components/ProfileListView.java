/*
 * A ListView subclass with only a Context constructor and no added behaviour.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.widget.ListView;

public class ProfileListView extends ListView {

	public ProfileListView(Context context) {
        super(context);

	}

}
