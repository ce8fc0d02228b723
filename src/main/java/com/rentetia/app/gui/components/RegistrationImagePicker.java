/*
 * Lets the user pick an avatar picture: tapping the image view opens a dialog that starts a camera
 * capture, starts a gallery pick, or shows the current user's remote 600x600 image full screen.
 * Camera and gallery results come back through the host Activity, which must pass them to
 * onPhotoActionResult. The default handler either sends the image to the first installed crop
 * activity, whose result returns once more as CROP_ACTION, or decodes it at once.
 * mSupportBitmapUri carries the working image between these steps, first as a temporary file and
 * then as avatar.jpg in the files directory, which later reads use.
 */
package com.rentetia.app.gui.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentetia.app.R;
import com.rentetia.app.gui.utils.BitmapDownloader;
import com.rentetia.app.gui.utils.BitmapUtil;
import com.rentetia.app.gui.utils.IOUtil;
import com.rentetia.app.gui.utils.trasformations.PicassoRoundTransform;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class RegistrationImagePicker extends RelativeLayout {
	/**
	 * Fixed name of the stored avatar in getFilesDir(); each persist overwrites it, and whether it
	 * exists decides what getImageWanted reports.
	 */
	private static final String NAME_AVATAR_FILE = "avatar.jpg";
	/**
	 * Request codes given to startActivityForResult; isImagePickerRequestCode accepts all four, so
	 * a host can forward every result to this view unfiltered.
	 */
	public static final int	 CROP_ACTION = 222;
	public static final int PICK_FROM_CAMERA = 111;	
	public static final int PICK_FROM_FILE = 333;
	private final int GALLERY_KITKAT_INTENT_CALLED = 666;
	private int imageChosenStyle;
	private static final String TAG = "RegistrationImagePicker";
	/** Views */
	private ImageView imageChosenView;
	/**
	 * Read when a crop starts or a result is handled, so a config passed to setConfig applies to
	 * the next pick.
	 */
	public PickerConfig mConfig = new PickerConfig();
	Bitmap bitmapPicked;
	public Bitmap mBitmapWanted;
	/**
	 * Working image URI: a fresh temporary file before each camera capture or crop, then replaced
	 * by the avatar.jpg URI once a result is persisted.
	 */
	Uri 			 mSupportBitmapUri;
	private int imageDownloadedFrom = 0;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	/**
	 * Field initializers run before the constructor body. Each entry's position is the `which`
	 * that DialogListener handles: 0 is the camera, 1 is the gallery, 2 is full screen. These are
	 * null in the layout editor, where resources are not read.
	 */
	final String[] items = !isInEditMode() ? new String[] { getResources().getString(R.string.GENERIC_MENU_IMAGE_FROM_CAMERA), getResources().getString(R.string.GENERIC_MENU_IMAGE_FROM_GALLERY), getResources().getString(R.string.GENERIC_MENU_IMAGE_FULLSCREEN)} : null;
	/**
	 * Built before the constructor body; retrieveComponentsReferences attaches the adapter and
	 * DialogListener and creates dialog, so dialog stays null until then and always in edit mode.
	 */
	ArrayAdapter<String> adapter = !isInEditMode() ? new ArrayAdapter<String> (getContext(), R.layout.dialog_layout, items) : null;
	AlertDialog.Builder builder = !isInEditMode() ?  new AlertDialog.Builder(getContext()) : null;
	AlertDialog dialog = null;
	public interface PhotoActionListerner{
		void onPhotoActionResult(int requestCode, int resultCode , Intent data);
	}

	public static class PickerConfig{
		
		
	
		//config params
		protected	int cropWidth = 600, cropHeight = 600;
		protected	 boolean wantsCrop = true;
		protected	 String remoteImageUri = null;
		
		 int getCropHeight() {
			return cropHeight;
		}
		 void setCropHeight(int cropHeight) {
			this.cropHeight = cropHeight;
		}
		 boolean wantsCrop() {
			return wantsCrop;
		}
		 void setWantsCrop(boolean wantsCrop) {
			this.wantsCrop = wantsCrop;
		}
		 int getCropWidth() {
			return cropWidth;
		}
		 void setCropWidth(int cropWidth) {
			this.cropWidth = cropWidth;
		}
		public String getRemoteImageUri() {
			return remoteImageUri;
		}
		public void setRemoteImageUri(String remoteImageUri) {
			this.remoteImageUri = remoteImageUri;
		}

		
		
		
	}
public interface ImageChangeListener{
	void doAfterImageChange(Uri newImageUri);
	
}
public interface LoadingListener{
	void loading();
	void loaded();
}
/**
 * The default only logs; assign a listener here to receive the persisted avatar URI after a pick.
 */
public ImageChangeListener mImageChangeListener = new ImageChangeListener() {
	
	@Override
	public void doAfterImageChange(Uri newImageUri) {
		Log.i(TAG, "doAfterFacebookImageDownloAd");
	}
};
/**
 * The defaults do nothing; loaded() is called once a stored image is shown or a download fails.
 */
public LoadingListener mLoaderListener = new LoadingListener() {
	
	@Override
	public void loading() {
	}

	@Override
	public void loaded() {
	}
};
	private GlanceImagesManager imagesManager = new GlanceImagesManager();
	/**
	 * In the layout editor the body is skipped, leaving imageChosenView and dialog null. Order
	 * matters: the layout is inflated before findViewById, and imageChosenView is found before
	 * addHandlers attaches the click handler.
	 */
	public RegistrationImagePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			LayoutInflater.from(context).inflate(R.layout.view_image_picker, this);
			// Values come from the XML attributes, then from the theme's imagePickerStyle, with no
			// fallback style resource.
			final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ImagePicker, R.attr.imagePickerStyle, 0);
		    retrieveResources(styledAttributes);
			retrieveComponentsReferences();
			addHandlers();
		}
	}

	@SuppressLint("Recycle")
	public void retrieveResources(TypedArray styledAttributes) {
		Log.d(TAG, "retrieveResources start");
		this.imageChosenStyle = styledAttributes.getResourceId(R.styleable.ImagePicker_imageChosenStyle, 0);
		// The array is recycled here rather than by the constructor that obtained it, so callers
		// must not read it after this call.
		styledAttributes.recycle();
		Log.v(TAG, "done");
	}
	
	public void retrieveComponentsReferences() {
		imageChosenView = (ImageView)findViewById(R.id.imageChosenView);
		builder.setAdapter( adapter, new DialogListener());
		dialog = builder.create();
	};
	private GradientDrawable makeDefaultPressedGradient() {
		GradientDrawable gradientPressed = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0x300D0D0D,  0xFF242424,  });
		gradientPressed.setCornerRadius(5f);
		return gradientPressed;
	}

	
	
	private void addHandlers() {
		// Every tap shows the same dialog instance built in retrieveComponentsReferences.
		imageChosenView.setClickable(Boolean.TRUE);
		imageChosenView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.show();				
			}
		});
	}
	
	public void setConfig(PickerConfig config){
		mConfig = config;
	}
	/**
	 * Inserts the bitmap into the shared MediaStore images collection under the title "Title" and
	 * returns the new entry's content URI, so each call adds another gallery entry.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		  inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		  String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		  // null when the insertion failed
		  return (path != null) ? Uri.parse(path) : null;
		}

	
	
	private class DialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
				
					// getContext() must be an Activity: the request starts through it, and its
					// result arrives in that Activity's onActivityResult, which has to forward it
					// here.
					try {
						Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra("scale", true);
						// A new temporary URI is made before it becomes EXTRA_OUTPUT, so the
						// camera writes a fresh file that the result handler can fall back on.
						recycleSupportBitmapUri(true);
						intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mSupportBitmapUri);
						((Activity)getContext()).startActivityForResult(intent, PICK_FROM_CAMERA);
						
					} catch (ActivityNotFoundException e) {
						// Reached only when no camera app handles the intent; nothing is started.
						e.printStackTrace();
					}
					break;
				case 1: 	
					// Below KitKat the GET_CONTENT chooser runs under PICK_FROM_FILE; from KitKat
					// on, ACTION_PICK over external images runs under 666. The result handler
					// treats both the same way.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.putExtra("scale", true);
						((Activity)getContext()).startActivityForResult(intent, PICK_FROM_FILE);
					}else{
						Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						intent.putExtra("scale", true);
						((Activity)getContext()).startActivityForResult(intent , GALLERY_KITKAT_INTENT_CALLED);
					}
					break;
				case 2: 	
					Intent zoomIntent = new Intent(getContext(), ImageFullscreenDetail.class);
					// Uses the signed-in user's remote image by user id, not anything picked
					// locally in this view.
					String imgUrlBig = imagesManager.getImageRemoteUrl(Me.getInstance().current().userId, GlanceImagesManager.ImageSize.IMG_600x600);
					Log.i("MyIMAGE", imgUrlBig);
					zoomIntent.putExtra(ImageFullscreenDetail.IMAGEVIEW, imgUrlBig);
					getContext().startActivity(zoomIntent);
					break;	
				}				
		}
		
	}

	/**
	 * Resolves the URI to a file path through IOUtil, copies that file over avatar.jpg and returns
	 * avatar.jpg's URI. If the copy throws, the exception is only printed and the URI is still
	 * returned, pointing at the previous avatar.jpg or at no file.
	 */
	public Uri persistBitmapFromUri(Uri mSupportBitmapUri){
		File sourceBitmapFile = new File(IOUtil.getRealPathFromURI(mSupportBitmapUri, getContext()));
		sourceBitmapFile.setWritable(true, true);
		File targetBitmapFile = new File(getContext().getFilesDir(), NAME_AVATAR_FILE);
		try {
			IOUtil.copyFile(sourceBitmapFile, targetBitmapFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Uri.fromFile(targetBitmapFile);
	}
	/**
	 * Only assigns a new temporary URI from IOUtil; callers do this just before handing it to the
	 * camera or crop activity as the output target.
	 */
	public void recycleSupportBitmapUri(boolean deleteTempFiles) {
		mSupportBitmapUri = IOUtil.getTmpFileUri(getContext());
	}
	/**
	 * Sends uri to the first activity that resolves the crop action; its result returns as
	 * CROP_ACTION with the cropped image in a new temporary file. If none is installed, a toast is
	 * shown and no image is set.
	 */
	private void cropping(Uri uri) {
		Log.d(TAG, "image Cropping starts!!!");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        if (size == 0) {
            Toast.makeText(getContext(), "Can not find image crop app", Toast.LENGTH_SHORT).show();
        }else {
        	Log.d(TAG, "crop source:"+uri.toString());
            intent.setData(uri);

            intent.putExtra("crop", "true");
            // Ratio and size bounds all take cropWidth; with the default 600 this requests a
            // square 600 by 600 crop.
            intent.putExtra("aspectX", mConfig.getCropWidth());
            intent.putExtra("aspectY", mConfig.getCropWidth());
            intent.putExtra("min-width", mConfig.getCropWidth());
            intent.putExtra("min-height", mConfig.getCropWidth());
            intent.putExtra("max-width", mConfig.getCropWidth());
            intent.putExtra("max-height", mConfig.getCropWidth());
            
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            // Replaced after uri was set as the input, so the crop reads the picked image and
            // writes to a new file that CROP_ACTION then persists.
            recycleSupportBitmapUri(false);
    		Log.d(TAG, "crop source:"+mSupportBitmapUri.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mSupportBitmapUri);
            // send the request to the first activity able to crop
            ResolveInfo res                    = list.get(0);
                          intent.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name ) );
          ((Activity)getContext()).startActivityForResult(intent, CROP_ACTION);
                          Log.d(TAG, "image Cropping DONE::::::");
        }
	}
	
	
	/**
	 * Calls imageReceiver with avatar.jpg's URI only when that file exists; otherwise the receiver
	 * is never called.
	 */
	public void getImageWanted(BitmapDownloader.ImageUriReceiver imageReceiver, boolean skipRemoteServer) {
		 
		 File nameAvatarFile = new File(getContext().getFilesDir(), NAME_AVATAR_FILE);
			if(nameAvatarFile.exists()) {
				
				Uri nameAvatarFileUri = Uri.fromFile(nameAvatarFile);
					imageReceiver.downloadSuccess(nameAvatarFileUri);
					imageDownloadedFrom = 0;
			}
	
	}
	public void setImageOnImageView() {
		
				
		getImageWanted(mImageSetterCallback,false);
	 }
	/**
	 * Returns avatar.jpg's URI whether or not the file exists yet.
	 */
	public Uri getImageWantedUri() {
		 
		 File nameAvatarFile = new File(getContext().getFilesDir(), NAME_AVATAR_FILE);
		 
				return Uri.fromFile(nameAvatarFile);
	}
	/**
	 * A non-null URI is shown and copied to avatar.jpg only when that file is missing, so a stored
	 * avatar is never replaced from here. A null URI retries through getImageWanted, which calls
	 * back with a non-null URI or not at all, so this cannot loop.
	 */
	private BitmapDownloader.ImageUriReceiver mImageSetterCallback = new BitmapDownloader.ImageUriReceiver(){
		@Override
		 public void downloadSuccess(Uri uri) {
		 		if(uri != null ){
			 		mLoaderListener.loaded();
		 			imageChosenView.setImageURI(uri);
		 			if(!new File(getContext().getFilesDir(), NAME_AVATAR_FILE).exists()){
		 				persistBitmapFromUri(uri);
		 				
		 			}
			 	}else{
			 		getImageWanted( this,true);
				 	}
		  }
		@Override
		public void downloadFailed(Object... params) {
			mLoaderListener.loaded();
			
		}
	};
	/**
	 * Called by the host Activity from onActivityResult; passes to photoPickListener, which
	 * setPhotoActionListener can replace.
	 */
	public void onPhotoActionResult(int requestCode, int resultCode , Intent imageReturnedIntent){
		photoPickListener.onPhotoActionResult(requestCode, resultCode, imageReturnedIntent);
	}
	public ImageView getImageChosenView(){
		return imageChosenView;
	}
	
	private PhotoActionListerner photoPickListener = new PhotoActionListerner() {
		
		@Override
		public void onPhotoActionResult(int requestCode, int resultCode,
				Intent imageReturnedIntent) {
			// Cancelled results and other request codes are ignored. targetW and targetH are the
			// view's laid-out size, used only for the preview decode.
			if (resultCode == Activity.RESULT_OK && isImagePickerRequestCode(requestCode) ) {
				int targetW  = imageChosenView.getWidth(),
	        	        	targetH      = imageChosenView.getHeight();
				
				Log.d(TAG, "onPhotoActionResutStart requestCode:"+requestCode);
				if(requestCode == CROP_ACTION) {
	        		// Copying the crop output to avatar.jpg makes mSupportBitmapUri point at the
	        		// stored copy, which is decoded at crop size.
	        		mSupportBitmapUri = persistBitmapFromUri(mSupportBitmapUri);
		    		bitmapPicked = BitmapUtil.decodeFromUri(mSupportBitmapUri,mConfig.cropWidth,mConfig.cropHeight,getContext());
		    		
		    		mBitmapWanted = bitmapPicked;
	        	}
				
	        	// A camera given EXTRA_OUTPUT may return no data, so the temporary URI it wrote to
	        	// is used instead.
	        	Uri source = imageReturnedIntent != null && imageReturnedIntent.getData() != null ?  imageReturnedIntent.getData() : mSupportBitmapUri;
	        	if(!mConfig.wantsCrop){
	        		
	        		Log.d(TAG, "decode bitmap:"+requestCode );
	        		
	        		// Without cropping, the picked file is persisted at once; bitmapPicked is
	        		// decoded at the view's size, while mBitmapWanted, decoded at crop size, is
	        		// what gets shown.
	        		Uri pickedBitmapUri = persistBitmapFromUri(source);
	        		mSupportBitmapUri = pickedBitmapUri;
	        		bitmapPicked = BitmapUtil.decodeFromUri(pickedBitmapUri,targetW,targetH,getContext());
	        		mBitmapWanted = BitmapUtil.decodeFromUri(pickedBitmapUri,mConfig.cropWidth,mConfig.cropHeight,getContext());
	        	}
	        		// With cropping on, a result comes back twice: first from the camera or
	        		// gallery, which starts the crop, then as CROP_ACTION, which lands in the
	        		// else-if below and shows the image. With it off, the image decoded above is shown at once.
	        		if(requestCode != CROP_ACTION && mConfig.wantsCrop){
	        			Log.d(TAG, "crop bitmap:"+requestCode );
	        			cropping(source);
	        		}else if(mBitmapWanted != null){	        				
	        			// Receives the avatar.jpg URI, since both paths above persisted into it.
	        			mImageChangeListener.doAfterImageChange(mSupportBitmapUri);
	        			// The bitmap is inserted into MediaStore to get a URI Picasso can load;
	        			// skipMemoryCache makes it decode anew rather than reuse an earlier image,
	        			// and the bitmap's height goes to the rounding transform.
	        			Picasso.with(getContext())
						.load(getImageUri(getContext(), mBitmapWanted))
						.placeholder(R.drawable.img_unknow_user)
						.skipMemoryCache()
						.error(R.drawable.img_unknow_user)
						.transform(new PicassoRoundTransform(mBitmapWanted.getHeight(), 0))
						.into(imageChosenView);
	        		}
	        		
		      
	        }
	        
		}
	};
	private boolean isImagePickerRequestCode(int requestCode) {
		return requestCode == CROP_ACTION  || requestCode == PICK_FROM_FILE || requestCode == GALLERY_KITKAT_INTENT_CALLED 
				||requestCode == PICK_FROM_CAMERA;
	}
	/**
	 * Replaces the whole result handler, so the default persist, crop and display steps no longer
	 * run.
	 */
	public void setPhotoActionListener(PhotoActionListerner photoActionListener) {
		this.photoPickListener = photoActionListener;
	}

}
