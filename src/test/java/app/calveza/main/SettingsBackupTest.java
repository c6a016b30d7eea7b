/*
 * Tests SettingsActivity. It covers opening it from home, its version and expiry texts, the update
 * check, and playlist backup and restore. Each test seeds playlists A, B and C into a new
 * database. Export checks rows in a dialog and writes JSON through CustomFilePickerActivity or the
 * system document picker. Restore reads a file or a URL, lists the playlists in it for choosing,
 * and appends the chosen ones after the existing rows. Request codes link each picker result to
 * its action: 1001 and 1003 open, 1002 and 1004 save.
 */
package app.calveza.main;

import static app.calveza.main.HomeTestKit.await;
import static app.calveza.main.HomeTestKit.click;
import static app.calveza.main.HomeTestKit.dialog;
import static app.calveza.main.HomeTestKit.find;
import static app.calveza.main.HomeTestKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.calveza.R;
import app.calveza.model.Playlist;
import app.calveza.utils.PlaylistDatabaseHelper;

import backup.PlaylistJsonCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.AccessStub;
import stubs.PlaylistStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    @Rule public TemporaryFolder served = new TemporaryFolder();
    /**
     * This is the singleton the activity also uses. HomeTestKit.grant cleared it first, so the
     * database is new for each test.
     */
    private PlaylistDatabaseHelper database;
    private SettingsActivity settings;

    @Before
    public void start() throws Exception {
        HomeTestKit.grant(RuntimeEnvironment.getApplication());
        StubServer.start();
        AccessStub.register();
        PlaylistStub.register();
        // Files written into served later in a test are what the URL restore downloads.
        PlaylistStub.folder = served.getRoot();
        database = PlaylistDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"A", "B", "C"}) {
            Playlist playlist = new Playlist();
            playlist.setName(name);
            playlist.setUrl("https://sources.example/lists/" + name + ".m3u");
            database.insertPlaylist(playlist);
        }
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void item(int position) {
        // A settings action is chosen by its position in the list: 0 opens restore, 2 the version
        // info and 4 export, as used in these tests.
        settings.listView.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks rows of the latest playlist dialog and presses its positive button. */
    private void choose(int... rows) {
        // Clicking a row of playlist_container toggles its checkbox; the positive button then
        // confirms the checked rows.
        LinearLayout container = dialog().findViewById(R.id.playlist_container);
        for (int row : rows) container.getChildAt(row).performClick();
        ((AlertDialog) dialog()).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<String> names(ArrayList<Playlist> playlists) {
        ArrayList<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) names.add(playlist.getName());
        return names;
    }

    @Test
    public void settingsOpenFromHomeShowVersionExpiryAndTheUpdateAnswer() throws Exception {
        PlaylistActivity home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        home.findViewById(R.id.home_button).performClick();
        click("Cài đặt");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        View root = settings.getWindow().getDecorView();
        assertTrue(((TextView) settings.findViewById(R.id.version_text)).getText().toString().startsWith("Phiên bản 1.0"));
        // Found by tag, as ExpiryInfo finds it. With a grant stored, its text is not empty.
        assertFalse(((TextView) root.findViewWithTag("activation_expiry")).getText().toString().isEmpty());
        item(2);
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().startsWith("Phiên bản 1.0"));

        find(root, "Kiểm tra cập nhật").performClick();
        // The update answer arrives asynchronously as a toast, so the test waits for a toast to
        // appear.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Đang dùng phiên bản 1.0. Chưa có thông tin bản phát hành.", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.back_button).performClick();
        // The back button finishes the activity.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void exportAndRestoreThroughTheInAppPicker() throws Exception {
        item(4);
        // Rows 0 and 2 are A and C, which matches the [A, C] read back below.
        choose(0, 2);
        ShadowActivity.IntentForResult save = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1004, save.requestCode);
        // Built from the intent that settings started, so the picker gets its mode and content
        // from it. In this mode the picker writes the file on confirm and returns the file's path.
        CustomFilePickerActivity picker = Robolectric.buildActivity(CustomFilePickerActivity.class, save.intent).setup().get();
        picker.confirmButton.performClick();
        Intent saved = shadowOf(picker).getResultIntent();
        File file = new File(saved.getStringExtra("file_path"));
        assertEquals(picker.currentDir, file.getParentFile());
        // Robolectric does not deliver results by itself; receiveResult passes the picker's result
        // intent to onActivityResult in settings.
        shadowOf(settings).receiveResult(save.intent, Activity.RESULT_OK, saved);
        // The success toast carries the file path on a second line.
        assertEquals("Sao lưu thành công\n" + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals("[A, C]", names(PlaylistJsonCodec.fromJson(Files.readString(file.toPath()))).toString());

        item(0);
        // Item 0 of the restore dialog opens a file picker, and item 1 downloads from a URL. Here
        // the in-app picker is used, because nothing resolves the open-document intent.
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1003, open.requestCode);
        picker = Robolectric.buildActivity(CustomFilePickerActivity.class, open.intent).setup().get();
        // Selecting a file row returns that file at once. The row index is looked up in the
        // picker's entries list.
        picker.listView.performItemClick(null, picker.entries.indexOf(file), 0);
        shadowOf(settings).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The restore dialog lists the two playlists in the backup.
        assertEquals(2, ((LinearLayout) dialog().findViewById(R.id.playlist_container)).getChildCount());
        choose(1);
        // Choosing row 1 (C) appends it after the existing rows, so duplicates are kept.
        assertEquals("[A, B, C, C]", names(database.getPlaylists()).toString());
    }

    @Test
    public void exportAndRestoreThroughTheSystemPickerAndTheFileErrors() throws Exception {
        ResolveInfo documents = new ResolveInfo();
        documents.activityInfo = new ActivityInfo();
        documents.activityInfo.packageName = "com.android.documentsui";
        documents.activityInfo.name = "Picker";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE").addCategory("android.intent.category.DEFAULT").setType("*/*"), documents);
        item(4);
        choose(0, 1);
        Intent create = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.CREATE_DOCUMENT", create.getAction());
        Uri target = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's content resolver returns this stream for the URI, so the exported bytes
        // can be read back.
        shadowOf(settings.getContentResolver()).registerOutputStream(target, written);
        // Request code 1002 carries the create-document result, and its data URI is where the JSON
        // is written.
        shadowOf(settings).callOnActivityResult(1002, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("[A, B]", names(PlaylistJsonCodec.fromJson(written.toString("UTF-8"))).toString());

        item(0);
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        assertEquals("android.intent.action.OPEN_DOCUMENT", shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        // An M3U file is rejected as an invalid backup, and an empty JSON array gets the toast
        // saying no playlists were found.
        pick("playlist", "#EXTM3U\n#EXTINF:-1,K\nhttp://k\n");
        assertEquals("Tệp sao lưu không hợp lệ", ShadowToast.getTextOfLatestToast());
        pick("empty", "[]");
        assertEquals("Không tìm thấy danh sách phát trong tệp", ShadowToast.getTextOfLatestToast());
        pick("backup", written.toString("UTF-8"));
        AlertDialog restore = (AlertDialog) dialog();
        // This button toggles selection of all rows. After one click its label becomes the
        // deselect text and row 1's checkbox, the row's first child, is checked.
        View selectAll = restore.findViewById(R.id.btn_apply_cancel);
        selectAll.performClick();
        assertEquals("Bỏ chọn tất cả", ((TextView) selectAll).getText().toString());
        assertTrue(((CheckBox) ((LinearLayout) ((LinearLayout) restore.findViewById(R.id.playlist_container)).getChildAt(1)).getChildAt(0)).isChecked());
        click("Khôi phục");
        // Both backup rows, A and B, are appended after the three seeded rows.
        assertEquals("[A, B, C, A, B]", names(database.getPlaylists()).toString());
    }

    /**
     * Registers the content under a content URI and calls onActivityResult directly with request
     * code 1001, skipping any picker activity.
     */
    private void pick(String name, String content) throws Exception {
        Uri picked = Uri.parse("content://documents/" + name);
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content.getBytes("UTF-8")));
        shadowOf(settings).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Opens restore, takes the URL choice, fills in the URL and confirms; the download then runs
     * in the background.
     */
    private void download(String url) throws Exception {
        item(0);
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        type("URL", url);
        ((AlertDialog) dialog()).getButton(-1).performClick();
    }

    @Test
    public void restoreFromAUrlServedHereAndAWrongUrlGivesTheError() throws Exception {
        ArrayList<Playlist> backup = new ArrayList<>(database.getPlaylists().subList(0, 2));
        Files.writeString(new File(served.getRoot(), "backup.json").toPath(), PlaylistJsonCodec.toJson(backup));
        download("sources.example/lists/nothing.json");
        TextView status = dialog().findViewById(R.id.download_status_text);
        await(() -> status.getText().toString().startsWith("Không thể"));
        assertEquals("Không thể tải xuống tệp (Mã lỗi: 404)", status.getText().toString());
        assertEquals("http://sources.example/lists/nothing.json", ((TextView) dialog().findViewById(R.id.download_url_input)).getText().toString());
        download("https://sources.example/lists/backup.json");
        // Success shows as the playlist selection dialog appearing.
        await(() -> dialog().findViewById(R.id.playlist_container) != null);
        choose(1);
        // The backup held A and B; choosing row 1 appends B.
        assertEquals("[A, B, C, B]", names(database.getPlaylists()).toString());
    }

    @Test
    public void thePickerListsFoldersAndJsonFilesGoesUpAndAsksBeforeOverwriting() throws Exception {
        // Mode 2 with a file name and content is a save. On confirm the picker writes file_content
        // under file_name in its current folder.
        Intent intent = new Intent(settings, CustomFilePickerActivity.class).putExtra("mode", 2)
                .putExtra("file_name", "a.json").putExtra("file_content", "[]");
        CustomFilePickerActivity picker = Robolectric.buildActivity(CustomFilePickerActivity.class, intent).setup().get();
        File dir = new File(picker.currentDir, "pick");
        new File(dir, "sub").mkdirs();
        // A mixed-case extension, a non-JSON file and a dot-file exercise the listing filter.
        for (String name : new String[]{"c.JSON", "a.json", "notes.txt", ".hidden.json"}) {
            Files.writeString(new File(dir, name).toPath(), "old");
        }
        picker.showDirectory(dir);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < picker.adapter.getCount(); i++) rows.add(picker.adapter.getItem(i));
        // Folders come first, then .json files in name order with the extension matched in any
        // case. notes.txt and the hidden file are left out.
        assertEquals("[📁 sub, 📄 a.json, 📄 c.JSON]", rows.toString());

        // Row 0 is the folder sub, so clicking it enters that folder; the up button then returns
        // to its parent.
        picker.listView.performItemClick(null, 0, 0);
        assertEquals(new File(dir, "sub"), picker.currentDir);
        picker.upButton.performClick();
        assertEquals(dir, picker.currentDir);
        picker.confirmButton.performClick();
        // Idling shows the overwrite question. Until that question is confirmed the file keeps its
        // old content.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old", Files.readString(new File(dir, "a.json").toPath()));
        click("Ghi đè");
        assertEquals("[]", Files.readString(new File(dir, "a.json").toPath()));
        // Confirming the overwrite writes the content and sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }
}
