/*
 * Robolectric tests of BrowseFragment against a local repository server. Each test builds a bare
 * FragmentActivity, adds the fragment with an "action" argument and polls the grid until enough
 * entries have arrived. Setup empties WatchfaceManager's static cache and starts the server, and
 * teardown stops it, so no test sees watchfaces saved by another. The tests cover the first
 * entries of the newest and top lists with the premium toast, paging on scroll with premium, and a
 * download that goes from a card's context menu through DownloadManager's completion broadcast to
 * an imported watchface.
 */
package jalnemex.wearwatchfacebuilder.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import app.watchface2.Watchface;
import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.model.StringPair;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.PrivateFilesContentProvider;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import standin.server.LocalServer;
import standin.server.RepositoryServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private FragmentActivity activity;

    @Before
    public void start() throws Exception {
        // A fresh start of the app: MainActivity hands the manager its context, whose cache is empty.
        Field cache = WatchfaceManager.class.getDeclaredField("watchfaces");
        cache.setAccessible(true);
        cache.set(null, null);
        // The context is set after the cache is cleared, matching the order of an app start.
        WatchfaceManager.setAppContext(context);
        // Started fresh for every test and stopped in stopServer through LocalServer.stop.
        RepositoryServer.start(context);
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    /** Opens the browser as the drawer does and waits for the list to load. */
    private GridView browse(String action, int count) throws InterruptedException {
        // setup() drives the activity to resumed, so the fragment added below gets its view at
        // once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BrowseFragment fragment = new BrowseFragment();
        Bundle arguments = new Bundle();
        arguments.putString("action", action);
        fragment.setArguments(arguments);
        // commitNow runs the transaction synchronously; with a plain commit, getView() on the next
        // line could still be null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GridView grid = fragment.getView().findViewById(R.id.gridview);
        // The adapter fills in from the server's responses, so the grid is returned only after
        // waiting for the expected count.
        waitFor(grid, count);
        return grid;
    }

    /**
     * Polls at most 500 times, about 10 ms apart (about 5 s), idling the main looper each time so
     * posted results reach the adapter. It returns quietly on timeout, so a short list shows up
     * later as a failed assertion or a subList out of range, not here.
     */
    private static void waitFor(GridView grid, int count) throws InterruptedException {
        for (int i = 0; i < 500 && grid.getAdapter().getCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        // Each item is a StringPair whose first value is the title shown on the card.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((StringPair) grid.getAdapter().getItem(i)).first);
        return titles;
    }

    @Test
    public void withoutPremiumNewestAndTopShowTheFirstFourOfTheirOrder() throws Exception {
        GridView newest = browse("action_newest", 4);
        assertEquals(View.VISIBLE, newest.getVisibility());
        // subList(0, 4) throws if fewer than four entries loaded, so this also checks the count.
        assertEquals(Arrays.asList("Racing", "Ocean", "Neon", "Minimal"), titles(newest).subList(0, 4));
        assertEquals(context.getString(R.string.premium_restriction_repository), ShadowToast.getTextOfLatestToast());

        // A second browse builds a new activity and replaces the activity field.
        assertEquals(Arrays.asList("Classic", "Midnight", "Sunrise", "Aviator"), titles(browse("action_top", 4)).subList(0, 4));
    }

    @Test
    public void withPremiumScrollingToTheEndLoadsTheNextPage() throws Exception {
        // Premium is set before the fragment opens, so the fragment sees it while loading.
        AppPreferences.setHasPremium(context, true);
        // The first page (6) fits on the screen, so the grid's scroll callback asks for the next one.
        GridView grid = browse("action_newest", RepositoryServer.TITLES.length);
        assertEquals(Arrays.asList("Racing", "Ocean", "Neon", "Minimal", "Aviator", "Sunrise", "Midnight", "Classic"), titles(grid));
    }

    @Test
    public void downloadEnqueuesTheUploadAndImportsTheFinishedFile() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = browse("action_top", 4);
        StringPair first = (StringPair) grid.getAdapter().getItem(0);
        // getView builds a detached card. Its cardMenu view fills a ContextMenuBuilder, and
        // performIdentifierAction(0, 0) runs menu item id 0, the download item.
        View menu = grid.getAdapter().getView(0, null, grid).findViewById(R.id.cardMenu);
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        menu.createContextMenu(contextMenu);
        contextMenu.performIdentifierAction(0, 0);

        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        assertEquals(1, shadowDownloads.getRequestCount());
        Uri url = shadowOf(shadowDownloads.getRequest(0)).getUri();
        // The pair's second value is the upload id that goes into the file's path.
        assertEquals("https://repository.example/watchfaces/uploads/" + first.second + ".watchface", url.toString());

        // The system's part, on a device that trusts the host's certificate: fetch the file, mark
        // the download done and tell the app.
        HttpsURLConnection fetch = (HttpsURLConnection) new URL(url.toString()).openConnection();
        // LocalServer's SSLContext is used so the local server's certificate is accepted. The
        // bytes land in cache/fetched, the file that Downloads serves.
        fetch.setSSLSocketFactory(LocalServer.sslContext().getSocketFactory());
        try (InputStream in = fetch.getInputStream()) {
            Files.copy(in, new File(context.getCacheDir(), "fetched").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Registers Downloads under the "downloads" authority, so the app's read of the finished
        // download opens the fetched file.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        // The status is marked successful before the broadcast so the app's handling of it finds a
        // completed download.
        shadowOf(shadowDownloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 stands for the single request enqueued above.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Idling delivers the broadcast and runs the import it starts.
        shadowOf(Looper.getMainLooper()).idle();

        List<Watchface> mine = WatchfaceManager.getAllWatchfaces();
        assertEquals(1, mine.size());
        // The imported watchface takes the title of the card that was downloaded.
        assertEquals(first.first, mine.get(0).name);
    }

    /** The system's download provider: every download id opens the fetched file. */
    public static class Downloads extends PrivateFilesContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            return super.openFile(Uri.fromFile(new File(getContext().getCacheDir(), "fetched")), mode);
        }
    }
}
