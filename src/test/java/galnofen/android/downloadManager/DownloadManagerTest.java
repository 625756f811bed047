/*
 * Exercises the download manager against files served by ApiServer. The cases are a server-listed
 * batch fetched by getDownloadFiles, a checksum mismatch that cancels the entry and deletes its
 * file, a transfer cut part-way that pauses and then resumes, and a file fetched again once the
 * server lists a checksum for it. Events records callbacks as "event fileName", and each test
 * waits for those strings before reading the entry's status and file. A pushed server message
 * takes effect once some API call is made, which is why a "nop" call follows each push.
 */
package galnofen.android.downloadManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.downloadManager.DownloadEntry.Status;
import galnofen.android.downloadManager.callback.DownloadManagerCallback;
import galnofen.android.util.FileSystemHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps the download events it hears, as "event fileName". */
    public static class Events implements DownloadManagerCallback {
        /**
         * A copy-on-write list lets the test thread poll and clear the list while callbacks append
         * to it.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        public void onDownloadStart(DownloadEntry entry) { heard.add("start " + entry.getFileName()); }
        /**
         * Progress is left out so the list holds only state changes and can be compared exactly.
         */
        public void onDownloadProgressChange(DownloadEntry entry, int progress) { }
        public void onDownloadCancel(DownloadEntry entry) { heard.add("cancel " + entry.getFileName()); }
        public void onDownloadPause(DownloadEntry entry) { heard.add("pause " + entry.getFileName()); }
        public void onDownloadFail(DownloadEntry entry, Exception e) { heard.add("fail " + entry.getFileName()); }
        public void onDownloadComplete(DownloadEntry entry) { heard.add("complete " + entry.getFileName()); }
    }

    private static byte[] bytes(int size) {
        byte[] content = new byte[size];
        // Seeding with the size makes the content repeatable: bytes(10) always yields the same ten
        // bytes, and bytes(40_000) always yields the same level file.
        new Random(size).nextBytes(content);
        return content;
    }

    private static DownloadEntry entry(String fileName) {
        // Takes the first match of query, so it assumes there is one entry per file name.
        return Galnofen.getDownloadManager().query(fileName).get(0);
    }

    @Test
    public void getDownloadFilesDownloadsAndVerifiesTheServedFiles() throws Exception {
        Sdk.boot(null);
        Events events = new Events();
        Galnofen.addCallback(events);
        byte[] level = bytes(40_000);
        ApiServer.serveFile("level1.dat", level);
        // The wait below shows that this call leads to the served level1.dat being downloaded.
        Galnofen.executeApi("getDownloadFiles", null);
        Looping.until(() -> events.heard.contains("complete level1.dat"));
        assertEquals(Status.DOWNLOADED, entry("level1.dat").getStatus());
        // Byte-for-byte comparison shows the stored file is the served content, not just a file of
        // the right size.
        assertArrayEquals(level, Files.readAllBytes(entry("level1.dat").getFile().toPath()));

        // The server now lists the file with another checksum: it is fetched again and fails.
        ApiServer.push(new JSONObject().put("method", "getDownloadFiles").put("params", new JSONObject().put("files",
                new org.json.JSONArray().put(new JSONObject().put("fileName", "level1.dat").put("url", ApiServer.fileUrl("level1.dat"))
                        .put("checksum", ApiServer.md5(bytes(10)))))));
        Galnofen.executeApi("nop", null);
        Looping.until(() -> events.heard.contains("fail level1.dat"));
        // A failed checksum leaves the entry CANCELED and removes its file.
        assertEquals(Status.CANCELED, entry("level1.dat").getStatus());
        assertFalse(entry("level1.dat").getFile().exists());

        // The next getDownloadFiles, listing the right file and checksum, fetches it anew.
        events.heard.clear();
        Galnofen.executeApi("getDownloadFiles", null);
        Looping.until(() -> events.heard.contains("complete level1.dat"));
        assertEquals(Status.DOWNLOADED, entry("level1.dat").getStatus());
        assertArrayEquals(level, Files.readAllBytes(entry("level1.dat").getFile().toPath()));
    }

    @Test
    public void aBrokenTransferPausesResumesWhereItStoppedAndCanBeCanceled() throws Exception {
        Sdk.boot(null);
        Events events = new Events();
        Galnofen.addCallback(events);
        DownloadManager manager = Galnofen.getDownloadManager();
        byte[] music = bytes(300_000);
        ApiServer.serveFile("music.ogg", music);
        // The first transfer is cut after 100,000 of the 300,000 bytes. The manager reports that
        // as a pause and keeps those bytes on disk, as the length check shows.
        ApiServer.cutNextTransferAt(100_000);
        // The cargo JSON travels with the entry and is read back after completion.
        manager.download("music.ogg", ApiServer.fileUrl("music.ogg"), ApiServer.md5(music), new JSONObject().put("track", 7));
        Looping.until(() -> events.heard.contains("pause music.ogg"));
        assertEquals(Status.PAUSED, entry("music.ogg").getStatus());
        assertEquals(100_000, entry("music.ogg").getFile().length());

        // The resumed transfer must end with all 300,000 bytes in order, so the kept part and the
        // rest join without gap or repeat.
        manager.resume("music.ogg");
        Looping.until(() -> events.heard.contains("complete music.ogg"));
        assertArrayEquals(music, Files.readAllBytes(entry("music.ogg").getFile().toPath()));
        assertEquals(7, entry("music.ogg").getCargo().getInt("track"));

        // Cancel works on a finished download too: the entry turns CANCELED and its file is gone
        // at once, with no looper wait.
        manager.cancel("music.ogg");
        assertEquals(Status.CANCELED, entry("music.ogg").getStatus());
        assertFalse(entry("music.ogg").getFile().exists());
        // A resume is heard as a second start, and the cut transfer gives a pause, never a fail.
        assertEquals(List.of("start music.ogg", "pause music.ogg", "start music.ogg", "complete music.ogg", "cancel music.ogg"), events.heard);
        // No getDownloadFiles request was made, so download() fetches directly without the
        // server's list.
        assertTrue(ApiServer.requests("getDownloadFiles").isEmpty());
    }

    @Test
    public void freeSpaceIsReadFromTheStorageItNames() {
        // registerStats takes total, free and available blocks. The free space read back is the
        // available count, 10 and 50, times the block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 60, 50);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, FileSystemHelper.getExternalFreeSpace());
        assertEquals(50L * ShadowStatFs.BLOCK_SIZE, FileSystemHelper.getInternalFreeSpace());
    }

    @Test
    public void aFileFetchedWithoutChecksumIsFetchedAgainWhenTheServerListsOne() throws Exception {
        Sdk.boot(null);
        Events events = new Events();
        Galnofen.addCallback(events);
        ApiServer.serveFile("map.dat", bytes(1_000));
        // No checksum is given, so the 1,000 served bytes are accepted as complete without
        // verification.
        Galnofen.getDownloadManager().download("map.dat", ApiServer.fileUrl("map.dat"), null, null);
        Looping.until(() -> events.heard.contains("complete map.dat"));

        byte[] changed = bytes(2_000);
        ApiServer.serveFile("map.dat", changed);
        events.heard.clear();
        // The listing pairs map.dat with the checksum of the new 2,000 bytes, and because the
        // stored entry had none, the file is downloaded again.
        ApiServer.push(new JSONObject().put("method", "getDownloadFiles").put("params", new JSONObject().put("files",
                new org.json.JSONArray().put(new JSONObject().put("fileName", "map.dat").put("url", ApiServer.fileUrl("map.dat"))
                        .put("checksum", ApiServer.md5(changed))))));
        Galnofen.executeApi("nop", null);
        Looping.until(() -> events.heard.contains("complete map.dat"));
        assertArrayEquals(changed, Files.readAllBytes(entry("map.dat").getFile().toPath()));
    }
}
