/*
 * Covers publishing from the new-post screen after a check-in. The first test walks through the
 * empty-text toast, choosing a line, the alert switch, a gallery photo and the share switch; the
 * second covers a camera photo, a photo removed from the preview, and a picked file that can't be
 * read. Photo results are fed back through Robolectric's receiveResult, using real 800x600 JPEG
 * files written by ImageIO. Each post is checked in the store's last post, in the object store's
 * uploaded image, and in the guestbook row on the main screen. The camera path needs MediaProvider
 * registered, so that the app can get a file for the camera to write to.
 */
package com.rentetia.app;

import static com.rentetia.app.GuestbookTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rentetia.app.activities.guestbook.NewPostActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.ObjectStore;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest {

    @Test
    public void writeAPostWithAChannelAnAlertAndAPhotoThenOneSharedOnFacebook() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("newpost.me@example.com", "secret1", "Nora", "Villa", "f", "1993-06-06", 1);
        Store.User other = store.addUser("newpost.other@example.com", "secret1", "Otto", "Ricci", "m", "1989-08-08", 1);
        MainHostActivity main = Host.signedIn(me);
        CheckInTest.checkIn(main, "Duca");
        ListView list = main.findViewById(R.id.guestbookListView);
        // After the check-in, the guestbook already holds three items, so the new posts below
        // raise the count from there.
        assertEquals(3, list.getCount());

        NewPostActivity newPost = openNewPost(main);
        // Publishing with empty text is refused with a toast, and the screen stays open.
        newPost.driver().getActionButton().performClick();
        assertEquals(main.getString(R.string.NEW_POST_ALERT_NO_TEXT_IN_POST_TEXT), Host.toast());

        LinearLayout lines = newPost.findViewById(R.id.postLines);
        // Tapping the first line row sets the post's channel, which is stored below as that line's
        // name.
        lines.getChildAt(0).performClick();
        newPost.findViewById(R.id.alertPostSwitch).performClick();
        newPost.findViewById(R.id.attachImageButton).performClick();
        // Item 1 of the attach dialog starts the gallery pick, and item 0 starts the camera, as
        // the second test uses it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(newPost).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The gallery's answer is the JPEG's file Uri as the result intent's data.
        shadowOf(newPost).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(Host.settle(() -> newPost.findViewById(R.id.attachedImageView).isShown()));

        ((EditText) newPost.findViewById(R.id.newPostText)).setText("Tram 14 is late");
        newPost.driver().getActionButton().performClick();
        // The screen finishes once publishing is done, so the wait comes before the store is read.
        assertTrue(Host.settle(newPost::isFinishing));

        // The newest post is the last entry in the store's list.
        Store.Post stored = store.posts().get(store.posts().size() - 1);
        assertEquals(me.id, stored.userId);
        assertEquals("Tram 14 is late", stored.text);
        assertEquals("M3", stored.channel);
        assertTrue(stored.warning);
        assertEquals(1, stored.cityId);
        // The image key is the bucket name, then postimages/, then the post's photoId, then .jpg.
        ObjectStore.Blob image = Backend.start().objects().get(main.getString(R.string.AWSImagesBucket) + "/postimages/" + stored.photoId + ".jpg");
        assertNotNull(image);
        // The upload is resized: the 800-pixel-wide source decodes at 600 pixels wide.
        assertEquals(600, BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.length).getWidth());
        // Another user sees the post through the post list call for the same city.
        assertTrue(Host.act(other, "post.list?city_id=1").contains("Tram 14 is late"));

        // first in the guestbook, with its line, the alert look and the stored photo
        assertTrue(Host.settle(() -> list.getCount() == 4));
        // Host.row returns the row at adapter position 3, which is where the new post appears.
        View row = Host.row(list, 3);
        assertEquals("Tram 14 is late", text(row, R.id.postText));
        assertEquals("M3", text(row, R.id.tvLineName));
        // With the alert switch on, the row's wrapper gets the post_wrapper_info background.
        assertEquals(R.drawable.post_wrapper_info, shadowOf(row.findViewById(R.id.relativeMainPostWrapper).getBackground()).getCreatedFromResId());
        ImageView attachment = row.findViewById(R.id.postAttachment);
        // The attachment loads asynchronously; the wait ends once it is a bitmap of the uploaded
        // width.
        assertTrue(Host.settle(() -> attachment.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) attachment.getDrawable()).getBitmap().getWidth() == 600));

        // with the Facebook switch on, the stand-in's login is cancelled: the post goes without sharing
        NewPostActivity shared = openNewPost(main);
        shared.findViewById(R.id.sharePostOnFbSwitch).performClick();
        ((EditText) shared.findViewById(R.id.newPostText)).setText("Shared?");
        shared.driver().getActionButton().performClick();
        assertTrue(Host.settle(shared::isFinishing));
        List<Store.Post> posts = store.posts();
        assertEquals("Shared?", posts.get(posts.size() - 1).text);
        // The list grows to 5, and the newest post again takes position 3.
        assertTrue(Host.settle(() -> list.getCount() == 5));
        assertEquals("Shared?", text(Host.row(list, 3), R.id.postText));
    }

    @Test
    public void aCameraPhotoAnsweredWithoutDataIsPostedAndARemovedPhotoIsNot() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("newpost.camera@example.com", "secret1", "Cleo", "Sarti", "f", "1990-01-01", 1);
        MainHostActivity main = Host.signedIn(me);
        CheckInTest.checkIn(main, "Duca");

        // the camera app writes the photo where it was asked to and answers without a data Uri
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        NewPostActivity newPost = openNewPost(main);
        newPost.findViewById(R.id.attachImageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(newPost).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera: it writes a JPEG to the path of the EXTRA_OUTPUT Uri, then
        // answers RESULT_OK with an empty intent.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(newPost).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(Host.settle(() -> newPost.findViewById(R.id.attachedImageView).isShown()));
        ((EditText) newPost.findViewById(R.id.newPostText)).setText("From the platform");
        newPost.driver().getActionButton().performClick();
        assertTrue(Host.settle(newPost::isFinishing));
        Store.Post stored = store.posts().get(store.posts().size() - 1);
        assertEquals("From the platform", stored.text);
        // The camera photo was uploaded under the new post's photoId.
        assertNotNull(Backend.start().objects().get(main.getString(R.string.AWSImagesBucket) + "/postimages/" + stored.photoId + ".jpg"));

        // a photo picked, then removed from the preview, is not sent
        NewPostActivity removed = openNewPost(main);
        removed.findViewById(R.id.attachImageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(removed).getNextStartedActivity();
        shadowOf(removed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        View preview = removed.findViewById(R.id.attachedImageView);
        assertTrue(Host.settle(preview::isShown));
        // The delete button inside the preview drops the attachment before publishing.
        preview.findViewById(R.id.deleteButton).performClick();
        ((EditText) removed.findViewById(R.id.newPostText)).setText("No photo after all");
        removed.driver().getActionButton().performClick();
        assertTrue(Host.settle(removed::isFinishing));
        stored = store.posts().get(store.posts().size() - 1);
        assertEquals("No photo after all", stored.text);
        // A post without a photo is stored with photoId "none".
        assertEquals("none", stored.photoId);

        // a picked photo that can't be read (deleted meanwhile) isn't uploaded: the loader goes, the post goes without it
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.jpg");
        NewPostActivity broken = openNewPost(main);
        broken.findViewById(R.id.attachImageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(broken).receiveResult(shadowOf(broken).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // After the failed read, the loader view is hidden rather than left spinning.
        assertTrue(Host.settle(() -> broken.findViewById(R.id.attachedImageViewLoader).getVisibility() == View.GONE));
        ((EditText) broken.findViewById(R.id.newPostText)).setText("Nothing attached");
        broken.driver().getActionButton().performClick();
        assertTrue(Host.settle(broken::isFinishing));
        assertEquals("none", store.posts().get(store.posts().size() - 1).photoId);
    }

    /**
     * The device's media provider, as far as starting the camera needs it: Android registers there the file that the
     * photo goes to (an app targeting below 30 may hand the camera a file Uri), here under its own file Uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The remaining operations hold no data: queries, type lookups and inserts return
            // null, and deletes and updates report 0 rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Opens the new-post screen from the main screen's bar button and returns it only once its
     * line rows have loaded, because posting picks from them.
     */
    private static NewPostActivity openNewPost(MainHostActivity main) throws Exception {
        main.findViewById(R.id.barBtnButtonNewPost).performClick();
        NewPostActivity newPost = Host.next(NewPostActivity.class);
        LinearLayout lines = newPost.findViewById(R.id.postLines);
        assertTrue(Host.settle(() -> lines.getChildCount() > 0));
        return newPost;
    }
}
