/*
 * Builds the whole interface in code and drives a foreground server service and a local image
 * library from it. onCreate reads preferences, builds the views and applies the saved mode; while
 * the activity is resumed a loop polls the running import and the service status every 850 ms and
 * updates the views. The "requested" preference is the shared flag for a running service: while it
 * is set, mode changes, new imports, removals and catalog downloads are refused. Imports run on a
 * single background thread through a static ImportJob whose volatile fields the worker writes and
 * the polling loop reads. Catalog loads run on a thread pool, and each result is applied only if
 * its request number still equals catalogRequest, which page changes and newer loads increment.
 */
package com.selsavio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Preference key for a catalog server address; it is written only when a user-confirmed load
     * succeeds, and configuredServer falls back to it.
     */
    private static final String CLOUD_SERVER = "cloud_server";
    /**
     * Request code that onActivityResult uses to recognise the result of the local file picker.
     */
    private static final int PICK = 101;
    /**
     * MODES, KEYS and HELP are parallel arrays indexed by mode: index 0 is the mode that serves
     * zip images (see kind()), while indexes 1 and 2 serve iso images.
     */
    private static final int[] MODES =
            {R.string.mode_ota, R.string.mode_http, R.string.mode_pxe};
    /**
     * The key at the current index is saved under "mode"; onCreate maps it back to an index, and
     * any unknown value falls back to 0.
     */
    private static final String[] KEYS = {"ota", "http", "pxe"};
    private static final int[] HELP =
            {R.string.ota_help, R.string.http_help, R.string.pxe_help};
    /**
     * Opaque ARGB colours shared by all the views built in code.
     */
    private static final int BG = 0xFFF2F5F1, CARD = 0xFFFFFFFF;
    private static final int INK = 0xFF182923, MUTED = 0xFF50635A, BORDER = 0xFFDCE6DF;
    private static final int ACCENT = 0xFF00675B, MINT = 0xFFE0F1E9, ERROR = 0xFF9A3029;
    // Imports run one at a time in the background.
    private static final ExecutorService imports = Executors.newSingleThreadExecutor();
    // Catalog requests may overlap and do not wait for one another.
    private static final ExecutorService requests = Executors.newCachedThreadPool();
    /**
     * Static, so a job keeps running and stays visible after the activity is recreated; in the
     * shown code it is set and cleared only on the main thread, in beginImport and refreshImport.
     */
    private static ImportJob activeImport;

    /**
     * Main-thread handler for the polling loop and for passing background catalog results back to
     * the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Filled by buildUi in MODES order, so modeButtons[i] is the label for mode i.
     */
    private final TextView[] modeButtons = new TextView[MODES.length];
    private SharedPreferences options;
    private ImageStore store;
    private ScrollView scroll;
    private LinearLayout page;
    private LinearLayout servicePage, managePage;
    private Button serviceTab, manageTab;
    private Button localFiles, cloudLibrary, directLink, manageImages;
    private LinearLayout importRow;
    private TextView importText;
    private Button cancelImport;
    private TextView badge, network, detail, address, modeHelp, logText;
    private LinearLayout shareRow, httpBootActions, catalogPage, catalogRows, isoList, zipList;
    private Button catalogRefresh, start;
    private TextView catalogAddress;
    private Switch root;

    /**
     * Index into MODES, KEYS and HELP.
     */
    private int currentMode;
    /**
     * Main-thread copy of the "requested" preference; refreshStatus updates it and redraws the
     * image lists whenever it flips.
     */
    private boolean activeControls;
    /**
     * Compared by identity with ServerService.status(), so the status views are redrawn only when
     * a different status object appears; selectMode sets it to null to force a full redraw.
     */
    private ServerService.Status lastStatus;
    /**
     * Read from the installed package file in onCreate; when it is non-empty, configuredServer
     * returns it in preference to everything else.
     */
    private String installedCatalogOrigin;
    /**
     * Holds the served URL only in mode 0 while the service is running, and is empty otherwise;
     * zip rows build their copy links from it.
     */
    private String displayedFirmware = "";
    /**
     * Images of the kind the current mode serves; when it is empty, Start is refused and the
     * add-image shortcut is shown.
     */
    private List<ImageStore.Image> displayed = Collections.emptyList();
    /**
     * Both page flags are saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean showingImages;
    private boolean showingCatalog;
    /**
     * Server used by the last catalog load, reused by the Refresh button; null when no server is
     * configured.
     */
    private URI catalogServer;

    /**
     * Polling loop that reposts itself every 850 ms; onPause removes it, so each onResume starts
     * exactly one chain.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            refreshImport();
            refreshStatus();
            ui.postDelayed(this, 850);
        }
    };

    /**
     * Order matters: options must be ready before buildUi, because the switches read it, and the
     * views must exist before selectMode touches the mode labels and the root switch. Calling
     * selectMode with the saved index always goes through, because reselecting the current mode is
     * never blocked.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        options = ImageStore.prefs(this);
        store = new ImageStore(this);
        installedCatalogOrigin = ApkCatalogOrigin.read(getApplicationInfo().sourceDir);
        String key = options.getString("mode", "ota");
        // For example, "http" gives 1, "pxe" gives 2, and "ota" or any other stored value gives 0.
        currentMode = "http".equals(key) ? 1 : "pxe".equals(key) ? 2 : 0;
        if (state != null) showingImages = state.getBoolean("showingImages");
        buildUi();
        selectMode(currentMode);
        showPage(showingImages);
        // A deep link is handled only on a fresh start; after recreation the catalog page is
        // reopened from the saved flag instead.
        if (state == null) handleCatalogIntent(getIntent());
        else if (state.getBoolean("showingCatalog")) openCloud();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Deep links that reach an already running instance arrive here and take the same path as
        // on first launch.
        handleCatalogIntent(intent);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("showingCatalog", showingCatalog);
        state.putBoolean("showingImages", showingImages);
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        super.onResume();
        // Redraws the lists to pick up imports or removals that finished while the activity was
        // paused.
        renderImages();
        ui.post(refresh);
    }

    @Override protected void onPause() {
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    private void buildUi() {
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(BG);
        // The root scroll view applies system bar and cutout insets as padding so
        // content is not drawn under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Turns off system window fitting so the window draws edge to edge; the insets
            // listener above is then the only thing that keeps content clear of the bars.
            getWindow().setDecorFitsSystemWindows(false);
            scroll.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets padding = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                return insets;
            });
        }
        page = column();
        page.setPadding(dp(20), dp(24), dp(20), dp(28));
        // Caps the content column at 720 dp and centres it: on a 900 dp wide screen the page is
        // 720 dp wide, while on a 400 dp phone it uses the full 400 dp.
        int contentWidth = Math.min(720, getResources().getConfiguration().screenWidthDp);
        scroll.addView(page, new FrameLayout.LayoutParams(
                dp(contentWidth), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        setContentView(scroll);

        LinearLayout hero = row();
        ImageView app = new ImageView(this);
        app.setImageResource(R.drawable.ic_launcher);
        hero.addView(app, new LinearLayout.LayoutParams(dp(49), dp(49)));
        LinearLayout titles = column();
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(13);
        hero.addView(titles, titleParams);
        titles.addView(text(getString(R.string.app_name), 24, INK, true));
        TextView subtitle = text(getString(R.string.subtitle), 14, MUTED, false);
        padTop(subtitle, 2);
        titles.addView(subtitle);
        page.addView(hero);

        LinearLayout tabs = row();
        padTop(tabs, 12);
        serviceTab = action(getString(R.string.service_page), false, v -> showPage(false));
        manageTab = action(getString(R.string.image_management), false, v -> showPage(true));
        tabs.addView(serviceTab);
        gap(tabs, 8);
        tabs.addView(manageTab);
        page.addView(tabs);

        servicePage = column();
        managePage = column();
        page.addView(servicePage);
        page.addView(managePage);
        // Service, manage and catalog pages are siblings; showPage and showCatalogPage switch
        // their visibility so that only one is visible at a time.
        catalogPage = column();
        page.addView(catalogPage);
        buildCatalogPage();

        LinearLayout serviceCard = section(servicePage, 13);
        LinearLayout statusRow = row();
        TextView networkLabel = text(getString(R.string.network), 17, INK, true);
        statusRow.addView(networkLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        badge = text("", 12, ACCENT, true);
        badge.setPadding(dp(11), dp(5), dp(11), dp(5));
        statusRow.addView(badge);
        serviceCard.addView(statusRow);
        network = text("", 17, INK, false);
        padTop(network, 7);
        serviceCard.addView(network);
        detail = text("", 13, ERROR, false);
        padTop(detail, 6);
        serviceCard.addView(detail);
        address = text("", 13, ACCENT, false);
        address.setTextIsSelectable(true);
        padTop(address, 7);
        serviceCard.addView(address);
        shareRow = row();
        shareRow.addView(action(getString(R.string.copy), false,
                v -> copy(ServerService.status().url())));
        gap(shareRow, 7);
        shareRow.addView(action(getString(R.string.share), false, v -> share()));
        serviceCard.addView(shareRow);
        httpBootActions = row();
        httpBootActions.addView(action(getString(R.string.efi_copy), false,
                v -> copy(efiUrl())));
        gap(httpBootActions, 7);
        httpBootActions.addView(action(getString(R.string.esxi_copy), false, v -> {
            // A URL that contains "/boot.ipxe" gets "/boot/snponly.efi" in its place; an empty URL
            // yields an empty base, so nothing is copied.
            String base = ServerService.status().url().replace("/boot.ipxe", "/boot/snponly.efi");
            if (!base.isEmpty()) copy("networkBootProtocol = \"httpv4\"\n"
                    + "networkBootUri = \"" + base + "\"");
        }));
        serviceCard.addView(httpBootActions);
        start = action(getString(R.string.start), true, v -> toggleServer());
        LinearLayout.LayoutParams primaryParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49));
        primaryParams.topMargin = dp(12);
        serviceCard.addView(start, primaryParams);
        // renderImages shows this shortcut only when the current mode has no images and the
        // service is not requested.
        manageImages = action(getString(R.string.add_image_first), false, v -> showPage(true));
        serviceCard.addView(manageImages);

        LinearLayout modeCard = section(servicePage, 13);
        LinearLayout modeRow = row();
        // Adds one clickable, equally weighted label for each mode; each label passes its own
        // index to selectMode.
        for (int i = 0; i < MODES.length; i++) {
            final int index = i;
            TextView mode = text(getString(MODES[i]), 13, MUTED, true);
            mode.setGravity(Gravity.CENTER);
            mode.setMinHeight(dp(48));
            mode.setPadding(dp(5), dp(6), dp(5), dp(6));
            mode.setOnClickListener(v -> selectMode(index));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // The margin is added only before the second and later labels, so spacing appears only
            // between them.
            if (i > 0) params.leftMargin = dp(6);
            modeRow.addView(mode, params);
            modeButtons[i] = mode;
        }
        modeCard.addView(modeRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        modeHelp = text("", 13, MUTED, false);
        padTop(modeHelp, 9);
        modeCard.addView(modeHelp);

        LinearLayout library = section(managePage, 13);
        library.addView(text(getString(R.string.image_management), 19, INK, true));
        localFiles = action(getString(R.string.local_file), false, v -> openPicker());
        cloudLibrary = action(getString(R.string.server_images), false, v -> openCloud());
        directLink = action(getString(R.string.direct_download), false, v -> linkDialog());
        for (Button b : new Button[]{localFiles, cloudLibrary, directLink}) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            params.topMargin = dp(7);
            library.addView(b, params);
        }
        importRow = row();
        importText = text("", 13, ACCENT, false);
        importRow.addView(importText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Cancel only raises the flag; the worker reads it through the supplier passed into the
        // transfer, and the job stays active until the worker marks it done.
        cancelImport = action(getString(android.R.string.cancel), false, v -> {
            if (activeImport != null) activeImport.cancelRequested = true;
            refreshImport();
        });
        importRow.addView(cancelImport);
        importRow.setVisibility(View.GONE);
        library.addView(importRow);
        LinearLayout isoTitle = row();
        padTop(isoTitle, 10);
        isoTitle.addView(text(getString(R.string.iso_images), 17, INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        library.addView(isoTitle);
        isoList = column();
        library.addView(isoList);
        LinearLayout zipTitle = row();
        padTop(zipTitle, 12);
        zipTitle.addView(text(getString(R.string.ota_images), 17, INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        library.addView(zipTitle);
        zipList = column();
        library.addView(zipList);

        LinearLayout settings = section(servicePage, 13);
        settings.addView(text(getString(R.string.settings), 17, INK, true));
        // selectMode shows this switch only in mode 2, and refreshStatus disables it while the
        // service is requested.
        root = toggle(getString(R.string.use_root), options.getBoolean("useRoot", false));
        root.setOnCheckedChangeListener((b, checked) ->
                options.edit().putBoolean("useRoot", checked).apply());
        settings.addView(root);
        Switch resume = toggle(
                getString(R.string.auto_resume), options.getBoolean("autoResume", true));
        // Each switch writes its preference as soon as it is toggled.
        resume.setOnCheckedChangeListener((b, checked) ->
                options.edit().putBoolean("autoResume", checked).apply());
        settings.addView(resume);
        settings.addView(text(getString(R.string.launch_hint), 12, MUTED, false));

        LinearLayout logs = section(servicePage, 13);
        logs.addView(text(getString(R.string.logs), 17, INK, true));
        logText = text("", 12, MUTED, false);
        logText.setTextIsSelectable(true);
        padTop(logText, 7);
        logs.addView(logText);
    }

    /**
     * Called once from buildUi; the rows are filled later by loadCloud and renderCatalog.
     */
    private void buildCatalogPage() {
        LinearLayout view = section(catalogPage, 13);
        LinearLayout header = row();
        header.addView(text(getString(R.string.server_images), 19, INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(action(getString(R.string.back), false, v -> showPage(true)));
        view.addView(header);
        catalogAddress = text("", 13, MUTED, false);
        view.addView(catalogAddress);
        LinearLayout actions = row();
        padTop(actions, 6);
        // Refresh repeats the last load with its pending remember flag, so a retry after a failed
        // confirmed load still saves the server once it succeeds.
        catalogRefresh = action(getString(R.string.refresh_catalog), false, v -> {
            if (catalogServer != null) loadCloud(catalogServer, rememberCatalogServer);
        });
        actions.addView(catalogRefresh);
        view.addView(actions);
        catalogRows = column();
        padTop(catalogRows, 6);
        view.addView(catalogRows);
    }

    /**
     * True only while a user-confirmed load has not yet succeeded; loadCloud clears it after the
     * first success.
     */
    private boolean rememberCatalogServer;
    /**
     * Generation counter: showPage and loadCloud increment it, and a background reply is applied
     * only if its captured number still matches. That way, leaving the page or starting a newer
     * load makes earlier replies be ignored.
     */
    private int catalogRequest;

    /**
     * Always hides the catalog page and shows either the service page or the manage page;
     * showCatalogPage calls this first and then overrides the visibility.
     */
    private void showPage(boolean images) {
        showingCatalog = false;
        // Incrementing here invalidates any catalog load still in flight.
        catalogRequest++;
        catalogPage.setVisibility(View.GONE);
        showingImages = images;
        servicePage.setVisibility(images ? View.GONE : View.VISIBLE);
        managePage.setVisibility(images ? View.VISIBLE : View.GONE);
        serviceTab.setSelected(!images);
        manageTab.setSelected(images);
        // The selected tab gets the mint background and the other one blends with the page
        // background.
        serviceTab.setBackground(ripple(images ? BG : MINT, 10));
        manageTab.setBackground(ripple(images ? MINT : BG, 10));
        scroll.scrollTo(0, 0);
    }

    /**
     * Back goes from the catalog page to the manage page, then to the service page, and only then
     * closes the activity.
     */
    @Override public void onBackPressed() {
        if (showingCatalog) showPage(true);
        else if (showingImages) showPage(false);
        else super.onBackPressed();
    }

    /**
     * Switching to a different mode is ignored while the service is requested or an import is
     * running. The chosen mode is saved, the labels are repainted, the lists are redrawn for the
     * new image kind, and lastStatus is cleared so that mode-dependent status views, such as the
     * HTTP boot actions, are recomputed.
     */
    private void selectMode(int mode) {
        if (mode != currentMode &&
                (options.getBoolean("requested", false) || activeImport != null)) return;
        currentMode = mode;
        options.edit().putString("mode", KEYS[mode]).apply();
        for (int i = 0; i < modeButtons.length; i++) {
            boolean selected = i == mode;
            modeButtons[i].setSelected(selected);
            modeButtons[i].setBackground(ripple(selected ? MINT : BG, 12));
            modeButtons[i].setTextColor(selected ? ACCENT : MUTED);
        }
        modeHelp.setText(HELP[mode]);
        root.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        renderImages();
        lastStatus = null;
        refreshStatus();
    }

    /**
     * Mode 0 uses zip images; modes 1 and 2 use iso images.
     */
    private String kind() { return currentMode == 0 ? "zip" : "iso"; }

    /**
     * Both lists are rebuilt on every call. The import buttons are disabled while the service is
     * requested or an import is running. Start stays enabled while requested, so the service can
     * be stopped, and otherwise needs an idle importer and at least one image of the current kind.
     */
    private void renderImages() {
        List<ImageStore.Image> isoImages = store.list("iso");
        List<ImageStore.Image> zipImages = store.list("zip");
        displayed = currentMode == 0 ? zipImages : isoImages;
        renderGroup(isoList, isoImages);
        renderGroup(zipList, zipImages);
        boolean controlsEnabled = !activeControls && activeImport == null;
        localFiles.setEnabled(controlsEnabled);
        directLink.setEnabled(controlsEnabled);
        cloudLibrary.setEnabled(controlsEnabled);
        manageImages.setVisibility(displayed.isEmpty() && !activeControls ? View.VISIBLE : View.GONE);
        start.setEnabled(activeControls || (activeImport == null && !displayed.isEmpty()));
    }

    /**
     * Adds one row per image, or a placeholder text when the list is empty. While the zip server
     * is running, zip rows offer a copy link instead of Remove: a served URL ending in
     * "manifest.json" with image id "abc" becomes one ending in "abc.zip".
     */
    private void renderGroup(LinearLayout container, List<ImageStore.Image> images) {
        container.removeAllViews();
        if (images.isEmpty()) {
            container.addView(text(getString(R.string.no_images), 14, MUTED, false));
        }
        for (ImageStore.Image image : images) {
            LinearLayout entry = row();
            padTop(entry, 5);
            LinearLayout labels = column();
            TextView name = text(image.name(), 14, INK, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name);
            labels.addView(text(Formatter.formatFileSize(this, image.size()) + "  \u00b7  "
                    + getString(R.string.storage_source), 12, MUTED, false));
            entry.addView(labels, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (image.kind().equals("zip") && !displayedFirmware.isEmpty()) {
                String firmwareUrl = displayedFirmware.replace("manifest.json", image.id() + ".zip");
                entry.addView(action(getString(R.string.copy), false, v -> copy(firmwareUrl)));
            } else {
                Button remove = action(getString(R.string.remove), false, v -> remove(image));
                // The Remove button is disabled under the same conditions as the import buttons.
                remove.setEnabled(!activeControls && activeImport == null);
                entry.addView(remove);
            }
            container.addView(entry);
        }
    }

    /**
     * Returns early if the views are not built yet. Texts are set only when they change, so the
     * 850 ms poll does not touch unchanged views. The "requested" preference is mirrored into
     * activeControls before the identity check, so button states stay current even when the status
     * object has not changed.
     */
    private void refreshStatus() {
        if (network == null) return;
        Lan.Address lan = Lan.current(this);
        String networkText = lan == null ? getString(R.string.no_lan)
                : lan.transport() + "  \u00b7  " + lan.ip();
        if (!networkText.contentEquals(network.getText())) network.setText(networkText);
        boolean requested = options.getBoolean("requested", false);
        // A flip redraws the lists, so the Remove, import and Start states follow the new flag.
        if (requested != activeControls) {
            activeControls = requested;
            renderImages();
        }
        for (TextView control : modeButtons) {
            control.setEnabled(!activeControls && activeImport == null);
        }
        root.setEnabled(!activeControls);
        ServerService.Status value = ServerService.status();
        String buttonText = getString(requested ? R.string.stop : R.string.start);
        if (!buttonText.contentEquals(start.getText())) start.setText(buttonText);
        // Skip the view updates below while the status object has not changed.
        if (value == lastStatus) return;
        lastStatus = value;

        // The firmware URL is set only in mode 0 with the stage RUNNING; otherwise it is the empty
        // string, which hides the zip copy links.
        String firmwareUrl =
                currentMode == 0 && value.stage() == ServerService.Stage.RUNNING ? value.url() : "";
        if (!displayedFirmware.equals(firmwareUrl)) {
            displayedFirmware = firmwareUrl;
            renderImages();
        }
        badge.setText(ServerService.stageLabel(value.stage()));
        boolean error = value.stage() == ServerService.Stage.ERROR;
        badge.setTextColor(error ? ERROR : ACCENT);
        badge.setBackground(shape(error ? 0xFFFFE8E3 : MINT, 20));
        detail.setText(value.detail());
        detail.setVisibility(value.detail().isEmpty() ? View.GONE : View.VISIBLE);
        boolean hasUrl = !value.url().isEmpty();
        address.setText(value.url());
        address.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
        shareRow.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
        // The HTTP boot copy buttons appear only in mode 1 and only when a URL exists.
        httpBootActions.setVisibility(hasUrl && currentMode == 1 ? View.VISIBLE : View.GONE);
        List<String> lines = value.logs();
        logText.setText(lines.isEmpty() ? getString(R.string.logs_empty)
                : String.join("\n", lines.subList(Math.max(0, lines.size() - 12), lines.size())));
    }

    /**
     * Stopping clears the flag and then stops the service. Starting is refused when the current
     * mode has no images. Otherwise a fresh token and the flag are saved in one edit before the
     * service is started, and if startForegroundService throws, the flag is cleared again so the
     * UI does not stay in the started state. Both paths end by refreshing the status views at
     * once.
     */
    private void toggleServer() {
        if (options.getBoolean("requested", false)) {
            options.edit().putBoolean("requested", false).apply();
            stopService(new Intent(this, ServerService.class));
        } else {
            if (displayed.isEmpty()) {
                toast(getString(R.string.invalid_start));
                return;
            }
            options.edit().putString("token", ServerService.token())
                    .putBoolean("requested", true).apply();
            try {
                startForegroundService(new Intent(this, ServerService.class));
            } catch (RuntimeException e) {
                options.edit().putBoolean("requested", false).apply();
                toast(e.getLocalizedMessage());
            }
        }
        refreshStatus();
    }

    private void openPicker() {
        // The result comes back through onActivityResult under the PICK request code.
        startActivityForResult(new Intent(this, LocalFilesActivity.class), PICK);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK) return;
        // Returns to the manage page even when the picker was cancelled or returned nothing.
        showPage(true);
        if (result != RESULT_OK || data == null) return;
        String selectedPath = data.getStringExtra(LocalFilesActivity.FILE_PATH);
        if (selectedPath == null) return;
        // The transfer reads the job's cancel flag and writes its byte count into the job, which
        // refreshImport then displays.
        beginImport(job -> store.importFile(new File(selectedPath),
                () -> job.cancelRequested, n -> job.bytes = n));
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(type);
        return field;
    }

    /**
     * Order of precedence: the origin read from the installed package, then the build default,
     * then the saved preference; the result is empty when none of them is set.
     */
    private String configuredServer() {
        if (!installedCatalogOrigin.isEmpty()) return installedCatalogOrigin;
        if (!BuildConfig.DEFAULT_IMAGE_SERVER.isEmpty()) return BuildConfig.DEFAULT_IMAGE_SERVER;
        return options.getString(CLOUD_SERVER, "");
    }

    /**
     * showPage(true) resets the state and cancels pending loads; this method then swaps the manage
     * page for the catalog page.
     */
    private void showCatalogPage() {
        showPage(true);
        showingCatalog = true;
        managePage.setVisibility(View.GONE);
        catalogPage.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the configured server without remembering it, since it is already the configured one.
     * If there is no server, or its address fails to parse, the page shows a not-connected
     * message, and Refresh is disabled because catalogServer is null.
     */
    private void openCloud() {
        String configured = configuredServer();
        showCatalogPage();
        if (!configured.trim().isEmpty()) {
            try {
                loadCloud(CloudImages.serverAddress(this, configured), false);
                return;
            } catch (IOException ignored) {
            }
        }
        catalogServer = null;
        catalogAddress.setText("");
        catalogAddress.setVisibility(View.GONE);
        catalogRefresh.setEnabled(false);
        catalogMessage(getString(R.string.catalog_not_connected), MUTED);
    }

    /**
     * Accepts only VIEW intents whose URI has the app's own scheme, the host "catalog" and a
     * "server" query parameter. It refuses while busy, loads the configured server without asking,
     * rejects other servers when the catalog is fixed by the installation or build, and otherwise
     * asks before loading a new server, which is then remembered.
     */
    private void handleCatalogIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data == null || !"selsavio".equals(data.getScheme())
                || !"catalog".equals(data.getHost())) return;
        String value = data.getQueryParameter("server");
        if (value == null) return;
        if (activeImport != null || options.getBoolean("requested", false)) {
            toast(getString(R.string.server_images_busy));
            return;
        }
        // Switches to the manage page before any outcome, so a rejection or error toast appears
        // over that page.
        showPage(true);
        try {
            URI server = CloudImages.serverAddress(this, value);
            if (server.toASCIIString().equals(configuredServer())) {
                showCatalogPage();
                loadCloud(server, false);
                return;
            }
            if (!installedCatalogOrigin.isEmpty() || !BuildConfig.DEFAULT_IMAGE_SERVER.isEmpty()) {
                // The catalog is bound to this installation; other servers are rejected.
                toast(getString(R.string.catalog_bound_to_installation));
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connect_server)
                    .setMessage(server.toASCIIString())
                    .setPositiveButton(R.string.load_images, (dialog, which) -> {
                        showCatalogPage();
                        loadCloud(server, true);
                    })
                    .setNegativeButton(R.string.back_to_images, null)
                    .show();
        } catch (IOException e) {
            // An address that fails to parse is reported as a toast and nothing is loaded.
            toast(e.getLocalizedMessage());
        }
    }

    /**
     * Shows a loading state with Refresh disabled until the reply arrives. The result or error is
     * posted back to the main thread and dropped if the activity was destroyed or a newer request
     * or page change has replaced it.
     */
    private void loadCloud(URI server, boolean remember) {
        catalogServer = server;
        rememberCatalogServer = remember;
        // Captures this load's generation number for the staleness check in the callbacks.
        int request = ++catalogRequest;
        catalogAddress.setText(server.toASCIIString());
        catalogAddress.setVisibility(View.VISIBLE);
        catalogRefresh.setEnabled(false);
        catalogMessage(getString(R.string.loading_images), MUTED);

        Context context = getApplicationContext();
        // The task reads the parameter, not the field, because the field is reset after a
        // successful load. The preference is written only by the load that asked for it, and a
        // refresh after a failed remembered load still remembers.
        requests.execute(() -> {
            try {
                List<CloudImages.Entry> entries = CloudImages.load(context, server);
                ui.post(() -> {
                    if (isDestroyed() || request != catalogRequest) return;
                    if (remember) {
                        options.edit().putString(CLOUD_SERVER, server.toASCIIString()).apply();
                    }
                    rememberCatalogServer = false;
                    catalogRefresh.setEnabled(true);
                    renderCatalog(entries);
                });
            } catch (IOException | RuntimeException error) {
                ui.post(() -> {
                    if (isDestroyed() || request != catalogRequest) return;
                    catalogRefresh.setEnabled(true);
                    catalogMessage(getString(R.string.catalog_load_failed,
                            error.getLocalizedMessage()), ERROR);
                });
            }
        });
    }

    /**
     * Replaces every catalog row with a single line of text.
     */
    private void catalogMessage(String message, int color) {
        catalogRows.removeAllViews();
        catalogRows.addView(text(message, 14, color, false));
    }

    /**
     * The detail line is the entry name, followed by the formatted size when the size is positive,
     * and it is omitted when it equals the title. For example, a size of 0 with a name equal to
     * the title gives a row with the title only.
     */
    private void renderCatalog(List<CloudImages.Entry> entries) {
        if (entries.isEmpty()) {
            catalogMessage(getString(R.string.server_no_images), MUTED);
            return;
        }
        catalogRows.removeAllViews();
        for (CloudImages.Entry entry : entries) {
            LinearLayout row = row();
            padTop(row, 8);
            LinearLayout labels = column();
            labels.addView(text(entry.title(), 15, INK, true));
            String detail = entry.size() > 0
                    ? entry.name() + "  \u00b7  " + Formatter.formatFileSize(this, entry.size())
                    : entry.name();
            if (!detail.equals(entry.title())) labels.addView(text(detail, 12, MUTED, false));
            row.addView(labels, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            gap(row, 8);
            Button download = action(getString(R.string.download_image), false, v -> {
                // The busy state is checked again at click time, because an import or the service
                // may have started after the list was shown.
                if (activeImport != null || options.getBoolean("requested", false)) {
                    toast(getString(R.string.server_images_busy));
                    return;
                }
                showPage(true);
                download(entry);
            });
            download.setContentDescription(getString(R.string.download_named_image, entry.title()));
            row.addView(download);
            catalogRows.addView(row);
        }
    }

    /**
     * The positive button's listener is installed in onShow, replacing the builder's handler, so
     * that a validation error leaves the dialog open; only a valid entry dismisses it.
     */
    private void linkDialog() {
        LinearLayout content = column();
        content.setPadding(dp(24), dp(8), dp(24), dp(4));
        EditText url = input(getString(R.string.download_address_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        content.addView(url);
        EditText name = input(getString(R.string.download_name_hint), InputType.TYPE_CLASS_TEXT);
        content.addView(name);
        RadioGroup type = new RadioGroup(this);
        type.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton iso = new RadioButton(this);
        iso.setId(View.generateViewId());
        iso.setText(R.string.iso_type);
        type.addView(iso);
        RadioButton zip = new RadioButton(this);
        zip.setId(View.generateViewId());
        zip.setText(R.string.ota_zip_type);
        type.addView(zip);
        // The radio button starts on the kind that the current mode serves.
        type.check(kind().equals("iso") ? iso.getId() : zip.getId());
        content.addView(type);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.direct_download)
                .setView(content)
                .setNegativeButton(R.string.back_to_images, null)
                .setPositiveButton(R.string.download_import, null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    try {
                        URI uri = CloudImages.address(this, url.getText().toString());
                        String typedName = name.getText().toString().trim();
                        // The kind comes from the typed name, or from the URL path when no name
                        // was typed; when fileKind returns null, the radio choice decides. A typed
                        // name must end in the resolved kind, so with the radio on iso, a name for
                        // which fileKind gives null and that lacks ".iso" is rejected.
                        String derivedKind = ImageStore.fileKind(typedName.isEmpty()
                                ? uri.getPath() : typedName);
                        String resolvedKind = derivedKind != null ? derivedKind
                                : type.getCheckedRadioButtonId() == iso.getId() ? "iso" : "zip";
                        if (!typedName.isEmpty() && !typedName.toLowerCase(Locale.ROOT)
                                .endsWith("." + resolvedKind)) {
                            name.setError(getString(R.string.invalid_type, "." + resolvedKind));
                            return;
                        }
                        dialog.dismiss();
                        // The entry has an empty id and title and a size of 0, so only the
                        // address, name and kind describe the download.
                        download(new CloudImages.Entry("", typedName, resolvedKind, 0, uri, ""));
                    } catch (IOException e) {
                        // Address errors are shown on the URL field and the dialog stays open.
                        url.setError(e.getLocalizedMessage());
                    }
                }));
        dialog.show();
    }

    /**
     * Work run on the import thread; any IOException it throws becomes the job's error message.
     */
    private interface Transfer { void run(ImportJob job) throws IOException; }

    private void download(CloudImages.Entry entry) {
        Context context = getApplicationContext();
        beginImport(job -> CloudImages.download(context, store, entry,
                () -> job.cancelRequested, n -> job.bytes = n));
    }

    /**
     * Ignored without feedback while the service is requested or another import is running.
     * activeImport is set before the redraws, so the controls disable and the progress row appears
     * at once.
     */
    private void beginImport(Transfer transfer) {
        if (activeImport != null || options.getBoolean("requested", false)) return;
        ImportJob job = new ImportJob();
        activeImport = job;
        renderImages();
        refreshImport();
        refreshStatus();
        // The single-thread executor, together with the activeImport check, keeps the transfers
        // running one at a time.
        imports.execute(() -> {
            try { transfer.run(job); }
            catch (IOException | RuntimeException e) {
                job.error = e.getLocalizedMessage();
                // Falls back to the exception's class name when it has no message, so a failed job
                // always has something to show.
                if (job.error == null) job.error = e.getClass().getSimpleName();
            }
            finally { job.done = true; }
        });
    }

    /**
     * Runs from the polling loop. A finished job is consumed exactly once: it is cleared, the
     * lists are redrawn, and the outcome is reported. No error gives the done toast, even if
     * cancel was pressed late; an error after a cancel request gives the cancelled toast; any
     * other error opens a dialog.
     */
    private void refreshImport() {
        ImportJob job = activeImport;
        if (job == null) {
            importRow.setVisibility(View.GONE);
            return;
        }
        if (job.done) {
            activeImport = null;
            importRow.setVisibility(View.GONE);
            renderImages();
            if (job.error == null) toast(getString(R.string.import_done));
            else if (job.cancelRequested) toast(getString(R.string.import_cancelled));
            else new AlertDialog.Builder(this).setMessage(job.error)
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        // While cancellation is pending, the cancel button is disabled and the row reads
        // "cancelling" instead of the byte count.
        cancelImport.setEnabled(!job.cancelRequested);
        importText.setText(job.cancelRequested ? getString(R.string.import_cancelling)
                : getString(R.string.import_progress, Formatter.formatFileSize(this, job.bytes)));
        importRow.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation and checks the "requested" flag again when confirmed, so nothing is
     * removed while the service is marked as requested.
     */
    private void remove(ImageStore.Image image) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove)
                .setMessage(image.name())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.remove, (dialog, which) -> {
                    if (options.getBoolean("requested", false)) return;
                    try {
                        store.remove(image);
                        renderImages();
                    } catch (IOException e) {
                        toast(e.getLocalizedMessage());
                    }
                })
                .show();
    }

    /**
     * Same substitution as the ESXi copy button, but pointing at "/boot/ipxe.efi"; an empty URL
     * stays empty, and copy then ignores it.
     */
    private String efiUrl() {
        return ServerService.status().url().replace("/boot.ipxe", "/boot/ipxe.efi");
    }

    private void copy(String value) {
        // Empty values are ignored, so buttons can pass a status URL that is not available yet.
        if (value.isEmpty()) return;
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("Easy Pxe Booter", value));
        toast(getString(R.string.copied));
    }

    private void share() {
        String value = ServerService.status().url();
        // Nothing is shared until the service reports a URL.
        if (value.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, value);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Creates a white, rounded, bordered card, adds it to the parent with the given top margin,
     * and returns it so the caller can fill it.
     */
    private LinearLayout section(LinearLayout parent, int topDp) {
        LinearLayout card = column();
        GradientDrawable background = shape(CARD, 19);
        background.setStroke(dp(1), BORDER);
        card.setBackground(background);
        card.setPadding(dp(15), dp(14), dp(15), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(card, params);
        return card;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row() {
        LinearLayout result = new LinearLayout(this);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    /**
     * Sizes are in sp; "bold" selects the medium sans-serif face rather than a true bold style.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(color);
        if (bold) result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return result;
    }

    private Button action(String label, boolean primary, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(primary ? 16 : 13);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // State lists are checked in order and the empty state set matches anything, so the
        // disabled entry must come first; otherwise disabled buttons would take the enabled
        // colour.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xFF698078, primary ? Color.WHITE : ACCENT}));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(12), dp(7), dp(12), dp(7));
        // Removes the default elevation animation on press, so the flat background alone shows the
        // state.
        button.setStateListAnimator(null);
        StateListDrawable background = new StateListDrawable();
        // As with the text colours, the disabled background must be added before the catch-all
        // state.
        background.addState(new int[]{-android.R.attr.state_enabled},
                shape(BG, 12));
        background.addState(new int[]{}, ripple(primary ? ACCENT : MINT,
                primary ? 13 : 10));
        button.setBackground(background);
        button.setOnClickListener(listener);
        return button;
    }

    private Switch toggle(String value, boolean checked) {
        Switch button = new Switch(this);
        button.setText(value);
        button.setTextColor(INK);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setChecked(checked);
        return button;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * The ripple is a translucent tint of the accent colour drawn over the rounded background of
     * the given colour.
     */
    private RippleDrawable ripple(int color, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x2200675B),
                shape(color, radiusDp), null);
    }

    /**
     * Replaces all padding of the view, keeping only the top value.
     */
    private void padTop(View view, int topDp) {
        view.setPadding(0, dp(topDp), 0, 0);
    }

    /**
     * Adds a blank spacer of the given width in dp with a height of 1 px.
     */
    private void gap(LinearLayout row, int width) {
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(width), 1));
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds: 20 dp at a density of 2.625 gives 52.5, which rounds
        // to 53 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String value) {
        // Null and empty messages are skipped, so callers can pass getLocalizedMessage() results
        // directly.
        if (value != null && !value.isEmpty()) Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared between the import thread and the main thread. The UI writes cancelRequested and the
     * worker writes bytes and done. error is written before the volatile write to done, so a
     * reader that sees done as true also sees the final error.
     */
    private static final class ImportJob {
        volatile boolean cancelRequested;
        volatile boolean done;
        volatile long bytes;
        String error;
    }
}
