package com.rentetia.app.gui.components;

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
import com.rentetia.app.gui.utils.BitmapUtil;
import com.rentetia.app.gui.utils.IOUtil;
import com.rentetia.app.gui.utils.trasformations.PicassoRoundTransform;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Widget avente lo scopo di consentire la modifica dell' immagine del profilo utente.
 * E' infatti un blocco ImageView circolare a cui si puo' agganciare un listener per manipolare l'immagine scelta
 */
public class ProfileImagePicker extends RelativeLayout {
    /********* SEZIONE COSTANTI ***************/
    private static final String TAG = "ProfileImagePicker";
    /**
     * The four request codes must stay distinct from each other and from the host activity's other
     * codes, because isImagePickerRequestCode accepts exactly these values.
     */
    public final static int CROP_ACTION = 222;
    public final static int PICK_FROM_CAMERA = 111;
    public final static int PICK_FROM_FILE = 333;
    private final static String NAME_AVATAR_FILE = "avatar.jpg";
    /**
     * API 19+ gallery picks return under this code, and PICK_FROM_FILE is used below 19. Both go
     * through the same result path.
     */
    private final int GALLERY_KITKAT_INTENT_CALLED = 666;

    /* RESOURCES */
    private int imageChosenStyle;

    /* COMPONENTS REFERENCE */
    private ImageView imageChosenView;

    /* subcomponents bitmap */
    public Bitmap mBitmapWanted;

    // bitmap to keep track of the image that should be shown on the imageviewsource
    Bitmap bitmapPicked;

    // support variable to keep track of the bitmap path to decode
    Uri mSupportBitmapUri; // is available for cropping

    final String[] items;
    ArrayAdapter<String> adapter;
    AlertDialog.Builder builder;
    AlertDialog dialog;

    public PickerConfig mConfig;
    /* HANDLERS */
    public ImageChangeListener mImageChangeListener;
    public LoadingListener mLoaderListener;
    /* CONSTRUCTOR */
	public ProfileImagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default config is a 600x600 crop with the round transform. setConfig replaces the whole
        // object.
        mConfig = new PickerConfig();
        // dialog list
        items = (!isInEditMode()) ?
                new String[]{getResources().getString(R.string.GENERIC_MENU_IMAGE_FROM_CAMERA), getResources().getString(R.string.GENERIC_MENU_IMAGE_FROM_GALLERY), getResources().getString(R.string.GENERIC_MENU_IMAGE_FULLSCREEN)}
                :
                null;
        adapter = (!isInEditMode()) ? new ArrayAdapter<String>(getContext(), R.layout.dialog_layout, items) : null;
        builder = (!isInEditMode()) ? new AlertDialog.Builder(getContext()) : null;
        dialog = null;
        mImageChangeListener = new ImageChangeListener() {
            @Override
            public void doAfterImageChange(Uri uri) {
            }
        };
        mLoaderListener = new LoadingListener() {
            @Override
            public void loading() {
            }

            @Override
            public void loaded() {
            }
        };
        // This is the default result handling. setPhotoActionListener replaces it entirely.
        photoPickListener = new PhotoActionListerner() {
            @Override
            public void onPhotoActionResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
                if (isImagePickerRequestCode(requestCode)) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri imageUri = null;
                        // These are the view's current size, which is 0 if it has not been laid
                        // out yet.
                        int neededWidth = imageChosenView.getWidth();
                        int neededHeight = imageChosenView.getHeight();
                        // A crop result is copied to the private avatar file and decoded at
                        // cropWidth x cropHeight before the branches below.
                        if (requestCode == ProfileImagePicker.CROP_ACTION) {
                            mSupportBitmapUri = persistBitmapFromUri(mSupportBitmapUri);
                            bitmapPicked = BitmapUtil.decodeFromUri(mSupportBitmapUri, mConfig.cropWidth, mConfig.cropHeight, getContext());
                            mBitmapWanted = bitmapPicked;
                        }
                        // A gallery pick returns its Uri in the data; the camera writes to
                        // mSupportBitmapUri, the file it was told to write to.
                        Uri imgSrc = ((imageReturnedIntent != null) && (imageReturnedIntent.getData() != null)) ? (imageReturnedIntent.getData()) : mSupportBitmapUri;
                        // crop disabled: the picked image is copied to the avatar file, decoded, then shown below
                        if (!(mConfig.wantsCrop) ) {
                            Log.d(TAG, "decode bitmap:" + requestCode);
                            imageUri = persistBitmapFromUri(imgSrc);
                            mSupportBitmapUri = imageUri;
                            bitmapPicked = BitmapUtil.decodeFromUri(imageUri, neededWidth, neededHeight, getContext());
                            mBitmapWanted = BitmapUtil.decodeFromUri(imageUri, mConfig.cropWidth, mConfig.cropHeight, getContext());
                        }
                        // CROP ENABLED
                        if ((requestCode != ProfileImagePicker.CROP_ACTION) && mConfig.wantsCrop) {
                            Log.d(TAG, "crop bitmap:" + requestCode);
                            cropping(imgSrc);
                            // ready to setOccurence the image on troughout views
                        } else {
                            // mBitmapWanted is null when decoding the picked or cropped file failed, and
                            // then neither the listener nor the view is updated.
                            if (mBitmapWanted != null) {
                                mImageChangeListener.doAfterImageChange(mSupportBitmapUri);
                                // Picasso loads from a MediaStore URI, so each shown image is also
                                // inserted into the shared gallery.
                                RequestCreator rc = Picasso.with( getContext() ).load(getImageUri(getContext(), mBitmapWanted));
                                if (mConfig.wantsTransform) {
                                    rc.transform(new PicassoRoundTransform(mBitmapWanted.getHeight(), 0))
                                            .placeholder(R.drawable.custom_no_image_placeholder)
                                            .skipMemoryCache()
                                            .error(R.drawable.custom_no_image_placeholder);
                                } else {
                                    rc.placeholder(R.drawable.no_pic_profile_place_holder)
                                            .skipMemoryCache()
                                            .error(R.drawable.no_pic_profile_place_holder);
                                }
                                rc.into(imageChosenView);
                            }
                        }

                    }
                }
            }
        };

	    if (!isInEditMode()){
	        //retrieve the XML defined resources
	        LayoutInflater.from(context).inflate(R.layout.view_image_picker, this);
	        // Unset attributes fall back to the imagePickerStyle theme attribute.
	        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImagePicker, R.attr.imagePickerStyle, 0);
	        retrieveResources(attributes);
	        retrieveComponentsReferences();
	        // References and handlers need the inflated layout, so this order must not change.
	        addHandlers();
	    }
    }

    /**
     *  Recupera la referenza alle risorse usate inserendo all'interno delle variabili dichiarate l'ID delle risorse su cui si necessita di operare.
     */
	public void retrieveResources(TypedArray attributes){
        Log.d(TAG, "retrieveResources start");

        // This reads index 1 of the ImagePicker styleable, with 0 when unset.
        imageChosenStyle = attributes.getResourceId(R.styleable.ImagePicker_imageChosenStyle, 0);

        //need to recycle TypedArray object
        attributes.recycle();
        Log.v(TAG, "done");
    }

    /**
     *  Recupera la referenza alle UI usate affinche possano eventualmente essere modificate le loro propieta' da codice.
     */
    public void retrieveComponentsReferences() {
        imageChosenView = (ImageView) findViewById(R.id.imageChosenView);
        // builder is non-null only outside edit mode, and this method is only called there.
        builder.setAdapter(adapter, new DialogListener());
        dialog = builder.create();
    }

    /**
     * Aggiunge gli handlers ai componenti della view (in questo caso al pulsante "clicco qui per fare qualcosa" )
     */
    private void addHandlers() {
        // The dialog lists camera at position 0, gallery at 1 and full screen at 2, matching
        // DialogListener's cases.
        imageChosenView.setClickable(Boolean.TRUE);
        imageChosenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    public void setConfig(PickerConfig config) {
        mConfig = config;
    }


    /**
     * Permette di generare un URI per una immagine
     *
     * @param inContext - il contesto da cui si chiama il salvataggio immagine
     * @param inImage - l'immagine, come bitmap, di cui generare un URI
     * @return l'URI associata all'immagine
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        // null when the insertion failed
        return (path != null) ? Uri.parse(path) : null;
    }

    /**
     * This always copies to the same avatar.jpg in the app's private files directory, overwriting
     * the previous one.
     */
    public Uri persistBitmapFromUri(Uri tmpBitmap) {
        //create a file to write bitmap data
        File sourceBitmapFile = new File(IOUtil.getRealPathFromURI(tmpBitmap, getContext()));
        sourceBitmapFile.setWritable(true, true);

        File f = new File(getContext().getFilesDir(), NAME_AVATAR_FILE);

        try {
            IOUtil.copyFile(sourceBitmapFile, f);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.fromFile(f);
    }

    /**
     * This must run before any intent that writes to mSupportBitmapUri, so each write gets the URI
     * returned by IOUtil.getTmpFileUri.
     */
    public void recycleSupportBitmapUri(){
        mSupportBitmapUri = IOUtil.getTmpFileUri(getContext());
    }

    /**
     * Sends an Intent to the action "com.android.camera.action.CROP" to let a crop app edit the given image.
     */
    private void cropping(Uri bitmap) {
        Log.d(TAG, "image Cropping starts!!!");

        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setType("image/*");

        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();

        // When no crop activity exists, the user is told and mSupportBitmapUri is left untouched.
        if (size == 0) {
            Toast.makeText(getContext(), "Can not find image crop app", Toast.LENGTH_SHORT).show();

            return;
        } else {
            Log.d(TAG, "crop source:" + bitmap.toString());
            intent.setData(bitmap);

            intent.putExtra("crop", "true");
            // All six extras use cropWidth, so the requested crop is square. With the default
            // config it is 600x600 and cropHeight is not sent.
            intent.putExtra("aspectX", mConfig.getCropWidth());
            intent.putExtra("aspectY", mConfig.getCropWidth());
            intent.putExtra("min-width", mConfig.getCropWidth());
            intent.putExtra("min-height", mConfig.getCropWidth());
            intent.putExtra("max-width", mConfig.getCropWidth());
            intent.putExtra("max-height", mConfig.getCropWidth());
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);

            // The source URI was set above, before mSupportBitmapUri is replaced with the output
            // file.
            recycleSupportBitmapUri();
            Log.d(TAG, "crop source:" + mSupportBitmapUri.toString());
            intent.putExtra("output", mSupportBitmapUri);

            // The first matching crop activity is targeted directly, so no chooser is shown.
            ResolveInfo res = list.get(0);

            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            ((Activity) getContext()).startActivityForResult(intent, CROP_ACTION);

            // Si accede direttamente successivamente ai due eventi di intent
            Log.d(TAG, "image Cropping DONE::::::");
        }
    }

    public ImageView getImageChosenView() {
        return imageChosenView;
    }

    /**
     * Il classico Handler che si aggancina quando viene scelta l'immagine nella action dialog
     */
    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    Intent intentCamera = null;
                    try {
                        intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intentCamera.putExtra("scale", true);
                        recycleSupportBitmapUri();
                        // The camera writes the full image to this URI, and its result intent may
                        // carry no data.
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mSupportBitmapUri);
                        ((Activity) getContext()).startActivityForResult(intentCamera, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    Intent in;
                    // Below API 19 the gallery is opened with ACTION_GET_CONTENT, and from 19 on
                    // with ACTION_PICK on external images.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        in = new Intent();
                        in.setType("image/*");
                        in.setAction(Intent.ACTION_GET_CONTENT);
                        in.putExtra("scale", true);
                        ((Activity) getContext()).startActivityForResult(in, PICK_FROM_FILE);
                    }
                    else{
                        in = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        in.setType("image/*");
                        in.putExtra("scale", true);
                        ((Activity) getContext()).startActivityForResult(in, GALLERY_KITKAT_INTENT_CALLED);
                    }
                    break;

                case 2:
                    Intent zoomIntent = new Intent(getContext(), ImageFullscreenDetail.class);
                    try {
                        String imgUrlBig = ApplicationContext.imagesManager().getImageRemoteUrl(Me.getInstance().current().userId, GlanceImagesManager.ImageSize.IMG_600x600);
                        Log.i("MyIMAGE", imgUrlBig);
                        zoomIntent.putExtra(ImageFullscreenDetail.IMAGEVIEW, imgUrlBig);
                        getContext().startActivity(zoomIntent);

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
            }

        }

    }

    private PhotoActionListerner photoPickListener;
    /**
     * The host Activity must forward its onActivityResult here, because all requests are started
     * on that Activity.
     */
    public void onPhotoActionResult(int requestCode, int resultCode, Intent imageReturnedIntent){
        photoPickListener.onPhotoActionResult(requestCode, resultCode, imageReturnedIntent);
    }
    /**
     * Interfaccia utilizzata per notificare una modifica nella scelta della foto del profilo utente. Utile perche' possa essere chiamato del codice esterno solo in caso di modifica dell'immagine
     */
    public interface ImageChangeListener {
        /**
         * Il listener scatta quando l'immagine profilo viene cambiata, quindi recuperando l'immagine salvata
         * @param uri
         */
        void doAfterImageChange(Uri uri);
    }

    public interface LoadingListener {
        /**
         * Il listener scatta in fase di caricamento di una immagine del profilo. Utile per consentire una animazione (smile, caret, ecc…)
         */
        void loading();
        /**
         * Il listener scatta al caricamento di una immagine del profilo. Utile per consentire una animazione (smile, caret, ecc…)
         */
        void loaded();
    }

    public interface PhotoActionListerner{
        public void onPhotoActionResult(int requestCode, int resultCode, Intent imageReturnedIntent);
    }

    /**
     * Results with any other request code are ignored.
     */
    private boolean isImagePickerRequestCode(int requestCode){
        return ((requestCode == CROP_ACTION) ||
        (requestCode == PICK_FROM_FILE) ||
        (requestCode == GALLERY_KITKAT_INTENT_CALLED) ||
        requestCode == PICK_FROM_CAMERA);

    }

    public void setPhotoActionListener(PhotoActionListerner photoActionListener){
        photoPickListener = photoActionListener;
    }

    /**
     * Dimensions are in pixels and are used as decode bounds and crop extras.
     */
    public static class PickerConfig{
        public PickerConfig(){
            cropWidth = 600;
            cropHeight = 600;
            wantsCrop = true;
            wantsTransform = true;
        }

        int getCropWidth(){
            return cropWidth;
        }

        public int cropWidth;
        public int cropHeight;
        public boolean wantsCrop;
        public boolean wantsTransform;    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

}
