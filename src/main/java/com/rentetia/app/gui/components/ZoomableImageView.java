/*
 * An ImageView that can act as a View.OnClickListener and stores a URL given to setImgUrl; onClick
 * has an empty body, so clicks sent to it change nothing.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView implements View.OnClickListener {

    private String imgUrl;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableImageView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
    }


    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

}
