/*
 * Holds an invited contact's id and type, both set by the constructor.
 */
package com.rentetia.app.dto;

import com.cg.GlanceModel;

public class ContactInvited extends GlanceModel {

    public String mId;
    public String mType;

    public ContactInvited(String id, String type) {
        this.mId = id;
        this.mType = type;
    }
}
