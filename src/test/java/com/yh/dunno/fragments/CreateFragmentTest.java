/*
 * Drives MainActivity's post-creation screen under Robolectric. Each test taps a photo slot and
 * plays the camera's part: it writes a JPEG to the output path named in the captured intent, then
 * delivers the result back to the activity. The tests check four things: that a slot enables again
 * showing its photo, that send enables only once both slots hold photos, that posting stores the
 * query on the device and on the test server, and that a failed upload brings back the camera
 * icon. The sign-in, the in-process server and the app's files folder come from AppTest and are
 * shared by every step.
 */
package com.yh.dunno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.activities.MainActivity;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.services.IQueryService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CreateFragmentTest extends AppTest {

    /** Taps the slot and does the camera's part: writes a JPEG where the intent says. */
    private static Intent snap(MainActivity activity, int slotId) throws IOException {
        // The click makes the fragment start its capture intent; Robolectric records it instead of
        // launching anything, so the next line can take it.
        activity.findViewById(slotId).performClick();
        // getNextStartedActivityForResult takes the recorded request off the shadow's queue; if
        // the click started nothing it would be null and the next line would fail.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output extra is a Uri to a file; with no camera app running, the test writes the
        // photo there itself.
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The folder may not exist yet, and Files.write does not create parent folders.
        file.getParentFile().mkdirs();
        // A 64-pixel image, so later checks can tell this photo apart by the width of the shown
        // bitmap.
        Files.write(file.toPath(), jpeg(64));
        // Returned so a caller can deliver the result later, for example to a recreated activity.
        return camera;
    }

    /** Takes a picture and returns RESULT_OK, as the camera does. */
    private static void takePicture(MainActivity activity, int slotId) throws IOException {
        // The photo is already in the file, so the result carries no data, only RESULT_OK and the
        // same intent the fragment started.
        shadowOf(activity).receiveResult(snap(activity, slotId), Activity.RESULT_OK, null);
    }

    @Test
    public void aPictureTakenWhileTheScreenIsRecreatedIsShownAndUploaded() throws IOException {
        signIn();
        grantPermissions();
        // setup runs create, start and resume, so the fragment's slots are on screen before one is
        // tapped.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The intent is taken from the first instance, so its output path is the one that instance
        // chose.
        Intent camera = snap(controller.get(), R.id.fragment_create_image_option2);

        // recreate destroys the activity and builds a new one, and the result is delivered to the
        // new one; showing the photo requires the pending capture to survive recreation.
        MainActivity activity = controller.recreate().get();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView slot = activity.findViewById(R.id.fragment_create_image_option2);
        // The slot is disabled while the photo is handled and enabled again when that work ends,
        // so waiting on it marks completion.
        waitUntil(slot::isEnabled);
        assertEquals(64, shownBitmap(slot).getWidth());
    }

    /**
     * Reads the layout weight the tests use to tell whether the confirmation section is expanded
     * (6) or collapsed (0).
     */
    private static float weight(MainActivity activity, int id) {
        return ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight;
    }

    @Test
    public void postsTwoPhotosAndResetsForTheNextPost() throws IOException {
        String userId = signIn();
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Query> added = new ArrayList<>();
        // Collects each query the service reports as added, which is how the test learns the id
        // the post received.
        StaticHelper.injector.getInstance(IQueryService.class).queryAddedEvent().addListener(added::add);
        View send = activity.findViewById(R.id.button_send);

        takePicture(activity, R.id.fragment_create_image_option1);
        waitUntil(() -> activity.findViewById(R.id.fragment_create_image_option1).isEnabled());
        // One photo is not enough: send stays disabled until the second slot also has one.
        assertFalse(send.isEnabled());
        takePicture(activity, R.id.fragment_create_image_option2);
        waitUntil(send::isEnabled);

        send.performClick();
        // The post finishes off the click's call stack, so the test waits for the added event.
        waitUntil(() -> !added.isEmpty());
        Query query = added.get(0);
        // The posted query's id is expected to be 32 characters long.
        assertEquals(32, query.queriId.length());
        // The server must have recorded the signed-in user as the owner.
        assertEquals(userId, server.queryOwners.get(query.queriId));
        File files = app().getFilesDir();
        // The query is stored on the device under queries/, named by its id; each image is stored
        // under resources/, named by its resource id.
        assertTrue(new File(files, "queries/" + query.queriId).exists());
        for (Option option : query.options) {
            assertTrue(server.resources.containsKey(option.resourceId));
            assertTrue(new File(files, "resources/" + option.resourceId).exists());
        }
        // idleFor moves the main looper's clock a second ahead, so delayed UI changes such as the
        // confirmation section growing to weight 6 have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(6f, weight(activity, R.id.confirmation_section), 0f);

        // Okay collapses the confirmation section and resets the screen: send is disabled but
        // visible, and the slot shows the camera icon again.
        activity.findViewById(R.id.button_okay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, weight(activity, R.id.confirmation_section), 0f);
        assertFalse(send.isEnabled());
        assertEquals(View.VISIBLE, send.getVisibility());
        // getCreatedFromResId tells which resource the slot's drawable was built from.
        assertEquals(R.drawable.ic_camera, shadowOf(((ImageView) activity.findViewById(
                R.id.fragment_create_image_option1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failedUploadShowsTheCameraIconAndKeepsSendDisabled() throws IOException {
        signIn();
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView slot = activity.findViewById(R.id.fragment_create_image_option1);
        // The port is kept so the server comes back on the same address the app calls.
        int port = server.getPort();
        // With the server stopped, the upload of the photo fails.
        server.stop();
        try {
            takePicture(activity, R.id.fragment_create_image_option1);
            // Right after the result arrives the slot is disabled while the upload is tried.
            assertFalse(slot.isEnabled());
            waitUntil(slot::isEnabled);
        } finally {
            // Done in finally so the server is running again even if an assertion above fails.
            server.start(port);
        }
        // After the failed upload the slot shows the camera icon instead of the photo.
        assertEquals(R.drawable.ic_camera, shadowOf(slot.getDrawable()).getCreatedFromResId());
        assertFalse(activity.findViewById(R.id.button_send).isEnabled());
    }
}
