package com.rentetia.app.constants;

/**
 * Request codes must stay distinct so onActivityResult can tell the sources apart.
 */
public class ImageConstants {

    /**
     * Request code for crop
     */
    public static final int CROP = 2;

    /**
     * Request code for camera
     */
    public static final int PICK_FROM_CAMERA = 1;

    /**
     * Request code for external library
     */
    public static final int PICK_FROM_FILE = 3;

    /**
     * Request code for facebook profile picture
     */
    public static final int PICK_FROM_FB = 4;

    /**
     * Pixel sizes used for images.
     */
    public final static int pxImage60 = 60;

    public final static int pxImage120 = 120;

    public final static int pxImage300 = 300;

    public final static int pxImage600 = 600;

}
