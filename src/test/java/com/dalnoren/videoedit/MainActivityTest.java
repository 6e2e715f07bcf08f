/*
 * Drives MainActivity through Robolectric as a user would, checking that the rows on screen, the
 * index read back through ProjectManager and the per-project XML files under DCIM/VideoEditor stay
 * in step after launching, opening, picking, renaming, deleting and duplicating. Tests that need
 * projects store them through Device.project before the screen starts, and each activity built
 * through start, or added by hand to started, is torn down in tearDown. Rows are read from the
 * RecyclerView's laid-out children, so every list assertion after a change relies on settle having
 * let the main looper run layout first.
 */
package com.dalnoren.videoedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoren.videoedit.Gallery.GalleryActivity;
import com.dalnoren.videoedit.editUI.ClipInfo;
import com.dalnoren.videoedit.editUI.EditActivity;
import com.dalnoren.videoedit.editUI.ProjectManager;
import com.dalnoren.videoedit.editUI.VideoInfo;
import com.dalnoren.videoedit.editUI.VideoXmlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every controller a test builds, in build order; tearDown only takes down the activities
     * listed here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Empties the one storage folder and grants the manifest's permissions again before each
        // test, so projects stored by one test never appear in the next.
        Device.setUp();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Follows the lifecycle order pause, stop, destroy; after recreate the controller
            // holds the rebuilt activity, so that one is the one destroyed.
            controller.pause().stop().destroy();
        }
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // already read its list and made any startActivity call it makes on starting.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The launcher with three stored projects: Beach, Mountain, Lake. */
    private MainActivity launchWithThreeProjects() throws Exception {
        // Each Device.project call appends to the end of ProjectList.xml, so the call order is the
        // row order: Beach 0, Mountain 1, Lake 2.
        Device.project("Beach", "sbs_testsrc_320x120.mp4");
        Device.project("Mountain", "sbs_bars_320x120.mp4", "sbs_testsrc_320x120.mp4");
        Device.project("Lake", "sbs_wide_480x180.mp4");
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static RecyclerView rows(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.recycler_view);
    }

    private static List<String> rowTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = rows(main);
        // getChildCount counts only laid-out rows, so this reads just the attached rows; the tests
        // rely on all rows being laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // A new ProjectManager reads the index back from storage, so this checks what was
        // persisted rather than the adapter's own list.
        for (VideoInfo project : new ProjectManager().loadProjects()) {
            titles.add(project.getTitle());
        }
        return titles;
    }

    private static File projectXml(String title) {
        // Same path that Device.project returns for a title.
        return new File(Device.dcim(), "VideoEditor/" + title + ".xml");
    }

    /** Opens a row's overflow menu and clicks the item with the given id, as the user does. */
    public static void clickRowMenu(RecyclerView list, int row, int itemId) {
        // The overflow click shows a popup menu; Robolectric records it as the application's
        // latest popup window, whose content view is the menu's ListView.
        list.getChildAt(row).findViewById(R.id.overflow).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clicks every item with the id; if none matches nothing is clicked and only the later
        // assertions fail.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        // A menu action can change the adapter, and the rows are only laid out again once the
        // looper runs.
        settle();
    }

    /** Lets the main looper run the list's layout and its item animations. */
    private static void settle() {
        // Runs every main-looper task due within one second of simulated time, so delayed layout
        // and animation steps finish before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static void renameRow(RecyclerView list, int row, String title) {
        clickRowMenu(list, row, R.id.rename_project);
        // The rename menu item shows an AlertDialog with an R.id.edit_text field; the latest
        // dialog is the one that click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(title);
        // The positive button confirms the new title.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void theLauncherListsTheStoredProjects() throws Exception {
        Device.project("Beach", "sbs_testsrc_320x120.mp4");
        Device.project("Mountain", "sbs_bars_320x120.mp4", "sbs_testsrc_320x120.mp4");
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the manifest must name MainActivity, and the screen is then
        // started from that intent instead of an explicit one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        started.add(controller);
        MainActivity main = controller.get();

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Beach", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Mountain", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        // The count field shows the second string that Device.project passed to appendProject, not
        // a number of clips.
        assertEquals("2026, 12, 16", ((TextView) list.getChildAt(1).findViewById(R.id.count)).getText().toString());
        final ImageView thumbnail = (ImageView) list.getChildAt(1).findViewById(R.id.thumbnail);
        // The thumbnail is not set by the time setup returns, so the test polls, letting the main
        // looper run between checks.
        Device.waitFor("the thumbnail", 10000, () -> thumbnail.getDrawable() != null);

        // A project stored while the list was away shows up when the list comes back.
        controller.pause().stop();
        Device.project("Lake", "sbs_wide_480x180.mp4");
        // restart().resume() runs onRestart, onStart and onResume; Lake only shows up as the third
        // row if the list reads the index again there.
        controller.restart().resume();
        settle();
        assertEquals(3, list.getChildCount());
        assertEquals("Lake", ((TextView) list.getChildAt(2).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void aDeniedStoragePermissionShowsTheToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device.setUp granted both permissions; denying them here makes MainActivity request them
        // when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Only the write permission comes back denied, so the single expected toast must name that
        // one and no toast is shown for the granted one.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) && toast.endsWith("has been denied."));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aVideoPickedInTheGalleryBecomesTheFirstProjectAndOpensInTheEditor() throws Exception {
        MainActivity main = launchWithThreeProjects();
        // The user had opened Mountain before.
        rows(main).getChildAt(1).performClick();
        // Takes the editor intent off the queue so the next getNextStartedActivity returns the
        // gallery intent.
        shadowOf(main).getNextStartedActivity();

        shadowOf(main).clickMenuItem(R.id.action_new);
        GalleryActivity gallery = start(GalleryActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView videos = (RecyclerView) gallery.findViewById(R.id.gallery_list);
        for (int i = 0; i < videos.getChildCount(); i++) {
            // Gallery rows are matched by their shown title, the file name without its extension.
            if (((TextView) videos.getChildAt(i).findViewById(R.id.gallery_title)).getText().toString().equals("sbs_bars_320x120")) {
                videos.getChildAt(i).performClick();
            }
        }
        // The gallery's result intent starts a fresh MainActivity, which stores the picked video
        // as a project and then opens the editor.
        MainActivity again = start(MainActivity.class, shadowOf(gallery).getNextStartedActivity());

        Intent editor = shadowOf(again).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        // The new project is inserted at index 0, so the editor gets position 0 and every older
        // project moves down by one.
        assertEquals(0, editor.getIntExtra("Project_Position", -1));
        assertEquals(0, MainActivity.position);
        assertEquals("sbs_bars_320x120", MainActivity.videoTitle);
        String path = new File(Device.dcim(), "Camera/sbs_bars_320x120.mp4").getPath();
        assertEquals(path, MainActivity.videoPath);
        List<String> expected = Arrays.asList("sbs_bars_320x120", "Beach", "Mountain", "Lake");
        assertEquals(expected, storedTitles());
        assertEquals(expected, rowTitles(again));
        // The new project's file holds a single untrimmed clip whose total time equals the video's
        // metadata duration.
        List<ClipInfo> clips = new VideoXmlManager("sbs_bars_320x120", path, 0).parseVideos();
        assertEquals(1, clips.size());
        assertEquals(path, clips.get(0).getPath());
        assertEquals(String.valueOf(Device.durationMs(path)), clips.get(0).getTotalTime());
    }

    @Test
    public void aTappedRowOpensItsProjectInTheEditor() throws Exception {
        MainActivity main = launchWithThreeProjects();

        // Row 2 is Lake, so the editor must get Lake's title and position 2.
        rows(main).getChildAt(2).performClick();

        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Lake", editor.getStringExtra("Project_Title"));
        assertEquals(2, editor.getIntExtra("Project_Position", -1));
        // A row tap sets MainActivity's static title, path and position as well as the intent
        // extras.
        assertEquals("Lake", MainActivity.videoTitle);
        assertEquals(new File(Device.dcim(), "Camera/sbs_wide_480x180.mp4").getPath(), MainActivity.videoPath);
        assertEquals(2, MainActivity.position);
    }

    @Test
    public void renameGivesTheRowTheListAndTheFileTheNewTitle() throws Exception {
        MainActivity main = launchWithThreeProjects();

        // Row 1 is Mountain.
        renameRow(rows(main), 1, "Hills");

        assertEquals(Arrays.asList("Beach", "Hills", "Lake"), rowTitles(main));
        assertEquals(Arrays.asList("Beach", "Hills", "Lake"), storedTitles());
        // The project's file is renamed along with its entry, so no file under the old title
        // remains.
        assertTrue(projectXml("Hills").exists());
        assertFalse(projectXml("Mountain").exists());
    }

    @Test
    public void renamingToAnExistingTitleChangesNothing() throws Exception {
        MainActivity main = launchWithThreeProjects();
        // Lake's bytes are saved first, so the test can prove that a rename onto Lake leaves
        // Lake's file untouched.
        byte[] lake = Files.readAllBytes(projectXml("Lake").toPath());

        renameRow(rows(main), 0, "Lake");

        assertEquals(Arrays.asList("Beach", "Mountain", "Lake"), rowTitles(main));
        assertEquals(Arrays.asList("Beach", "Mountain", "Lake"), storedTitles());
        assertTrue(projectXml("Beach").exists());
        assertArrayEquals(lake, Files.readAllBytes(projectXml("Lake").toPath()));
    }

    @Test
    public void deleteRemovesTheRowItsEntryAndItsFile() throws Exception {
        MainActivity main = launchWithThreeProjects();

        // Row 1 is Mountain; Beach and Lake must keep their entries and files.
        clickRowMenu(rows(main), 1, R.id.delete_project);

        assertEquals(Arrays.asList("Beach", "Lake"), rowTitles(main));
        assertEquals(Arrays.asList("Beach", "Lake"), storedTitles());
        assertFalse(projectXml("Mountain").exists());
        assertTrue(projectXml("Lake").exists());
    }

    @Test
    public void duplicateInsertsADatedCopyBeforeTheOriginal() throws Exception {
        MainActivity main = launchWithThreeProjects();

        // Duplicating Mountain, row 1.
        clickRowMenu(rows(main), 1, R.id.duplicate_project);

        List<String> titles = storedTitles();
        assertEquals(4, titles.size());
        // The copy's title is the original followed by eight digits, an underscore and six digits,
        // and it takes the original's index, pushing Mountain down to 2.
        assertTrue(titles.get(1).matches("Mountain\\d{8}_\\d{6}"));
        assertEquals(Arrays.asList("Beach", titles.get(1), "Mountain", "Lake"), titles);
        assertEquals(titles, rowTitles(main));
        // The copy's XML is byte for byte the original's.
        assertArrayEquals(Files.readAllBytes(projectXml("Mountain").toPath()),
                Files.readAllBytes(projectXml(titles.get(1)).toPath()));
    }

    @Test
    public void aRecreatedScreenDoesNotStoreOrOpenItsPickedVideoAgain() throws Exception {
        // Builds by hand the extras that carry a picked video, without going through the gallery.
        Intent picked = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("Video_Title", "bars")
                .putExtra("Video_Date", "2026, 12, 16").putExtra("Video_Path", Device.video("sbs_bars_320x120.mp4"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, picked).setup();
        started.add(controller);
        // Takes off the editor intent the first creation started.
        shadowOf(controller.get()).getNextStartedActivity();

        // recreate rebuilds the activity with the same intent, so the picked-video extras are
        // still there when it is created again.
        controller.recreate();

        // The video is stored only once and no second editor start follows.
        assertEquals(Arrays.asList("bars"), storedTitles());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aFailedIndexUpdateKeepsTheDeletedProjectsFile() throws Exception {
        MainActivity main = launchWithThreeProjects();
        // Removing the index makes the index update of the delete fail.
        new File(Device.dcim(), "VideoEditor/ProjectList.xml").delete();

        clickRowMenu(rows(main), 1, R.id.delete_project);

        // With the index not updated, the project's file is kept and no toast is shown.
        assertTrue(projectXml("Mountain").exists());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void duplicatingAProjectWithoutItsFileChangesNothing() throws Exception {
        MainActivity main = launchWithThreeProjects();
        // Without Mountain's file there is nothing for the duplicate to copy.
        projectXml("Mountain").delete();

        clickRowMenu(rows(main), 1, R.id.duplicate_project);

        // Neither the index nor the rows gain an entry.
        assertEquals(Arrays.asList("Beach", "Mountain", "Lake"), storedTitles());
        assertEquals(Arrays.asList("Beach", "Mountain", "Lake"), rowTitles(main));
    }
}
