/*
 * Mutable holder pairing a picture's thumbnail URL with its normal-size URL.
 */
package com.rentetia.app.gui.utils.models;

public class DFbPicture
{
    public String thumbnailUrl;
    public String normalUrl;

    public DFbPicture(String thumbnailUrl, String normalUrl)
    {
        this.thumbnailUrl = thumbnailUrl;
        this.normalUrl = normalUrl;
    }
}
