/*
 * Full-screen activity that takes an image URL from the IMAGEVIEW intent extra and loads it with
 * Picasso into a single image view.
 */
package com.rentetia.app.gui.components;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.rentetia.app.R;
import com.squareup.picasso.Picasso;

public class ImageFullscreenDetail extends Activity {

	
	public final static String IMAGEVIEW="detailed_imageview";
	private ImageView detail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_detail);
		detail=(ImageView) findViewById(R.id.imageviewDetail);
		
		// The starting intent must carry extras; the placeholder shows while the image loads and
		// stays if the load fails.
		String imgURL=getIntent().getExtras().getString(IMAGEVIEW);
		Picasso.with(this)
		.load(imgURL)
		.placeholder(R.drawable.img_post_placeholder)
		.error(R.drawable.img_post_placeholder)
		.into(detail);
	}
}
