/*
 * Drives the save class through its public functions and checks what reaches the runner: files
 * written under the root, and the ds maps of the async events. setUp gives every test a new
 * instance, an empty event queue and a new root. Each test writes local files, calls functions,
 * then idles the main looper so completed Task listeners run before the event maps are read. The
 * event queue is static, so helpers clear it before any call whose events they index.
 */
package com.alralor.forager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Drives BlitworksCloudSave as the runner does; each test uses its own cloud folder, since the cloud lasts the process. */
@RunWith(RobolectricTestRunner.class)
public class BlitworksCloudSaveTest {
    /**
     * TemporaryFolder makes a new folder per call and deletes them all after the test; newRoot
     * draws from it.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private BlitworksCloudSave cloud;
    /**
     * Ends with "/", so paths concatenate straight on: a root like "/tmp/junit1/" plus
     * "save1/slot1.sav".
     */
    private String root;

    @Before
    public void setUp() throws Exception {
        cloud = RunnerExample.start();
        // asyncEvents is static, so without this an earlier test's events would be read as this
        // test's.
        RunnerJNILib.asyncEvents.clear();
        root = newRoot();
    }

    private String newRoot() throws Exception {
        String path = folders.newFolder().getPath() + "/";
        // Later pulls write under whichever root was set last, which is how tests pull into an
        // empty folder.
        cloud.blitworks_cloud_set_root(path);
        return path;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(root + path);
        // Nested paths such as "pull1/deep/slot.sav" need their folders made first.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private List<Map<String, Object>> events() {
        // Runs every queued main-looper task, then returns all events since the last clear, not
        // only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        return RunnerJNILib.asyncEvents.stream().map(RunnerJNILib.AsyncEvent::map).toList();
    }

    /** The sync listing's item named path, as "isDeleted:playedTime". */
    private String listed(Map<String, Object> sync, String path) {
        // The ds map holds numbers only as doubles, so "size" is compared as a double.
        for (int i = 0; i < (double) sync.get("size"); i++) {
            if (path.equals(sync.get("item-" + i + "-name"))) {
                assertTrue((double) sync.get("item-" + i + "-modifiedAt") > 0);
                // Concatenation uses each value's own text: a double isDeleted prints "0.0", so
                // the expected strings also pin how each value was added.
                return sync.get("item-" + i + "-isDeleted") + ":" + sync.get("item-" + i + "-playedTime");
            }
        }
        // Returned instead of thrown, so assertEquals shows which path was missing.
        return "not listed";
    }

    private Map<String, Object> sync() {
        // Cleared so the sync's event is at index 0.
        RunnerJNILib.asyncEvents.clear();
        double id = cloud.blitworks_cloud_synchronise();
        Map<String, Object> sync = events().get(0);
        assertEquals(id, sync.get("id"));
        assertEquals(0.0, sync.get("status"));
        return sync;
    }

    @Test
    public void saveThenSyncListsEachFileWithItsPlayedTime() throws Exception {
        write("save1/slot1.sav", "one");
        write("save1/slot2.sav", "two");
        cloud.blitworks_cloud_set_playtime(42);
        cloud.blitworks_cloud_file_save("save1/slot1.sav");
        cloud.blitworks_cloud_file_save("save1/slot2.sav");
        List<Map<String, Object>> saves = events();
        assertEquals(2, saves.size());
        // A successful save's map carries no "id" key, unlike the missing-file failure below.
        assertEquals(Map.of("status", 0.0, "evenType", "blitworks_cloud_file_save", "filePath", "save1/slot1.sav", "resultString", ""), saves.get(0));

        Map<String, Object> sync = sync();
        // Played time 42, set before both saves, is listed for each.
        assertEquals("0.0:42.0", listed(sync, "save1/slot1.sav"));
        assertEquals("0.0:42.0", listed(sync, "save1/slot2.sav"));
    }

    @Test
    public void pullWritesTheCloudBytesUnderTheRootMakingFolders() throws Exception {
        write("pull1/deep/slot.sav", "cloud bytes");
        cloud.blitworks_cloud_file_save("pull1/deep/slot.sav");
        events();
        RunnerJNILib.asyncEvents.clear();
        // The new root is empty, so the pulled file can only come from the cloud copy.
        String other = newRoot();

        double id = cloud.blitworks_cloud_file_pull("pull1/deep/slot.sav");
        List<Map<String, Object>> pulls = events();
        // Two events per pull: status 0 with the id, then status 1 when the file is written.
        assertEquals(id, pulls.get(0).get("id"));
        assertEquals(0.0, pulls.get(0).get("status"));
        assertEquals(1.0, pulls.get(1).get("status"));
        assertEquals("cloud bytes", Files.readString(new File(other + "pull1/deep/slot.sav").toPath()));

        // The pull closes the snapshot again, so the same file can be pulled once more.
        RunnerJNILib.asyncEvents.clear();
        cloud.blitworks_cloud_file_pull("pull1/deep/slot.sav");
        assertEquals(1.0, events().get(1).get("status"));
    }

    @Test
    public void deleteMarksTheSnapshotDeletedOnTheNextSync() throws Exception {
        write("del1/slot.sav", "gone");
        cloud.blitworks_cloud_set_playtime(7);
        cloud.blitworks_cloud_file_save("del1/slot.sav");
        events();
        RunnerJNILib.asyncEvents.clear();

        cloud.blitworks_cloud_file_delete("del1/slot.sav");
        // A delete answers once, also without an id.
        assertEquals(List.of(Map.of("status", 0.0, "evenType", "blitworks_cloud_file_delete", "filePath", "del1/slot.sav", "resultString", "")), events());
        // The deleted entry lists played time 0.0, not the 7 it was saved with.
        assertEquals("1:0.0", listed(sync(), "del1/slot.sav"));
    }

    @Test
    public void directoryPullWritesTheFolderFilesNotMarkedDeleted() throws Exception {
        write("dir1/a.sav", "a");
        write("dir1/b.sav", "b");
        write("dir1/c.sav", "c");
        write("dir2/d.sav", "d");
        for (String path : new String[] {"dir1/a.sav", "dir1/b.sav", "dir1/c.sav", "dir2/d.sav"}) {
            cloud.blitworks_cloud_file_save(path);
        }
        events();
        cloud.blitworks_cloud_file_delete("dir1/b.sav");
        events();
        // A directory pull goes by the last sync's listing, so the delete must be synced first.
        sync();
        RunnerJNILib.asyncEvents.clear();
        String other = newRoot();

        cloud.blitworks_cloud_directory_pull("dir1");
        // The opens finish last entry first; the completion must still wait for every file.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops at the first event, so the reads below prove both files were written before the
        // completion was sent.
        while (RunnerJNILib.asyncEvents.isEmpty() && !looper.isIdle()) {
            looper.runOneTask();
        }
        assertEquals("a", Files.readString(new File(other + "dir1/a.sav").toPath()));
        assertEquals("c", Files.readString(new File(other + "dir1/c.sav").toPath()));
        Map<String, Object> done = Map.of("status", 1.0, "evenType", "blitworks_cloud_directory_pull", "resultString", "", "filePath", "");
        assertEquals(List.of(done), events());
        // b.sav is marked deleted, and dir2 is outside the requested folder.
        assertFalse(new File(other + "dir1/b.sav").exists());
        assertFalse(new File(other + "dir2").exists());

        // Every snapshot, the skipped one too, is closed again, so the folder can be pulled once more.
        RunnerJNILib.asyncEvents.clear();
        cloud.blitworks_cloud_directory_pull("dir1");
        assertEquals(List.of(done), events());
    }

    @Test
    public void savingAMissingLocalFileReportsFileNotFoundWithTheId() {
        double id = cloud.blitworks_cloud_file_save("none1/missing.sav");
        // A failed save reports the id, status -1 and an empty filePath.
        assertEquals(List.of(Map.of("id", id, "status", -1.0, "evenType", "blitworks_cloud_file_save", "resultString", "File not found", "filePath", "")), events());
    }

    @Test
    public void directoryPullOfAFolderTheLastSyncDidNotListPullsNothing() throws Exception {
        sync();
        RunnerJNILib.asyncEvents.clear();
        double first = cloud.blitworks_cloud_directory_pull("never1");
        // Each call takes the next id even when it has nothing to pull: with first 5.0, the second
        // returns 6.0.
        assertEquals(first + 1, cloud.blitworks_cloud_directory_pull("never1"), 0);
        // Not even a completion event comes when nothing is pulled.
        assertEquals(List.of(), events());
        assertEquals(0, new File(root).list().length);
    }
}
