/*
 * Checks rules of the storage and resource services and of the data accessor. Moving a file
 * creates the target's folders, and listing a missing folder throws. A resource stored on the
 * device is read before the server's copy. A post made while the device's images are still being
 * read keeps both its images and their thumbnails. Server calls that fail give null or an empty
 * feed.
 */
package com.yh.dunno.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yh.dunno.AppTest;
import com.yh.dunno.DunnoApplication;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.Vote;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

public class LocalStorageRulesTest extends AppTest {

    @Test
    public void moveMakesTheTargetFoldersAndListingAMissingFolderThrows() {
        IStorageService storage = StaticHelper.injector.getInstance(IStorageService.class);
        // Paths are relative, with "/" separating folders.
        assertTrue(storage.Save("text", "from/file"));
        assertTrue(storage.move("from/file", "to/deeper/file"));
        assertFalse(storage.getFile("from/file").exists());
        assertEquals("text", storage.loadString("to/deeper/file"));
        // Listing a folder that does not exist throws instead of giving an empty list.
        assertThrows(Exception.class, () -> storage.listFiles("missing"));
    }

    @Test
    public void resourceIsReadFromTheDeviceBeforeTheServer() {
        signIn();
        IResourceService resources = StaticHelper.injector.getInstance(IResourceService.class);
        // The test waits until the thumbnails have loaded, so the device copy set below is not
        // raced by that loading.
        waitUntil(resources::thumbnailsLoaded);
        byte[] uploaded = jpeg(8);
        String onServerOnly = resources.upload(uploaded);
        String alsoOnDevice = resources.upload(jpeg(8));
        byte[] local = jpeg(16);
        // The device copy of the second upload is replaced with a 16-pixel image, so the bytes
        // tell which copy get reads.
        assertTrue(resources.set(alsoOnDevice, local));

        // get gives the device's bytes for a resource stored on the device, and the uploaded bytes
        // for the other.
        assertArrayEquals(local, resources.get(alsoOnDevice));
        assertArrayEquals(uploaded, resources.get(onServerOnly));
        // An id known to neither the device nor the server gives null.
        assertNull(resources.get("unknown"));
    }

    @Test
    public void aPostMadeWhileTheImagesOnTheDeviceAreStillReadKeepsBothImages() throws IOException {
        signIn();
        File folder = new File(app().getFilesDir(), "resources");
        folder.mkdirs();
        byte[] image = jpeg(1000);
        // Forty large images make reading the device's resources at startup take a while.
        for (int i = 0; i < 40; i++) {
            Files.write(new File(folder, "earlier" + i).toPath(), image);
        }
        ((DunnoApplication) app()).onCreate();
        IResourceService resources = StaticHelper.injector.getInstance(IResourceService.class);
        Query query = new Query(new Option[]{new Option(resources.upload(jpeg(8))), new Option(resources.upload(jpeg(8)))});
        assertNotNull(StaticHelper.injector.getInstance(IQueryService.class).add(query));

        for (Option option : query.options) {
            // Both images of the post must be on disk and have thumbnails, despite the reading
            // that ran at the same time.
            assertTrue(new File(folder, option.resourceId).exists());
            assertNotNull(resources.getThumbnail(option.resourceId));
        }
    }

    @Test
    public void failedServerCallsGiveNullOrAnEmptyFeed() throws ExecutionException, InterruptedException {
        // An id the server does not know makes these calls fail on the server.
        StaticHelper.userId = "not registered";
        IDataAccessor dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);
        // A failed profile or vote call completes with null rather than an exception, and a failed
        // feed with an empty list.
        assertNull(dataAccessor.getUserProfile().get());
        assertNull(dataAccessor.postVote(new Vote("q", "o")).get());
        assertTrue(dataAccessor.getQueries(5).get().isEmpty());
    }
}
