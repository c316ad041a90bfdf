/*
 * Lets the user browse local folders and pick an image file, returning its path under FILE_PATH as
 * the activity result. showLocations lists starting folders, browse lists one folder on a shared
 * background thread and posts the results back, and up walks toward the root chosen from the
 * location list. The revision counter ties each listing to the latest navigation, so late results
 * are dropped. Shared-storage access is checked again on resume and after a permission answer, and
 * the location list reloads when it changes.
 */
package com.selsavio.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class LocalFilesActivity extends Activity {
    /**
     * A list row holding a display label, the File it points at and whether it is a folder;
     * equality and hashing use all three fields.
     */
    private static final class Entry {
        private final String label;
        private final File path;
        private final boolean directory;

        private Entry(String label, File path, boolean directory) {
            this.label = label;
            this.path = path;
            this.directory = directory;
        }

        private boolean recordEquals(Object other) {
            Entry o;

            if (!(other instanceof Entry)) {
                return false;
            }
            o = (Entry) other;
            return directory == o.directory && Objects.equals(label, o.label)
                    && Objects.equals(path, o.path);
        }

        @Override
        public final boolean equals(Object other) {
            return recordEquals(other);
        }

        @Override
        public final int hashCode() {
            return LocalEntryHash.hash(label, path, directory);
        }

        public String label() {
            return label;
        }

        public File path() {
            return path;
        }

        @Override
        public final String toString() {
            return RecordToString.toStringOf(recordFields(), Entry.class, "label;path;directory");
        }

        public boolean directory() {
            return directory;
        }

        /**
         * Values appear in the same order as the names given in toString.
         */
        private Object[] recordFields() {
            return new Object[]{label, path, directory};
        }
    }

    static final String FILE_PATH = "selected_image_path";
    private static final int STORAGE_PERMISSION = 1;
    /**
     * Static and single-threaded, so every directory listing runs off the UI thread, one at a
     * time, in request order.
     */
    private static final ExecutorService files =
            Executors.newSingleThreadExecutor();
    /**
     * Access state last seen; onResume compares against it to notice a grant or revoke made in
     * system settings.
     */
    private boolean hadSharedAccess;
    /**
     * Incremented by each showLocations and browse call; a background listing shows its results
     * only if the value it captured still matches.
     */
    private int revision;
    /**
     * The folder that up goes back from to the location list; it is null while the location list
     * is shown.
     */
    private File root;
    private File folder;
    private ListView list;
    private TextView path;
    private Button up;
    private Button allow;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        LinearLayout body;
        LinearLayout header;
        int padding;
        String savedRoot;
        String savedFolder;

        super.onCreate(state);

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(0xfff2f5f1);
        padding = dp(16);
        body.setPadding(padding, padding, padding, padding);
        // From Android 11 the window draws behind the system bars, so the listener adds the bar
        // and cutout sizes to the base 16dp padding on each side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            body.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets margin;

                margin = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                // Padding is recomputed from the base value each time, so repeated inset passes
                // never add up.
                v.setPadding(padding + margin.left, padding + margin.top, padding + margin.right,
                        padding + margin.bottom);
                return insets;
            });
        }

        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.local_file);
        title.setTextSize(21);
        title.setTextColor(0xff182923);
        header.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button(R.string.back_to_images, v -> finish()));
        body.addView(header);

        path = new TextView(this);
        path.setTextSize(14);
        path.setTextIsSelectable(true);
        path.setPadding(dp(6), dp(8), dp(6), dp(5));
        body.addView(path);

        up = button(R.string.local_up, v -> up());
        body.addView(up);

        allow = button(R.string.local_allow_access, v -> requestSharedStorage());
        body.addView(allow);

        status = new TextView(this);
        status.setTextSize(14);
        status.setPadding(dp(6), dp(8), dp(6), dp(8));
        body.addView(status);

        list = new ListView(this);
        list.setBackgroundColor(0xffffffff);
        body.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(body);

        hadSharedAccess = canReadSharedStorage();
        savedRoot = state == null ? null : state.getString("root");
        savedFolder = state == null ? null : state.getString("folder");
        // onSaveInstanceState writes both keys together or neither; without them the screen starts
        // from the location list.
        if (savedRoot == null || savedFolder == null) {
            showLocations();
        } else {
            browse(new File(savedRoot), new File(savedFolder));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean now;

        now = canReadSharedStorage();
        // A change in either direction resets to the location list, because the offered locations
        // depend on access; no change keeps the current folder.
        if (now != hadSharedAccess) {
            hadSharedAccess = now;
            showLocations();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Nothing is saved on the location list, which onCreate falls back to.
        if (root != null && folder != null) {
            state.putString("root", root.getPath());
            state.putString("folder", folder.getPath());
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void showLocations() {
        List<Entry> locations;

        // Incrementing first makes any listing still running for a folder be ignored when it
        // finishes.
        revision++;
        root = null;
        folder = null;
        path.setText(R.string.local_locations);
        up.setVisibility(View.GONE);
        allow.setVisibility(hadSharedAccess ? View.GONE : View.VISIBLE);
        status.setText(hadSharedAccess ? "" : getString(R.string.local_access_help));

        locations = new ArrayList<>();
        if (hadSharedAccess) {
            File downloads;

            downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloads != null && downloads.isDirectory()) {
                locations.add(new Entry(getString(R.string.local_downloads), downloads, true));
            }
            // Android 11 and later list every storage volume whose directory is present; older
            // versions offer only the primary shared storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                StorageManager storage;

                storage = getSystemService(StorageManager.class);
                for (StorageVolume volume : storage.getStorageVolumes()) {
                    File directory;

                    directory = volume.getDirectory();
                    if (directory != null && directory.isDirectory()) {
                        locations.add(new Entry(volume.getDescription(this), directory, true));
                    }
                }
            } else {
                locations.add(new Entry(getString(R.string.local_shared),
                        Environment.getExternalStorageDirectory(), true));
            }
        }
        // The app's own external folder is offered whether or not shared access is granted.
        File app = getExternalFilesDir(null);
        if (app != null) {
            locations.add(new Entry(getString(R.string.local_app_folder), app, true));
        }
        // Each location becomes both the root and the first folder of its browse.
        display(locations, entry -> browse(entry.path(), entry.path()));
    }

    /**
     * boundary is the root that up stops at, and location is the folder to list. The old list is
     * cleared and a loading status is shown before the background listing starts.
     */
    private void browse(File boundary, File location) {
        int task;

        root = boundary;
        folder = location;
        task = ++revision;
        path.setText(location.getPath());
        // At the root the button reads as a return to locations, which is what up does there.
        up.setText(location.equals(boundary) ? R.string.local_locations : R.string.local_up);
        up.setVisibility(View.VISIBLE);
        allow.setVisibility(View.GONE);
        list.setAdapter(null);
        status.setText(R.string.local_listing);

        files.execute(() -> {
            File[] children;
            List<Entry> entries;

            // Keeps visible folders and visible files for which ImageStore.fileKind returns
            // non-null. listFiles gives null when the folder cannot be read or is not a directory.
            children = location.listFiles(child -> !child.isHidden() && (child.isDirectory()
                    || child.isFile() && ImageStore.fileKind(child.getName()) != null));
            entries = new ArrayList<>();
            if (children != null) {
                for (File child : children) {
                    entries.add(new Entry(child.getName(), child, child.isDirectory()));
                }
                // Folders come first, because reversing Boolean order puts true before false, then
                // names sort case-insensitively. For example, folder "b", file "B.jpg" and file
                // "a.png" sort to "b", "a.png", "B.jpg".
                entries.sort(Comparator.comparing(Entry::directory).reversed()
                        .thenComparing(Entry::label, String.CASE_INSENSITIVE_ORDER));
            }
            runOnUiThread(() -> {
                // Drop results from a listing that has since been superseded.
                if (isFinishing() || isDestroyed() || task != revision) {
                    return;
                }
                // Null children means the folder was unreadable, and an empty list means no
                // folders or matching files; otherwise the status is cleared.
                status.setText(children == null
                        ? getString(R.string.local_unreadable)
                        : entries.isEmpty() ? getString(R.string.local_empty) : "");
                // Tapping a folder stays within the same root; tapping a file returns its path and
                // closes the screen.
                display(entries, entry -> {
                    if (entry.directory()) {
                        browse(boundary, entry.path());
                    } else {
                        setResult(RESULT_OK, new Intent()
                                .putExtra(FILE_PATH, entry.path().getPath()));
                        finish();
                    }
                });
            });
        });
    }

    /**
     * With root /sdcard and folder /sdcard/DCIM, the first call lists /sdcard and the next returns
     * to the locations. A missing folder or parent also falls back to the locations.
     */
    private void up() {
        if (folder == null || folder.equals(root) || folder.getParentFile() == null) {
            showLocations();
        } else {
            browse(root, folder.getParentFile());
        }
    }

    /**
     * The click handler indexes back into entries, so labels and entries must stay aligned by
     * position. Setting a new adapter and listener replaces the previous screen's handlers.
     */
    private void display(List<Entry> entries, Consumer<Entry> action) {
        List<String> labels;

        labels = new ArrayList<>();
        for (Entry entry : entries) {
            labels.add(entry.label());
        }
        list.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) ->
                action.accept(entries.get(position)));
    }

    /**
     * Android 11 and later need all-files access; older versions need the read permission.
     */
    private boolean canReadSharedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 11 this asks at runtime and the answer arrives in onRequestPermissionsResult.
     * Otherwise it opens this app's all-files settings page, falls back to the general list, and
     * reports in status if neither exists. A change made in settings is noticed through onResume.
     */
    private void requestSharedStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION);
            return;
        }
        try {
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.fromParts("package", getPackageName(), null)));
        } catch (ActivityNotFoundException failed) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (ActivityNotFoundException fallback) {
                status.setText(R.string.local_settings_unavailable);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        // Rereads the real grant state instead of the results array, and reloads the locations
        // even after a denial.
        if (requestCode == STORAGE_PERMISSION) {
            hadSharedAccess = canReadSharedStorage();
            showLocations();
        }
    }

    private Button button(int text, View.OnClickListener action) {
        Button result = new Button(this);
        result.setAllCaps(false);
        result.setText(text);
        result.setOnClickListener(action);
        return result;
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 16 at density 2.5 gives
     * 40.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
