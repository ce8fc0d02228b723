/*
 * Holds one phone contact's name, number, thumbnail Uri and integer id, plus a private selected
 * flag that starts false.
 */
package com.rentetia.app.dto;

import android.net.Uri;

import com.cg.GlanceModel;

/**
 * Data
 * transfer object
 * phone contact
 * infos.
 */
public class PhoneContactInfo extends GlanceModel {

    public String contactName;
    public String contactNumber;
    public Uri contactThumbnail;
    public int phoneContactID;
    private boolean selected = false;

}
