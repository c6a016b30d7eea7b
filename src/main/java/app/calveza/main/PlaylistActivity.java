/*
 * Shows the saved playlists as a grid, offers a dialog to add one and can open a default playlist
 * straight away. Playlists come from PlaylistDatabaseHelper and are re-read on every resume into
 * one PlaylistAdapter, and a SourceSync thread is started on each resume. A saved
 * default_playlist_id opens HostActivity through SourceLock on a fresh launch. Back asks ReleaseUi
 * to confirm exiting instead of closing directly.
 */
package app.calveza.main;

import adapters.PlaylistAdapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calveza.access.HomeTitle;
import app.calveza.config.SourceSync;
import app.calveza.lock.SourceLock;
import app.calveza.model.Playlist;
import app.calveza.release.ReleaseUi;
import app.calveza.theme.OrangeTheme;
import app.calveza.utils.PlaylistDatabaseHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import binding.PlaylistDialogViews;

import app.calveza.R;
import app.calveza.ui.AppBaseActivity;
import app.calveza.ui.RenameDialogShowListener;

public class PlaylistActivity extends AppBaseActivity {

    public PlaylistDatabaseHelper playlistRepo;
    public RecyclerView playlistView;
    public SharedPreferences prefs;
    public PlaylistAdapter playlistAdapter;
    public int restartCount = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playlist);

        playlistRepo = PlaylistDatabaseHelper.getInstance(this);
        SourceSync.seedOnce(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        playlistView = findViewById(R.id.playlist_grid);

        findViewById(R.id.home_button).setOnClickListener(v -> {
            // A new set of dialog views is inflated on each click.
            PlaylistDialogViews views = buildPlaylistDialog();
            // The positive button gets no listener here; RenameDialogShowListener receives the
            // dialog and its views when it is shown.
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).setTitle("Thêm danh sách phát").setView((View) views.root)
                    .setNegativeButton("Huỷ", null).setPositiveButton("Thêm", null).create();
            ((View) views.optionsLayout).findViewById(R.id.open_settings).setOnClickListener(b -> {
                // The settings link closes the dialog before opening SettingsActivity.
                dialog.dismiss();
                startActivity(new Intent(this, SettingsActivity.class));
            });
            dialog.setOnShowListener(new RenameDialogShowListener(this, dialog, views));
            dialog.show();
        });

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float cardWidthDp = displayMetrics.widthPixels / (float) displayMetrics.density;
        // Columns are about 170 dp wide: a 1920 px screen at density 2.0 is 960 dp, giving 5
        // columns after the fraction is dropped.
        int spanCount = (int) (cardWidthDp / 170.0f);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        playlistView.setLayoutManager(layoutManager);

        long defaultPlaylistId = prefs.getLong("default_playlist_id", -1L);
        // A saved default playlist opens directly, once per launch and not on recreation. A stale
        // id is removed so it is not looked up again.
        if (defaultPlaylistId != -1L && savedInstanceState == null) {
            Playlist playlist = playlistRepo.getPlaylistById(defaultPlaylistId);
            if (playlist != null) {
                Intent intent = new Intent(this, HostActivity.class);
                intent.putExtra("playlist_id", playlist.getId());
                // Opening goes through SourceLock rather than startActivity.
                SourceLock.open(this, intent);
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("default_playlist_id");
                editor.apply();
            }
        }
        OrangeTheme.apply(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-read on each resume so playlists added or changed elsewhere appear.
        refreshPlaylists();
        // Focus goes to the grid so key navigation starts there.
        playlistView.requestFocus();
        SourceSync sync = new SourceSync(this);
        // SourceSync runs off the main thread; a new thread is started on every resume.
        new Thread(sync).start();
        HomeTitle.apply(this);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Reset to 0 each time the activity returns from the stopped state.
        restartCount = 0;
    }

    @Override
    public final void onBackPressed() {
        // Exiting is delegated, and the default back behaviour is not invoked here.
        ReleaseUi.confirmExit(this);
    }

    public final void refreshPlaylists() {
        // The adapter is handed this list directly, with no copy made here.
        ArrayList<Playlist> playlists = playlistRepo.getPlaylists();
        // The adapter is created once. Later refreshes swap its list and notify it.
        if (playlistAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter();
            adapter.playlists = playlists;
            adapter.activity = this;
            playlistAdapter = adapter;
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = playlistAdapter;
            adapter.playlists = playlists;
            adapter.notifyDataSetChanged();
        }
    }

    public final PlaylistDialogViews buildPlaylistDialog() {
        PlaylistDialogViews views = new PlaylistDialogViews();
        // Inflated without a parent; the caller attaches it through setView.
        View inflatedView = LayoutInflater.from(this).inflate(R.layout.dialog_add_playlist, null);
        views.root = inflatedView;
        views.nameLayout = (TextInputLayout) inflatedView.findViewById(R.id.name_layout);
        views.urlLayout = (TextInputLayout) ((View) views.root).findViewById(R.id.url_layout);
        views.nameInput = (TextInputEditText) ((View) views.root).findViewById(R.id.name_input);
        views.urlInput = (TextInputEditText) ((View) views.root).findViewById(R.id.url_input);
        views.loadingLayout = (LinearLayout) ((View) views.root).findViewById(R.id.loading_layout);
        views.progressBar = (ProgressBar) ((View) views.root).findViewById(R.id.load_progress);
        views.statusText = (TextView) ((View) views.root).findViewById(R.id.load_status);
        // optionsLayout holds the open_settings control that the caller wires up.
        views.optionsLayout = (LinearLayout) ((View) views.root).findViewById(R.id.options_layout);
        return views;
    }
}
