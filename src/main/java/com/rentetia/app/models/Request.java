/*
 * Search request between two users. Each helper compares userResearching with the current user's
 * id from Me. picId returns the other party's id, and incurred is true when the other user started
 * the request.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;
import com.rentetia.app.managers.Me;

import java.util.StringTokenizer;

public class Request extends GlanceModel {

	public Integer searchId;

	public String userResearching;

	public String userWanted;

	public String name;

	public Integer searchType;

	public Integer type;

	public String pk() {

		return searchId + "-" + userResearching + "-" + userWanted;
	}

	public String picId() { // mi serve per la foto è l'id dell'altro ke c'e'
							// qui dentro poi==nome foto
		return userResearching.equals(Me.getInstance().current().userId) ? userWanted
				: userResearching;
	}

	public boolean incurred() {
		if (userResearching.equals(Me.getInstance().current().userId)) {
			return false;
		}
		return true;
	}

	public GlanceUser friend() {
		GlanceUser user = new GlanceUser();
		user.userId = picId();

		// Example: the name "A B C" gives name A and surname B, and later tokens are dropped. A
		// one-word name leaves the surname null.
		StringTokenizer st = new StringTokenizer(name, " ");
		user.name = st.nextToken();
		user.surname = st.hasMoreTokens() ? st.nextToken() : null;
		return user;
	}

}
