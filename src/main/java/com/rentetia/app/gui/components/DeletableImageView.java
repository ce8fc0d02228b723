/*
 * Shows a chosen image with a delete button over it. setImageBitmap fills the image and makes the
 * view visible, and the delete button clears the image and hides the whole view again.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentetia.app.R;

public class DeletableImageView extends FrameLayout {

	private ImageView imageChosenView;
	private Button deleteImage;

	public DeletableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is inflated, so both child fields stay null there.
		if (!isInEditMode()) {
			LayoutInflater.from(context).inflate(
					R.layout.view_deletable_imageview, this);
			retrieveComponentsReferences();
			addHandlers();
		}
	}

	public void setImageBitmap(Bitmap bmp) {
		imageChosenView.setImageBitmap(bmp);
		setVisibility(VISIBLE);
	}

	public void retrieveComponentsReferences() {
		imageChosenView = (ImageView) findViewById(R.id.imageChosenView);
		deleteImage = (Button) findViewById(R.id.deleteButton);
	}

	public ImageView getImageChosenView() {
		return imageChosenView;
	}

	private void addHandlers() {
		deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The shown drawable is dropped as well as the view being hidden, so a later
				// getImageChosenView finds an empty image view.
				imageChosenView.setImageDrawable(null);
				setVisibility(GONE); 
			}
		});
	}

}
