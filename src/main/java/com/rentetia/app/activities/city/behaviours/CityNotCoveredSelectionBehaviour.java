/*
 * Asks the server for the "city.index" action with no parameters, and sets the result code
 * CITY_INDEX_RECEIVED when the call succeeds. run() does nothing, so the request is sent only when
 * getCityIndex is called. A failed call is ignored: no result is set and nothing is logged. The
 * response is mapped to the City model by the AutoMap handed to the callback.
 */
package com.rentetia.app.activities.city.behaviours;

import android.content.Context;
import android.util.Log;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.activities.city.CityNotCoveredSelectionActivity;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.models.City;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

public class CityNotCoveredSelectionBehaviour extends
		GlanceBehaviour<CityNotCoveredSelectionActivity> {

	/**
	 * Result code passed to setResult from the success callback, so whoever reads the result can
	 * tell that the index arrived.
	 */
	public final static int CITY_INDEX_RECEIVED = 700;
	private final String sTag = "CityNotCoveredSelectionBehaviour";

	public CityNotCoveredSelectionBehaviour(
			CityNotCoveredSelectionActivity glanceFragmentActivityContext) {
		super(glanceFragmentActivityContext);

	}

	@Override
	public void run() {

	}

	public void getCityIndex() {
		Log.d(sTag, "Calling Api for city index");
		ApplicationContext.api().requestAction("city.index",
				CGClient.NO_PARAMETERS, new CityIndexCallback(getBehaviourContext()));
	}

	private class CityIndexCallback extends
			RentetiaCallBack {


		public CityIndexCallback(Context context) {
			// The single AutoMap ties the response to City; the two false flags are passed to
			// RentetiaCallBack unchanged.
			super(context, false, false,
					new AutoMap[] { new AutoMap(City.class), });
		}

		@Override
		public void success(GlanceResponse response) {
			try {
				Log.v(sTag, "got city index");
				setResult(CITY_INDEX_RECEIVED);
			} catch (Exception e) {
				Log.v(sTag, "city index behaviour error" + e.getMessage());
			}
		}

		/**
		 * Failure sets no result, so CITY_INDEX_RECEIVED appears only after a successful call.
		 */
		@Override
		public void failure(GlanceResponse caught) {

		}
	}

}
