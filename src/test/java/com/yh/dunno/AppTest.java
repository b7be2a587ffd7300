package com.yh.dunno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.User;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.services.IResourceService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server once on a free port and points the app at it; each test then starts from
 * the Application as the app does, with no user stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;
    private static CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void startApp() throws IOException {
        if (server == null) {
            server = new StubServer();
            server.start(0);
        }
        synchronized (server) {
            for (Map<?, ?> data : Arrays.asList(server.users, server.queries, server.queryOwners,
                    server.resources, server.votes, server.seenQueries, server.pushTokens)) {
                data.clear();
            }
        }
        System.setProperty("dunno.baseUri", "http://localhost:" + server.getPort() + "/");
        StaticHelper.userId = null;
        StaticHelper.modules = EnumSet.of(LogModule.INIT);
        // The Application was created before this method ran, with the injector that the test uses.
    }

    /** A test that fails while it holds the AsyncTasks back lets them go for the next one. */
    @After
    public void releaseAsyncTasks() {
        hold.countDown();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers a user on the server and makes it the app's user, as a finished registration does. */
    protected static String signIn() {
        String userId = UUID.randomUUID().toString().replace("-", "");
        synchronized (server) {
            server.users.put(userId, new User());
        }
        StaticHelper.userId = userId;
        return userId;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds back the app's AsyncTasks, which run one after another, until the returned latch is
     * counted down; awaitAsyncTasks then waits until those queued so far have posted their results.
     */
    protected static CountDownLatch holdAsyncTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        hold = latch;
        AsyncTask.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    protected static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    /** Posts two new photos through the app's own services, as CreateFragment does. */
    protected static Query post() {
        IQueryService queryService = StaticHelper.injector.getInstance(IQueryService.class);
        IResourceService resourceService = StaticHelper.injector.getInstance(IResourceService.class);
        waitUntil(resourceService::thumbnailsLoaded);
        Query query = new Query(new Option[]{
                new Option(resourceService.upload(jpeg(8))), new Option(resourceService.upload(jpeg(8)))});
        queryService.add(query);
        return query;
    }

    protected static Bitmap shownBitmap(View imageView) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    protected static byte[] jpeg(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
