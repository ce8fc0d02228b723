/*
 * Robolectric tests of the picture picker on the signed-in user's own profile: camera then crop,
 * gallery without crop, a media store that refuses inserts, and the fullscreen view. Before each
 * test a crop activity and a fake media store provider are registered on the device. The tests act
 * as the camera, crop and gallery apps by writing JPEGs into the Uris the app put in its intents,
 * then delivering results with receiveResult. Uploads are checked in the backend's object store
 * under the key that pictureKey builds.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.gui.components.ProfileImagePicker;
import com.rentetia.app.gui.components.ImageFullscreenDetail;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.backend.Backend;
import com.rentetia.backend.ObjectStore;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    /**
     * Static, so the class's tests share one backend store.
     */
    private static final Store store = Backend.start().store();
    /**
     * Created by the first session() and reused, so every test signs in as the same user.
     */
    private static User me;

    /** One user for the class; each test's device has a crop app and a media store. */
    @Before
    public void session() {
        // The null check adds the user only once; the user gets the city of the first seeded city.
        if (me == null) me = store.addUser("picture.me@test.it", "password1", "Paola", "Neri", "f", "1990-01-01", store.seed.cities.get(0).id);
        // Registering this activity with a filter for the crop action on image types lets a crop
        // intent from the app resolve to an activity.
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception; it is rethrown unchecked so the setup
            // method needs no throws clause.
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(crop, filter);
        // Installs MediaProvider under the media store's authority before each test, so the app's
        // MediaStore calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void cameraPhotoCroppedBecomesTheProfilePictureForEveryone() throws Exception {
        ProfileActivity profile = ownProfile();
        ImageView picture = profile.findViewById(R.id.imageChosenView);
        picture.performClick();
        // Item 0 of the picture's dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // the camera app takes the photo into the file the app gave it
        IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The 1200x900 photo goes to the EXTRA_OUTPUT Uri, and the result carries no data, like a
        // camera that writes to the given output.
        writeJpeg(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1200, 900);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the crop app crops it into the file the app gave it
        assertTrue(Host.settle(() -> shadowOf(profile).peekNextStartedActivityForResult() != null));
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop intent names its destination in the "output" extra; a 600x600 image is written
        // there.
        writeJpeg(crop.intent.getParcelableExtra("output"), 600, 600);
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // the picture shows; it is uploaded, and anyone's app loads it from the image store
        assertTrue(Host.settle(() -> shows(picture, 600, 600)));
        String url = ApplicationContext.imagesManager().getImageRemoteUrl(me.id, GlanceImagesManager.ImageSize.IMG_60x60);
        assertTrue(Host.settle(() -> Backend.start().objects().get("rentetia-images/" + me.id + "/mobile/img600.jpg") != null));
        // ImageIO reads the URL the image manager gives; a width of 600 shows that it serves the
        // uploaded crop.
        BufferedImage seen = ImageIO.read(new URL(url));
        assertEquals(600, seen.getWidth());
    }

    @Test
    public void withCroppingOffAGalleryPictureShowsAsPicked() throws Exception {
        ProfileActivity profile = ownProfile();
        ImageView picture = profile.findViewById(R.id.imageChosenView);
        ((ProfileImagePicker) profile.findViewById(R.id.profileImagePicker)).mConfig.wantsCrop = false;
        // The blob before the pick, so uploaded() can tell when a new one replaces it.
        ObjectStore.Blob before = Backend.start().objects().get(pictureKey());
        picture.performClick();
        // Item 1 of the dialog is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        Uri picked = Uri.fromFile(new File(profile.getCacheDir(), "holiday.jpg"));
        writeJpeg(picked, 300, 200);
        // The gallery result carries the picked file Uri as its data.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(Host.settle(() -> shows(picture, 300, 200)));
        // The uploaded bytes decode to width 300: the picked image is uploaded at its own size.
        assertEquals(300, ImageIO.read(new ByteArrayInputStream(uploaded(before).bytes)).getWidth());
    }

    @Test
    public void aMediaStoreThatRefusesThePictureIsNoCrash() throws Exception {
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.imageChosenView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        writeJpeg(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 600, 600);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(Host.settle(() -> shadowOf(profile).peekNextStartedActivityForResult() != null));
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        writeJpeg(crop.intent.getParcelableExtra("output"), 600, 600);
        // Taken after the crop output is written but before its result is delivered, so only the
        // upload that follows the result counts.
        ObjectStore.Blob before = Backend.start().objects().get(pictureKey());

        // Inserts fail only while the crop result is handled; finally resets the static even if
        // receiveResult throws, so later tests get a working store.
        MediaProvider.refuse = true;
        try {
            shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null);
        } finally {
            MediaProvider.refuse = false;
        }
        // Passes if delivering the result threw nothing and a new picture still reached the image
        // store.
        uploaded(before);
    }

    private static String pictureKey() {
        return "rentetia-images/" + me.id + "/mobile/img600.jpg";
    }

    /** The user's picture in the image store once the app uploaded a new one, and had the upload's answer. */
    private static ObjectStore.Blob uploaded(ObjectStore.Blob before) throws InterruptedException {
        // != compares references, so any newly stored Blob counts, and a null before passes as
        // soon as anything is stored; the pause leaves time for the app to handle the upload's
        // answer.
        assertTrue(Host.settle(() -> Backend.start().objects().get(pictureKey()) != before));
        Host.pause(500);
        return Backend.start().objects().get(pictureKey());
    }

    @Test
    public void ownPictureOpensFullScreen() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Seeds a 400x300 JPEG straight into the image store so the fullscreen view has a known
        // size to check.
        Backend.start().objects().put("rentetia-images/" + me.id + "/mobile/img600.jpg", jpeg.toByteArray(), "image/jpeg");
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.imageChosenView).performClick();
        // Item 2 of the dialog opens the picture full screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        ImageFullscreenDetail full = Robolectric.buildActivity(ImageFullscreenDetail.class,
                Host.nextStarted(profile, ImageFullscreenDetail.class)).setup().get();
        assertTrue(Host.settle(() -> shows(full.findViewById(R.id.imageviewDetail), 400, 300)));
    }

    /** The image view shows a picture of that size. */
    private static boolean shows(ImageView view, int width, int height) {
        // Only a BitmapDrawable of exactly that size counts; any other drawable gives false, so a
        // settle keeps waiting.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == height;
    }

    private ProfileActivity ownProfile() throws Exception {
        // Signs in, opens the profile from the menu, builds it from the intent the menu started,
        // and waits until its picker shows.
        MainHostActivity main = Host.signedIn(me);
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, Host.nextStarted(main, ProfileActivity.class))
                .setup().get();
        assertTrue(Host.settle(() -> profile.findViewById(R.id.profileImagePicker) != null
                && profile.findViewById(R.id.profileImagePicker).isShown()));
        return profile;
    }

    /** A real JPEG photo of that size at the file Uri. */
    private static void writeJpeg(Uri uri, int width, int height) throws Exception {
        // A null Uri means the app gave no output location, and the test fails here.
        assertNotNull(uri);
        // File Uris are written directly; content Uris from MediaProvider go through the resolver,
        // which uses the output stream supplier registered for them.
        try (OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
    }

    /** The device's media store (Android's own provider): gives files content Uris (a scan) and keeps inserted images. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A file's index in this list is the id in its content Uri.
         */
        private final List<File> files = new ArrayList<>();
        /** A full or locked storage: inserts fail. */
        static boolean refuse;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        /** MediaStore.scanFile: the file's content Uri. */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Treats the path argument as a file path and returns its new content Uri under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // While refuse is set, insert returns null, which is how a failed insert looks to its
            // caller.
            if (refuse) return null;
            // Each insert gets a new cache file named by the count so far: the first is media0.jpg
            // with Uri id 0.
            return add(new File(getContext().getCacheDir(), "media" + files.size() + ".jpg"));
        }

        /** A new media Uri whose content is the file (its streams given as Robolectric gives a provider's). */
        private Uri add(File file) {
            files.add(file);
            // The id is taken after the add, so it is the file's index: 0 for the first file.
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Each supplier opens a new stream on the file every time the Uri is opened.
            resolver.registerOutputStreamSupplier(uri, () -> stream(() -> new FileOutputStream(file)));
            resolver.registerInputStreamSupplier(uri, () -> stream(() -> new FileInputStream(file)));
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is offered for any query.
            return null;
        }

        /**
         * Rethrows the checked exceptions of opening a file stream unchecked, as the supplier
         * lambdas need.
         */
        private static <T> T stream(Callable<T> open) {
            try {
                return open.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is typed as JPEG.
            return "image/jpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without changing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row deleted without deleting anything.
            return 1;
        }
    }
}
