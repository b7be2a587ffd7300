package com.yh.dunno.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yh.dunno.AppTest;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Vote;

import org.junit.Test;

import java.util.concurrent.ExecutionException;

public class LocalStorageRulesTest extends AppTest {

    @Test
    public void moveMakesTheTargetFoldersAndListingAMissingFolderThrows() {
        IStorageService storage = StaticHelper.injector.getInstance(IStorageService.class);
        assertTrue(storage.Save("text", "from/file"));
        assertTrue(storage.move("from/file", "to/deeper/file"));
        assertFalse(storage.getFile("from/file").exists());
        assertEquals("text", storage.loadString("to/deeper/file"));
        assertThrows(Exception.class, () -> storage.listFiles("missing"));
    }

    @Test
    public void resourceIsReadFromTheDeviceBeforeTheServer() {
        signIn();
        IResourceService resources = StaticHelper.injector.getInstance(IResourceService.class);
        waitUntil(resources::thumbnailsLoaded);
        byte[] uploaded = jpeg(8);
        String onServerOnly = resources.upload(uploaded);
        String alsoOnDevice = resources.upload(jpeg(8));
        byte[] local = jpeg(16);
        assertTrue(resources.set(alsoOnDevice, local));

        assertArrayEquals(local, resources.get(alsoOnDevice));
        assertArrayEquals(uploaded, resources.get(onServerOnly));
        assertNull(resources.get("unknown"));
    }

    @Test
    public void failedServerCallsGiveNullOrAnEmptyFeed() throws ExecutionException, InterruptedException {
        StaticHelper.userId = "not registered";
        IDataAccessor dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);
        assertNull(dataAccessor.getUserProfile().get());
        assertNull(dataAccessor.postVote(new Vote("q", "o")).get());
        assertTrue(dataAccessor.getQueries(5).get().isEmpty());
    }
}
