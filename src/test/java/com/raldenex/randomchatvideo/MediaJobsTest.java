/*
 * Exercises sending and receiving images and videos in a chat with a partner peer, using native
 * graphics so that real JPEG pixels can be drawn and read back. photo draws the test image. pick
 * walks through the attach dialog and the gallery result, then polls external storage for the
 * picker's copy. upload puts a file in the Backendless files store and returns its URL. shown and
 * width read which bitmap a chat row's ImageView holds. Uploads and image loading finish off the
 * main looper, so the tests wait for them with await or a polling loop instead of a single idle.
 */
package com.raldenex.randomchatvideo;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.core.StandInServer;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.MessageContent.MsgType;
import com.raldenex.randomchatvideo.storage.MessageRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 and 18: images picked, uploaded, received, viewed; video rows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest extends PartnerTestCase {

    /** A 40 x 40 JPEG, left half black and right half white. */
    private File photo(File dir, String name) throws Exception {
        // Black on x 0-19 and white on x 20-39 leaves a sharp edge down the middle, so any blur
        // shows up as mid-grey values at the centre.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the edge as sharp as JPEG allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Attach, the chosen gallery button, and the gallery's answer with the file; returns the picker's copy. */
    private File pick(int gallery, File file) throws Exception {
        // bt_image opens a dialog, and the gallery button chosen by id starts an
        // ACTION_GET_CONTENT request, which is answered here with the file's URI.
        main.findViewById(R.id.bt_image).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(gallery).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The copy is made off the main thread, so this polls every 50 ms for up to 200 tries,
        // about 10 s; null means no copy appeared in that time.
        File copy = null;
        for (int i = 0; i < 200 && copy == null; i++) {
            Thread.sleep(50);
            copy = find(Environment.getExternalStorageDirectory(), file.getName());
        }
        return copy;
    }

    /**
     * Depth-first search by exact name. listFiles returns null for a missing or unreadable
     * directory, which counts as empty.
     */
    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File found = file.isDirectory() ? find(file, name) : name.equals(file.getName()) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A rounded image view holds a RoundedDrawable wrapping its source bitmap; a drawable of
     * neither kind, or no drawable, gives null.
     */
    private static Bitmap shown(View row, int imageId) {
        Drawable drawable = ((ImageView) row.findViewById(imageId)).getDrawable();
        return drawable instanceof RoundedDrawable ? ((RoundedDrawable) drawable).getSourceBitmap()
                : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Null gives 0, so await conditions can poll before any bitmap has been set.
     */
    private static int width(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the first notification posted is read; null when none is showing.
        return all.isEmpty() ? null : all.get(0);
    }

    private String upload(File file, String folder) {
        // The one-element array lets the anonymous callback hand back the URL; it stays null if
        // the callback has not run by the time idle returns.
        final String[] url = new String[1];
        Backendless.Files.upload(file, folder, true, null, new AsyncCallback<BackendlessFile>() {
            @Override
            public void handleResponse(BackendlessFile response) {
                url[0] = response.getFileURL();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // A fault fails the test from inside the callback.
                throw new AssertionError(fault.getMessage());
            }
        });
        idle();
        return url[0];
    }

    /** The user grants the storage permissions the picker asks for (granted at install below API 23). */
    private void chatWithStorage() {
        // Granted before the chat opens so the picker's permission check passes.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chatWithPartner();
    }

    @Test
    public void pickedImageShowsAtOnceIsUploadedAndItsUrlSent() throws Exception {
        chatWithStorage();
        // The source name has an upper-case extension, while the sent URL is expected to end in
        // lower-case photo.jpg.
        File copy = pick(R.id.bt_photo_gallery, photo(main.getCacheDir(), "photo.JPG"));
        // The picker copies to external storage, which on a device matches names case-blind.
        Files.createLink(new File(copy.getParentFile(), "photo.jpg").toPath(), copy.toPath());
        // One main-looper task at a time, to see the progress notification the upload shows.
        Notification progress = null;
        // Up to 400 rounds: when a task is queued, exactly one runs; otherwise the loop sleeps 25
        // ms so that the upload thread can progress. The first notification seen is kept, since it
        // disappears once the upload is done.
        for (int i = 0; i < 400 && received(partner, MsgType.IMAGE).isEmpty(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(25);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            progress = progress != null ? progress : notification();
        }
        assertNotNull("no upload progress was shown", progress);
        assertEquals("Sending file to Stranger", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // No notification is left once the IMAGE message has been sent.
        assertEquals(null, notification());

        // The newest stored message for PARTNER, loaded 30 at a time from offset 0, holds the
        // copy's path, and row 0 shows that local file in the right image at its full 40 px width.
        MessageContent local = MessageRepository.getInstance(app()).loadMessages(PARTNER, 0, 30).get(0);
        assertEquals(copy.getPath(), local.getContent());
        View row = row(0);
        await("the local image shows", () -> width(shown(row, R.id.iv_right_image)) == 40);

        String url = received(partner, MsgType.IMAGE).get(0).getContent();
        // The URL must point at the local host, into the user's userId folder, with the lower-case
        // file name.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/" + me().getUserId() + "/photo.jpg"));
    }

    @Test
    public void rotatingDuringAChatKeepsTheScreenTheCallAndTheSentImage() throws Exception {
        chatWithStorage();
        pick(R.id.bt_photo_gallery, photo(main.getCacheDir(), "photo.jpg"));
        await("the image is sent", () -> !received(partner, MsgType.IMAGE).isEmpty());
        // The partner calls and the video request bar is accepted before rotating, so the call is
        // live when the configuration changes.
        String call = partner.startCall(me().getQbUserId(), null);
        idle();
        main.findViewById(R.id.ll_video_request).findViewById(R.id.tv_action_ok).performClick();
        idle();

        // Landscape plus a configuration change must keep the same MainActivity instance, leave
        // the call ACTIVE and leave the sent image still served with status 200.
        RuntimeEnvironment.setQualifiers("+land");
        mainController.configurationChange();
        host();
        assertSame(main, mainController.get());
        assertEquals("ACTIVE", StandInServer.getCallState(call));
        URL image = new URL(received(partner, MsgType.IMAGE).get(0).getContent());
        assertEquals(200, ((HttpURLConnection) image.openConnection()).getResponseCode());
    }

    @Test
    public void videoFromTheGalleryShowsAtOnceIsUploadedAndItsUrlSent() throws Exception {
        chatWithStorage();
        File clip = new File(main.getCacheDir(), "clip.mp4");
        // Any bytes will do for a video; the test checks only that the uploaded file comes back
        // with the same content.
        Files.write(clip.toPath(), "a small video".getBytes());
        assertNotNull("the picker made no copy", pick(R.id.bt_video_gallery, clip));
        await("the video is sent", () -> !received(partner, MsgType.VIDEO).isEmpty());
        // Row 0 is our own message: it shows on the right with a tap hint instead of a preview.
        View own = row(0).findViewById(R.id.ll_right_chat);
        assertEquals(View.VISIBLE, own.getVisibility());
        assertEquals("Tap to open video!", ((TextView) own.findViewById(R.id.tv_right_message)).getText().toString());

        URL video = new URL(received(partner, MsgType.VIDEO).get(0).getContent());
        try (InputStream in = video.openStream()) {
            assertEquals("a small video", new String(in.readAllBytes()));
        }
    }

    @Test
    public void failedUploadLeavesUploadFailAndSendsNothing() throws Exception {
        chatWithStorage();
        // A plain file where the user's upload folder goes makes the upload fail.
        new File(main.getFilesDir(), "backendless-files").mkdirs();
        new File(main.getFilesDir(), "backendless-files/" + me().getUserId()).createNewFile();
        pick(R.id.bt_photo_gallery, photo(main.getCacheDir(), "photo.jpg"));
        // The failure shows as a notification with the sending title and the text upload fail.
        await("the upload failed", () -> notification() != null);
        assertEquals("Sending file to Stranger",
                notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("upload fail.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(received(partner, MsgType.IMAGE).isEmpty());
        // One row: the local image stays in the list although nothing was sent.
        assertEquals(1, rowCount());
    }

    @Test
    public void receivedImageIsBlurredAndOpensInTheViewer() throws Exception {
        chatWithPartner();
        // Uploaded to the PARTNER folder, then sent as if the partner had shared it.
        String url = upload(photo(main.getCacheDir(), "theirs.jpg"), "/" + PARTNER);
        send(partner, PARTNER, MsgType.IMAGE, url);
        View row = row(0);
        // The received image is shown at 160 x 120 and blurred. The red value at the centre (80,
        // 60), on the black and white edge, must lie between 40 and 215; a sharp edge would give a
        // value near 0 or near 255.
        await("the blurred image shows", () -> width(shown(row, R.id.iv_left_image)) == 160);
        Bitmap blurred = shown(row, R.id.iv_left_image);
        assertEquals(120, blurred.getHeight());
        int middle = Color.red(blurred.getPixel(80, 60));
        assertTrue("not blurred: " + middle, middle > 40 && middle < 215);

        // Clicking the image starts ViewImageActivity with the URL in IMAGE_URL. The viewer is
        // then built from that same intent and must load the image until its progress view is
        // gone.
        row.findViewById(R.id.iv_left_image).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("IMAGE_URL"));
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
        await("the viewer shows the image", () -> viewer.findViewById(R.id.donut_progress).getVisibility() == View.GONE);
        assertTrue(((ImageView) viewer.findViewById(R.id.tv_image)).getDrawable() instanceof BitmapDrawable);

        // Replacing theirs with gone points at a file that was never uploaded, and the viewer must
        // report that with the expired toast.
        Robolectric.buildActivity(ViewImageActivity.class,
                new Intent(open).putExtra("IMAGE_URL", url.replace("theirs", "gone"))).setup();
        await("the viewer toasts the failure",
                () -> "This image has expired or has been removed!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoRowOpensThePlayerElseViewVideoActivityAndAnEmptyOneToastsExpired() throws Exception {
        chatWithPartner();
        // A JPEG uploaded under the name clip.mp4 is the video here; only its URL matters to the
        // row.
        String url = upload(photo(main.getCacheDir(), "clip.mp4"), "/" + PARTNER);
        send(partner, PARTNER, MsgType.VIDEO, url);
        // Row order: 0 is the video with a URL, 1 the video with an empty URL, 2 the image.
        send(partner, PARTNER, MsgType.VIDEO, "");
        send(partner, PARTNER, MsgType.IMAGE, url);
        // Clearing the memory cache forces the picture to load again, so the recycled row below
        // can be seen while the picture is still loading.
        ImageLoader.getInstance().clearMemoryCache();
        // Row 2's view is passed as convertView for row 0, the video. The recycled view must show
        // the message text, and its image must still be the 48 px video icon after the picture has
        // finished loading elsewhere.
        View reused = chatList().getAdapter().getView(chatList().getHeaderViewsCount(), row(2), chatList());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_left_message).getVisibility());
        View picture = row(2);
        await("the picture row shows the picture", () -> width(shown(picture, R.id.iv_left_image)) == 160);
        assertEquals("the picture still loading replaced the video icon", 48,
                width(shown(reused, R.id.iv_left_image)));
        View video = row(0).findViewById(R.id.iv_left_image);
        video.performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse(url), player.getData());

        // With checkActivities on, an intent that no installed activity handles is not started, so
        // the second click must fall back to ViewVideoActivity with the URL in VIDEO_URL.
        shadowOf(app()).checkActivities(true);
        video.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewVideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("VIDEO_URL"));

        // The row with the empty URL shows a toast instead of opening anything.
        row(1).findViewById(R.id.iv_left_image).performClick();
        assertEquals("This video has expired or has been removed!", ShadowToast.getTextOfLatestToast());
    }
}
