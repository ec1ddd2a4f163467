/*
 * Static helpers for a media3 player screen: they apply caption styling, build dialogs for
 * choosing audio, text and video tracks, and check DASH manifests, license URLs and update
 * manifests before use. Caption size and style come from SharedPreferences stored as a tag on the
 * PlayerView, as integers clamped to 0–4. showTrackDialog builds a settings panel whose buttons
 * lead to showOptionsDialog lists. showTrackSelectionDialog turns the player's current track
 * groups into parallel label and action lists for that same list dialog. The validators turn parse
 * errors into a rejection: false, an empty string or a wrapped IOException.
 */
package com.garratec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;


import com.garratec.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;



import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import playback.TrackResetAction;

import app.tv.web.ShellAdapter;

/**
 * Holds only static members, so it is never instantiated for its behaviour.
 */
public abstract class PlayerUtils {

    public static final Object lock = new Object();

    /**
     * Applies the stored caption size and style to the view's SubtitleView. It returns early when
     * there is no subtitle view or no preferences tag, or when the selected text track cannot be
     * restyled.
     */
    public static void applySubtitleStyle(PlayerView playerView, ExoPlayer player) {
        if (playerView.getSubtitleView() == null) {
            return;
        }
        Object prefObj = playerView.getTag(R.id.berry_caption_preferences);
        if (!(prefObj instanceof SharedPreferences)) {
            return;
        }
        SharedPreferences prefs = (SharedPreferences) prefObj;
        if (!canStyleSubtitles(player)) {
            return;
        }

        // Out-of-range stored values are clamped rather than rejected. A stored size of 9 becomes
        // 4, and a missing key gives the default size 2.
        int size = Math.max(0, Math.min(4, prefs.getInt("size", 2)));
        int style = Math.max(0, Math.min(4, prefs.getInt("style", 0)));
        SubtitleView subtitleView = playerView.getSubtitleView();
        // Fractions of the view height, indexed by size. Size 2, the default, gives 0.0533, and
        // size 4 gives 0.080.
        subtitleView.setFractionalTextSize(new float[]{
            0.032f, 0.042f, 0.0533f, 0.066f, 0.080f
        }[size]);

        // Style 0 keeps the track's own styling on top of a white, black-outlined default. Edge
        // type 1 is the outline edge in CaptionStyleCompat.
        if (style == 0) {
            subtitleView.setStyle(new CaptionStyleCompat(
                Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                1, Color.BLACK, null));
            subtitleView.setApplyEmbeddedStyles(true);
            subtitleView.setApplyEmbeddedFontSizes(true);
        } else {
            // Traced per style. Style 1 is white on black, style 2 is white with no background,
            // style 3 is yellow on black, and style 4 is black on white with no edge colour.
            int foreground = style == 4 ? Color.BLACK
                : style == 3 ? Color.YELLOW : Color.WHITE;
            int background = style == 4 ? Color.WHITE
                : style == 2 ? Color.TRANSPARENT : Color.BLACK;
            int edge = style == 4 ? Color.TRANSPARENT : Color.BLACK;
            subtitleView.setApplyEmbeddedStyles(false);
            subtitleView.setStyle(new CaptionStyleCompat(
                foreground, background, Color.TRANSPARENT,
                1, edge, null));
        }
        // Runs after both branches and overrides the earlier true from style 0. Embedded font
        // sizes apply only with style 0 and the default size 2, so any chosen size wins over sizes
        // embedded in the track.
        subtitleView.setApplyEmbeddedFontSizes(style == 0 && size == 2);

    }

    /**
     * Adds a labelled button to parent and returns the button so callers can change its text
     * later. The row uses width 0 with weight 1, so rows added to the same parent share its width
     * equally.
     */
    public static TextView addSettingRow(
        ShellAdapter host,
        LinearLayout parent,
        String title,
        String value,
        Runnable action) {
        LinearLayout row = host.createLayout();
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f);
        rowParams.rightMargin = host.dpToPx(20);
        parent.addView(row, rowParams);
        host.addRow(row, host.createLabel(15, title, false), 0);
        TextView button = host.createButton(value + "  ▴", action);
        button.setTextSize(16f);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setMaxLines(2);
        host.addRow(row, button, 10);
        return button;
    }

    /**
     * Shows a list of choices and passes the chosen index to selectedCallback. The choice equal to
     * selected gets a check mark. A selected of -1 marks nothing, but the first row still gets the
     * posted task. The method does nothing if the activity is finishing or destroyed.
     */
    public static void showOptionsDialog(
        Activity activity,
        String title,
        List<String> values,
        int selected,
        IntConsumer selectedCallback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ShellAdapter host = new ShellAdapter(18, activity);
        Dialog popup = new Dialog(activity);
        LinearLayout panel = host.createLayout();
        panel.setPadding(
            host.dpToPx(32), host.dpToPx(38),
            host.dpToPx(32), host.dpToPx(32));
        panel.setBackgroundColor(0xFF0E141C);
        host.addRow(panel, host.createLabel(25, title, true), 0);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = host.createLayout();
        list.setPadding(
            0, host.dpToPx(30),
            0, host.dpToPx(16));
        scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f));

        // Each row gets its own click handler carrying its index, so the callback receives the
        // position in values.
        for (int index = 0; index < values.size(); index++) {
            String option = values.get(index);
            TextView button = host.createButton(
                option + (index == selected ? "  ✓" : ""),
                new OptionRowClick(popup, selectedCallback, index, 2));
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setTextSize(19f);
            button.setMinHeight(host.dpToPx(58));
            host.addRow(list, button, 8);
            // Math.max makes a selected of -1 fall back to row 0.
            if (index == Math.max(0, selected)) {
                button.post(new TaskRunnable(button, 0));
            }
        }

        host.addRow(
            panel,
            host.createButton("Voltar", new TaskRunnable(popup, 1)),
            12);
        popup.setContentView(panel);
        popup.show();
        // The window is sized after show(). Width is min(340dp, screen width − 64dp). Height is
        // min(430dp, screen height − 96dp): on a 720 px-high screen at density 1 that is min(430,
        // 624) = 430.
        if (popup.getWindow() != null) {
            Window window = popup.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int desiredHeight = host.dpToPx(430);
            int maxHeight = activity.getResources().getDisplayMetrics().heightPixels
                - host.dpToPx(96);
            window.setLayout(
                Math.min(
                    host.dpToPx(340),
                    activity.getResources().getDisplayMetrics().widthPixels
                        - host.dpToPx(64)),
                Math.min(desiredHeight, maxHeight));
            window.setGravity(Gravity.BOTTOM | Gravity.START);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // With bottom-start gravity, x and y are offsets from the bottom-left corner, so the
            // dialog sits 48dp in and 64dp up.
            attributes.x = host.dpToPx(48);
            attributes.y = host.dpToPx(64);
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.15f);
            configureWindowInsets(window);
        }
    }

    /**
     * Checks a DASH manifest against a narrow shape and returns it re-serialized without
     * ContentProtection elements. Input over 1 MiB is refused before decoding. Every failure
     * inside the try block, including the IOExceptions thrown there, is caught and rethrown as a
     * single IOException that keeps the original as its cause.
     */
    public static byte[] sanitizeDashManifest(byte[] manifestBytes) throws IOException {
        if (manifestBytes.length > 1024 * 1024) {
            throw new IOException("Manifesto muito grande.");
        }
        try {
            // Strict decoding: malformed or unmappable UTF-8 throws instead of being replaced,
            // which sends the input to the catch block.
            String source = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(manifestBytes)).toString();
            // NUL characters and any DOCTYPE or ENTITY text are rejected as plain text before the
            // parser sees them. This check runs in addition to the resolver set below.
            if (source.indexOf('\0') >= 0 || source.contains("<!DOCTYPE")
                || source.contains("<!ENTITY")) {
                throw new IOException("DTD nao permitido.");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new NoExternalEntityResolver());
            Document document;
            document = builder.parse(new InputSource(new StringReader(source)));
            Element mpd = document.getDocumentElement();
            // The root must be an MPD element in any namespace with type="static". A dynamic or
            // untyped manifest is refused.
            if (!"MPD".equals(mpd.getLocalName()) || !"static".equals(mpd.getAttribute("type"))) {
                throw new IOException("DASH estatico necessario.");
            }
            // If any of these elements appears anywhere, in any namespace, the manifest is
            // refused. Segment addressing is then left to SegmentTemplate alone.
            for (String forbidden : new String[]{
                "SegmentBase", "SegmentList", "BaseURL", "Location",
                "PatchLocation", "UTCTiming"}) {
                if (document.getElementsByTagNameNS("*", forbidden).getLength() != 0) {
                    throw new IOException("Estrutura DASH nao suportada pelo HiDRM.");
                }
            }
            NodeList templates = document.getElementsByTagNameNS("*", "SegmentTemplate");
            // Requires between 1 and 32 SegmentTemplate elements. Each template's initialization
            // and media attributes must pass isValidDashRoute, and a missing attribute reads as an
            // empty string, which fails.
            if (templates.getLength() == 0 || templates.getLength() > 32) {
                throw new IOException("Faixas DASH invalidas.");
            }
            for (int index = 0; index < templates.getLength(); index++) {
                Element template = (Element) templates.item(index);
                if (!isValidDashRoute(template.getAttribute("initialization"), true)
                    || !isValidDashRoute(template.getAttribute("media"), false)) {
                    throw new IOException("Rota DASH invalida.");
                }
            }
            // Removed from the end so this works whether or not the node list is live.
            NodeList protections = document.getElementsByTagNameNS("*", "ContentProtection");
            for (int index = protections.getLength() - 1; index >= 0; index--) {
                Node protection = protections.item(index);
                protection.getParentNode().removeChild(protection);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A default Transformer copies the edited DOM unchanged to bytes.
            TransformerFactory.newInstance()
                .newTransformer()
                .transform(new DOMSource(document), new StreamResult(output));
            return output.toByteArray();
        } catch (Exception error) {
            throw new IOException("Manifesto HiDRM recusado.", error);
        }
    }

    /**
     * Depth-first, pre-order search that returns the first PlayerView found, or null if there is
     * none.
     */
    public static PlayerView findPlayerView(View root) {
        if (root instanceof PlayerView) {
            return (PlayerView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                PlayerView found = findPlayerView(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Hides the status and navigation bars and lets a swipe show them for a moment. API 30 and
     * later use WindowInsetsController, and older versions use the immersive-sticky system UI
     * flags.
     */
    public static void configureWindowInsets(Window window) {
        View decor = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Accepts only the fixed https license endpoint: default port, no user info, query or
     * fragment, and exactly the expected path. A value starting with "/" gets the fixed origin in
     * front first. Any other input, including null or text that is not a URI, gives "".
     */
    public static String sanitizeLicenseUrl(String raw) {
        try {
            String value = raw.startsWith("/")
                ? "https://streaming.example" + raw : raw;
            URI uri = URI.create(value);
            if ("https".equals(uri.getScheme())
                && "streaming.example".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getFragment() == null
                && "/api/drm/widevine/license".equals(uri.getRawPath())) {
                return uri.toASCIIString();
            }
        } catch (RuntimeException ignored) {
        }
        return "";
    }

    /**
     * Builds a JSONObject from alternating key/value arguments, so ("a", 1, "b", true) gives
     * {"a":1,"b":true}. Keys must be Strings, or a ClassCastException is thrown. An odd argument
     * count reads past the end of the array. JSONException, for example from a NaN value, is
     * rethrown as IllegalArgumentException.
     */
    public static JSONObject buildJsonObject(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
            return object;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Checks a SegmentTemplate path before its placeholders are filled in. Parent steps, colons,
     * leading slashes, backslashes and queries are refused. Placeholders are then replaced with
     * sample values and the result must be one safe directory plus a fixed file name. For example,
     * "$RepresentationID$/seg-$Number%05d$.m4s" becomes "track/seg-00001.m4s" and passes, and
     * "$RepresentationID$/init.mp4" passes as an initialization route.
     */
    public static boolean isValidDashRoute(String value, boolean initialization) {
        if (value == null || value.length() > 256 || value.contains("..")
            || value.contains(":") || value.startsWith("/") || value.contains("\\")
            || value.contains("?")) {
            return false;
        }
        String route = value
            .replace("$RepresentationID$", "track");
        // Number placeholders are filled in only for media routes, so an initialization route
        // containing them fails the pattern.
        if (!initialization) {
            route = route
                .replace("$Number%05d$", "00001")
                .replace("$Number$", "1");
        }
        return route.matches("[a-zA-Z0-9_-]+/" + (initialization
            ? "init\\.mp4" : "seg-[0-9]+\\.m4s"));
    }

    /**
     * True only when both values are https URLs with a host, and url's host either equals the
     * license host ignoring case or is the fixed domain or one of its subdomains. Only url's host
     * is compared with the fixed domain.
     */
    public static boolean isSameSiteHost(String url, String licenseUrl) {
        if (!isHttpsUrl(url) || !isHttpsUrl(licenseUrl)) {
            return false;
        }
        String host = URI.create(url).getHost().toLowerCase(Locale.ROOT);
        return host.equals(URI.create(licenseUrl).getHost().toLowerCase(Locale.ROOT))
            || "streaming.example".equals(host) || host.endsWith(".streaming.example");
    }

    /**
     * The scheme is compared ignoring case here, unlike the exact checks elsewhere. A URL with
     * user info, or with no host such as "https:foo", is refused.
     */
    public static boolean isHttpsUrl(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * The first check takes precedence over any
     * selected format. With neither, the result is "Automatico".
     */
    public static String describeSelectedTrack(ExoPlayer player, int trackType) {
        // Text is chosen from the first selected track of the given type, using its language and
        // label.
        if (player.getTrackSelectionParameters().disabledTrackTypes.contains(trackType)) {
            return "Desativadas";
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (group.isTrackSelected(index)) {
                    Format format = group.getTrackFormat(index);
                    return LanguageNames.describeLanguage(format.language, format.label);
                }
            }
        }
        return "Automatico";
    }

    /**
     * Audio and text open a settings panel whose language button opens the track list. Text also
     * gets size and style buttons when caption preferences are tagged on the PlayerView. Other
     * track types go straight to the plain track list with no updater.
     */
    public static void showTrackDialog(Context context, ExoPlayer player, int trackType) {
        if (trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT) {
            Activity activity = (Activity) context;
            PlayerView playerView = findPlayerView(
                activity.findViewById(android.R.id.content));
            if (playerView == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            ShellAdapter host = new ShellAdapter(18, activity);
            LinearLayout panel = host.createLayout();
            panel.setPadding(
                host.dpToPx(48), host.dpToPx(28),
                host.dpToPx(48), host.dpToPx(28));
            panel.setBackgroundColor(0xFA00050D);
            host.addRow(panel, host.createLabel(23,
                trackType == C.TRACK_TYPE_TEXT ? "Legendas e legendas ocultas"
                    : "Opcoes de audio", true), 0);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setGravity(Gravity.BOTTOM);
            host.addRow(panel, row, 28);

            // One-element arrays let each action created here reach buttons that are assigned
            // later, such as the size and style buttons built after the language action.
            final TextView[] languageButton = new TextView[1];
            final TextView[] sizeButton = new TextView[1];
            final TextView[] styleButton = new TextView[1];
            languageButton[0] = addSettingRow(
                host,
                row,
                "Idiomas",
                describeSelectedTrack(player, trackType),
                new PlayerSetupAction(
                    trackType,
                    activity,
                    player,
                    playerView,
                    languageButton,
                    sizeButton,
                    styleButton));

            if (trackType == C.TRACK_TYPE_TEXT) {
                Object preferenceObject = playerView.getTag(R.id.berry_caption_preferences);
                if (preferenceObject instanceof SharedPreferences) {
                    SharedPreferences preferences = (SharedPreferences) preferenceObject;
                    List<String> sizes = List.of("XP", "P", "M", "G", "XG");
                    List<String> styles = List.of(
                        "Original", "Estilo 1", "Estilo 2", "Estilo 3", "Estilo 4");
                    String selectedSize = sizes.get(Math.max(0,
                        Math.min(4, preferences.getInt("size", 2))));
                    sizeButton[0] = addSettingRow(
                        host,
                        row,
                        "Tamanhos",
                        selectedSize,
                        new SettingsMenuTask(
                            0,
                            activity,
                            preferences,
                            player,
                            playerView,
                            sizes,
                            sizeButton));
                    styleButton[0] = addSettingRow(
                        host,
                        row,
                        "Estilos",
                        styles.get(Math.max(0,
                            Math.min(4, preferences.getInt("style", 0)))),
                        new SettingsMenuTask(
                            1,
                            activity,
                            preferences,
                            player,
                            playerView,
                            styles,
                            styleButton));
                    // Size and style buttons stay visible but are disabled and dimmed to 45% when
                    // the selected text track keeps its own styling. A note row is added in that
                    // case.
                    boolean styleable = canStyleSubtitles(player);
                    sizeButton[0].setEnabled(styleable);
                    styleButton[0].setEnabled(styleable);
                    sizeButton[0].setAlpha(styleable ? 1f : 0.45f);
                    styleButton[0].setAlpha(styleable ? 1f : 0.45f);
                    if (!styleable) {
                        host.addRow(panel, host.createLabel(
                            14, "Estilo original da faixa ASS / bitmap", false), 14);
                    }
                }
            }
            // A timeout of 0 keeps the player controls from auto-hiding while the panel is open.
            // The handler set on dismiss receives the PlayerView.
            playerView.setControllerShowTimeoutMs(0);
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(panel);
            dialog.show();
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
                window.setDimAmount(0.15f);
                configureWindowInsets(window);
            }
            dialog.setOnDismissListener(
                new DismissHandler(activity, playerView, 0));
            languageButton[0].requestFocus();
        } else {
            showTrackSelectionDialog((Activity) context, player, trackType, null);
        }
    }

    /**
     * Returns strings and numbers as text, for example 42 becomes "42". Booleans, nested objects,
     * absent keys and a null source all give "".
     */
    public static String getJsonString(String name, JSONObject source) {
        Object value = source == null ? null : source.opt(name);
        return value instanceof String || value instanceof Number ? String.valueOf(value) : "";
    }

    /**
     * Returns false when any selected text track has a MIME type naming one of the listed formats,
     * ignoring case. The match is on a substring. A null MIME type becomes "null" and does not
     * match. With no selected text track the result is true.
     */
    public static boolean canStyleSubtitles(ExoPlayer player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (group.isTrackSelected(index)) {
                    String mime = String.valueOf(group.getTrackFormat(index).sampleMimeType)
                        .toLowerCase(Locale.ROOT);
                    if (mime.contains("ssa") || mime.contains("ass")
                        || mime.contains("pgs") || mime.contains("vobsub")
                        || mime.contains("dvbsubs")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds parallel lists in which labels.get(i) is paired with actions.get(i). Entry 0 resets
     * the track type, and each following entry forces one supported track. Unsupported tracks are
     * left out, so list positions do not match group indexes.
     */
    public static void showTrackSelectionDialog(
        Activity activity,
        ExoPlayer player,
        int trackType,
        TrackSelectionUpdater selectionUpdater) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        boolean disabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(trackType);
        labels.add(trackType == C.TRACK_TYPE_TEXT ? "Desligadas" : "Automático");
        actions.add(new TrackResetAction(player, trackType, 2));
        // Entry 0 is checked only when the type is disabled. Otherwise -1 is used until a selected
        // track is found.
        int selected = disabled ? 0 : -1;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index, true)) {
                    continue;
                }
                Format format = group.getTrackFormat(index);
                String label;
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    // Video is labelled by height, so 1080 gives "1080p". An unknown height falls
                    // back to a generic label.
                    label = format.height > 0 ? format.height + "p" : "Vídeo";
                } else {
                    label = LanguageNames.describeLanguage(format.language, format.label);
                }
                if (trackType == C.TRACK_TYPE_TEXT
                    && (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) {
                    label += " · Forçada";
                }
                if (trackType == C.TRACK_TYPE_TEXT
                    && (format.roleFlags & C.ROLE_FLAG_CAPTION) != 0) {
                    label += " · CC";
                }
                if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
                    // Common channel counts get names, so 6 gives "5.1" and 8 gives "7.1". A count
                    // such as 3 gives "3 canais".
                    label += " · " + (format.channelCount == 1 ? "Mono"
                        : format.channelCount == 2 ? "Stereo"
                        : format.channelCount == 6 ? "5.1"
                        : format.channelCount == 8 ? "7.1"
                        : format.channelCount > 0 ? format.channelCount + " canais" : "");
                }
                if (!disabled && group.isTrackSelected(index)) {
                    // Taken before the add, labels.size() is the index the label is about to
                    // receive. When several tracks are selected, the last one wins.
                    selected = labels.size();
                }
                labels.add(label);
                actions.add(new TrackOverrideAction(
                    player, trackType, group, index));
            }
        }
        String title = trackType == C.TRACK_TYPE_AUDIO
            ? "Idiomas do audio"
            : trackType == C.TRACK_TYPE_TEXT
            ? "Idiomas das legendas" : "Qualidade";
        showOptionsDialog(activity, title, labels, selected,
            new SelectionCallback(actions, selectionUpdater, 2));
    }

    /**
     * Accepts an update only if every field passes. The url must be an https APK under the fixed
     * downloads path with default port and no query, fragment or user info. packageName must equal
     * expectedPackage, and versionCode must exceed 10003. minSdk must fall between 28 and
     * expectedSdk. bytes must be from 1000 to 524,288,000 (500 MiB), and sha256 must be 64 hex
     * digits. A missing url parses to an empty URI with no scheme and fails. URI parse errors
     * return false.
     */
    public static boolean isValidUpdateManifest(
        JSONObject manifest,
        String expectedPackage,
        int expectedSdk) {
        try {
            URI uri = URI.create(getJsonString("url", manifest));
            return "https".equals(uri.getScheme())
                && "streaming.example".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getRawPath().matches(
                "/downloads/player/player-[a-zA-Z0-9._-]+\\.apk")
                && uri.getRawQuery() == null && uri.getFragment() == null
                && uri.getUserInfo() == null
                && expectedPackage.equals(getJsonString("packageName", manifest))
                && manifest.optLong("versionCode") > 10003L
                && manifest.optInt("minSdk") >= 28
                && manifest.optInt("minSdk") <= expectedSdk
                && manifest.optLong("bytes") >= 1000L
                && manifest.optLong("bytes") <= 500L * 1024L * 1024L
                && getJsonString("sha256", manifest).matches("[a-fA-F0-9]{64}");
        } catch (RuntimeException error) {
            return false;
        }
    }

}
