/*
 * Robolectric tests drive the completed-downloads screen of MainActivity against real files
 * written into the public Downloads/DOWNLOADER folder. Each file gets a faked 125000 ms duration,
 * so every row reads 02:05. Helpers grant storage permission, start MainActivity and switch tabs
 * so the fragment scans the folder again. They then lay out the RecyclerView so its rows can be
 * read as "name size length" strings. Row menus, dialogs, the search view and the contextual
 * action bar are driven through shadows, and each step is followed by TestApp.idle() so posted
 * work finishes before assertions read the screen or the disk.
 */
package com.zendavia.d_manager.browser.download.manager;

import static com.zendavia.d_manager.browser.download.manager.Adapt.CompletedDownlaodsRecyclerVieAdapter.highlightText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Frag.CompletedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompletedFragmentTest {
    /**
     * Both storage permissions, in the order the permission request intent must carry them;
     * answerPermission asserts exactly this array.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        // The folder the fragment lists; creating it in setUp lets tests write files before the
        // activity starts.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DOWNLOADER");
        dir.mkdirs();
    }

    /**
     * Writes a zero-filled file of the given size, so its size alone decides the MB text, e.g.
     * 1048576 bytes shows as 1.00MB, and then registers its duration.
     */
    private File file(String name, int bytes) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[bytes]);
        return duration(f);
    }

    private File duration(File f) {
        // Registers duration metadata for the file's URI in the shadow retriever, keyed by path,
        // so it also works for a file that does not exist yet, such as a rename target; 125000 ms
        // is 2 min 5 s, shown as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(f)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        return f;
    }

    private void open() {
        shadowOf(app).grantPermissions(STORAGE);
        // Permission is granted before the activity starts so the fragment loads without a
        // request.
        activity = TestApp.startMain();
        reopen();
    }

    /**
     * Leaving for the browser tab and returning to the completed tab makes the fragment load the
     * folder again; this is how files written after open() appear, as in listsVideos.
     */
    private void reopen() {
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_browser);
        TestApp.idle();
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_completed);
        TestApp.idle();
    }

    private RecyclerView list() {
        RecyclerView rv = activity.findViewById(R.id.rv_downlaods_completed);
        // Measures and lays out a 1080 by 1080 pixel area so the RecyclerView creates child rows;
        // without layout getChildCount() would be zero and rows() would see nothing.
        int size = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 1080, 1080);
        return rv;
    }

    private List<String> rows() {
        RecyclerView rv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            out.add(text(row, R.id.list_item_completed_tv_download_file_name) + " " + text(row, R.id.list_item_completed_tv_total_size)
                    + " " + text(row, R.id.list_item_completed_tv_video_length));
        }
        // Sorting makes the result independent of the adapter's row order, so expected lists are
        // written alphabetically.
        Collections.sort(out);
        return out;
    }

    /**
     * The name must be on a laid-out row: the loop has no bound, and past the last child
     * getChildAt returns null, so the text lookup throws instead of returning.
     */
    private View row(String name) {
        RecyclerView rv = list();
        for (int i = 0; ; i++) {
            if (text(rv.getChildAt(i), R.id.list_item_completed_tv_download_file_name).toString().equals(name)) {
                return rv.getChildAt(i);
            }
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private boolean emptyShown() {
        return activity.findViewById(R.id.completed_download_empty_view_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Joins each ForegroundColorSpan as "start-end", separated by spaces, e.g. "0-4 5-9" for two
     * matches; the cast needs a Spanned, so a plain String result cannot be passed here.
     */
    private static String spans(CharSequence text) {
        String out = "";
        Spanned s = (Spanned) text;
        for (Object span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            out += s.getSpanStart(span) + "-" + s.getSpanEnd(span) + " ";
        }
        return out.trim();
    }

    private void answerPermission(int result) {
        // The runtime permission request is recorded as a started activity; the test answers it by
        // feeding back a result intent with one result per requested name, both set to the given
        // value.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(STORAGE, names);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
        TestApp.idle();
    }

    private void rowMenu(String name, int item) {
        // Opens the row's overflow popup, then calls its item listener directly with the chosen
        // item instead of clicking a menu view.
        row(name).findViewById(R.id.list_item_completed_item_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestApp.idle();
    }

    /**
     * Acts on the newest AlertDialog; for rename dialogs its custom view is the EditText, and null
     * skips typing for plain confirm dialogs.
     */
    private void confirm(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) {
            ((EditText) shadowOf(dialog).getView()).setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /**
     * Clicks the given item in the contextual action bar's ActionMenuView, or nothing when
     * clickItem is 0, then returns the bar's title such as "2 Selected".
     */
    private String modeTitle(int clickItem) {
        ActionBarContextView bar = activity.findViewById(R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (clickItem != 0 && bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(clickItem, 0);
            }
        }
        TestApp.idle();
        return bar.getTitle().toString();
    }

    /** Job 16: without storage permission the screen asks; denial toasts, a later grant loads the list. */
    @Test
    public void asksForStoragePermission() throws Exception {
        // 1048576 bytes is 1 MiB, shown as 1.00MB once loading is allowed.
        file("a.mp4", 1048576);
        activity = TestApp.startMain();
        // Permission is not granted here, so opening the screen triggers the request that
        // answerPermission answers.
        activity.findViewById(R.id.downloaded).performClick();
        TestApp.idle();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("Permittion denied downlaods cannot be loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows());
        // Reopening the tab issues a fresh request; granting it in the shadow first means the
        // later check finds the permission held.
        reopen();
        shadowOf(app).grantPermissions(STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("a.mp4 1.00MB 02:05"), rows());
    }

    /** Job 16: one row per video file with name, size and duration; none: the empty view. */
    @Test
    public void listsVideos() throws Exception {
        // A non-video file, which must produce no row, so the empty view shows.
        file("notes.txt", 10);
        open();
        assertTrue(emptyShown());
        // 1572864 bytes is 1.5 × 1048576, shown as 1.50MB; 524288 is half of that unit, shown as
        // 0.50MB.
        file("a.mp4", 1572864);
        file("clip.mp4", 524288);
        reopen();
        assertEquals(List.of("a.mp4 1.50MB 02:05", "clip.mp4 0.50MB 02:05"), rows());
        assertFalse(emptyShown());
    }

    /**
     * Expands the search action view and sets the query without submitting, so the filter runs on
     * the text change alone.
     */
    private MenuItem search(String query) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.nav_completed_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        TestApp.idle();
        return item;
    }

    /** Job 16: search keeps the matching rows and highlights the match; once it closes, a rename shows in the list. */
    @Test
    public void searchFiltersAndHighlights() throws Exception {
        file("a.mp4", 1);
        file("clip.mp4", 1);
        // Duration is registered for the rename target before it exists, so the renamed row also
        // reads 02:05.
        File renamed = duration(new File(dir, "clip-2.mp4"));
        open();
        MenuItem item = search("cli");
        assertEquals(List.of("clip.mp4 0.00MB 02:05"), rows());
        // The match "cli" covers characters 0 to 3 of "clip.mp4".
        assertEquals("0-3", spans(text(list().getChildAt(0), R.id.list_item_completed_tv_download_file_name)));
        // Search is collapsed before renaming so the list shows all files again.
        item.collapseActionView();
        TestApp.idle();
        rowMenu("clip.mp4", R.id.rename_file);
        // Typing "clip.2" yields clip-2.mp4: the dot becomes a dash and the extension is added
        // back.
        confirm("clip.2");
        assertTrue(renamed.exists());
        assertEquals(List.of("a.mp4 0.00MB 02:05", "clip-2.mp4 0.00MB 02:05"), rows());
    }

    /** Job 16: tapping a row opens the file with a chooser. */
    @Test
    public void tapOpensChooser() throws Exception {
        File a = file("a.mp4", 1);
        open();
        row("a.mp4").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Uri.fromFile(a), "video/mp4"),
                List.of(chooser.getAction(), view.getAction(), view.getData(), view.getType()));
    }

    /** Job 16: row menu: share via the FileProvider, rename (empty refused), delete after confirm. */
    @Test
    public void rowMenuSharesRenamesDeletes() throws Exception {
        File a = file("a.mp4", 1);
        File renamed = duration(new File(dir, "my-clip.mp4"));
        open();
        // Points external storage at the grandparent of DOWNLOADER, the root that holds the
        // Downloads folder, so FileProvider can map the file to a content URI.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        // FileProvider keeps path strategies in a static cache; clearing it makes the next lookup
        // use the new storage root instead of one built earlier.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ComponentName player = new ComponentName("com.player", "com.player.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
        rowMenu("a.mp4", R.id.share_file);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The "downloads" segment comes from the provider's path configuration, followed by the
        // file's path under that root.
        assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "content://" + app.getString(R.string.file_provider_authority) + "/downloads/a.mp4"),
                List.of(chooser.getAction(), send.getAction(), send.getExtras().get(Intent.EXTRA_STREAM).toString()));

        rowMenu("a.mp4", R.id.rename_file);
        // The rename dialog is prefilled with the name without its .mp4 extension.
        assertEquals("a", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        // A blank name is refused with a toast and leaves the file untouched.
        confirm(" ");
        assertEquals("Empty name cannot be Applied", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        rowMenu("a.mp4", R.id.rename_file);
        // "my.clip" becomes my-clip.mp4, following the same dot-to-dash rule.
        confirm("my.clip");
        assertFalse(a.exists());
        assertTrue(renamed.exists());
        assertEquals(List.of("my-clip.mp4 0.00MB 02:05"), rows());

        rowMenu("my-clip.mp4", R.id.delete_file);
        confirm(null);
        assertFalse(renamed.exists());
        assertEquals(List.of(), rows());
        assertTrue(emptyShown());
    }

    /** Job 16: selection mode (menu delete, long press): taps count, select all toggles, delete removes the selected. */
    @Test
    public void selectionModeDeletesSelected() throws Exception {
        File a = file("a.mp4", 1);
        File clip = file("clip.mp4", 1);
        open();
        // The toolbar's delete item enters selection mode with nothing selected, so pressing
        // delete there only toasts.
        shadowOf(activity).clickMenuItem(R.id.nav_completed_delete);
        TestApp.idle();
        assertEquals("0 Selected", modeTitle(R.id.nav_action_completed_download_delete));
        assertEquals("Please Select items first to delete", ShadowToast.getTextOfLatestToast());
        // In selection mode a tap toggles the row instead of opening the file, so a second tap
        // returns the count to 0.
        row("a.mp4").performClick();
        assertEquals("1 Selected", modeTitle(0));
        row("a.mp4").performClick();
        assertEquals("0 Selected", modeTitle(0));
        // Select all marks both rows and their checkboxes; a second select all clears them again.
        assertEquals("2 Selected", modeTitle(R.id.nav_action_completed_download_select_all));
        assertTrue(((CheckBox) row("clip.mp4").findViewById(R.id.list_item_completed_check_box)).isChecked());
        assertEquals("0 Selected", modeTitle(R.id.nav_action_completed_download_select_all));
        row("a.mp4").performClick();
        modeTitle(R.id.nav_action_completed_download_delete);
        confirm(null);
        assertFalse(a.exists());
        assertTrue(clip.exists());
        assertEquals(List.of("clip.mp4 0.00MB 02:05"), rows());
        // Deleting ends selection mode, which shows in the static flag.
        assertFalse(CompletedFragment.isInActionMode);
        // A long press enters selection mode without selecting the pressed row, so the count
        // starts at 0.
        row("clip.mp4").performLongClick();
        assertTrue(CompletedFragment.isInActionMode);
        assertEquals("0 Selected", modeTitle(0));
    }

    /** Job 16: during a search, select all takes the shown rows only, so delete keeps the hidden files. */
    @Test
    public void selectAllDuringSearchTakesShownRows() throws Exception {
        File a = file("a.mp4", 1);
        File clip = file("clip.mp4", 1);
        open();
        search("cli");
        // With "cli" searched only clip.mp4 is shown, so select all counts 1 and the delete leaves
        // a.mp4 on disk.
        row("clip.mp4").performLongClick();
        assertEquals("1 Selected", modeTitle(R.id.nav_action_completed_download_select_all));
        modeTitle(R.id.nav_action_completed_download_delete);
        confirm(null);
        assertTrue(a.exists());
        assertFalse(clip.exists());
    }

    /** Job 16: highlightText ignores case and accents, marks every match without overlap and leaves a miss alone. */
    @Test
    public void highlightTextCases() {
        // Case and accents are ignored: "Café" matches "cafe" at 0-4 and the plain word matches at
        // 5-9.
        assertEquals("0-4 5-9", spans(highlightText("cafe", "Caf\u00e9 cafe")));
        // After a match the search continues from its end, so "aaa" gives only 0-2 and not also
        // 1-3.
        assertEquals("0-2", spans(highlightText("aa", "aaa")));
        assertEquals("0-3", spans(highlightText("Cli", "clip.mp4")));
        // With no match the input comes back as is; the equality with the String "clip" means the
        // result is that String, not a spanned copy.
        assertEquals("clip", highlightText("x", "clip"));
    }
}
