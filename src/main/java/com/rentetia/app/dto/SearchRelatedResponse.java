/*
 * Carries a search response's name, image URL, wanted user and note.
 */
package com.rentetia.app.dto;

import com.cg.GlanceModel;

public class SearchRelatedResponse extends GlanceModel {
    public String name, imgurl, userWanted;
    public String responseNote;
}
