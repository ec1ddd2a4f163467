/*
 * Drives the custom Media3 player controls. It fills in the title, binds each button and
 * configures how the controller shows and hides. It also builds a paged strip of season episodes
 * and switches between the normal transport view and an episode panel. `collapseControls` opens
 * the panel and `expandControls` closes it, with `episodePanelOpen` tracking which state is
 * active. The strip comes from `buildEpisodeList`, which reads `series` and must run first so that
 * `currentEpisodeCard` is set. Work is posted to a main-looper handler that `close` clears.
 */
package com.garratec.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.garratec.tv.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tv.web.ShellAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.Objects;

public final class PlayerControlsController implements AutoCloseable {
    public final Activity activity;
    public final PlayerView view;
    public final ExoPlayer player;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FrameLayout currentEpisodeCard;
    public JSONObject series;
    public String animeId = "";
    public String profileId = "";
    public boolean episodePanelOpen;
    public boolean closed;

    /**
     * Requires the view's context to be an Activity and an ExoPlayer to be attached already,
     * because both are cast here. A title "Show / Ep. 3 / Part" splits at its first separator into
     * "Show" and "Ep. 3 / Part", and a title without the separator leaves the episode line empty.
     */
    public PlayerControlsController(
            PlayerView view,
            String title,
            boolean hasNext,
            MenuActionHandler nextListener
    ) {
        activity = (Activity) view.getContext();
        this.view = view;
        player = (ExoPlayer) view.getPlayer();
        // The title carries the series and the episode separated by " / ".
        String[] split = title.split(" / ", 2);
        ((TextView) view.findViewById(R.id.berry_player_title)).setText(split[0]);
        ((TextView) view.findViewById(R.id.berry_player_episode)).setText(split.length > 1 ? split[1] : "");
        // Close and next go through `nextListener` as commands 0 and 1, while audio, subtitles,
        // settings, restart and episodes dispatch MenuAction indices 0 to 4 back into this
        // controller.
        bindButton(R.id.berry_player_close, new MenuCommandRunnable(nextListener, 0));
        bindButton(R.id.berry_player_audio, new MenuAction(this, 0));
        bindButton(R.id.berry_player_subtitles, new MenuAction(this, 1));
        bindButton(R.id.berry_player_next, new MenuCommandRunnable(nextListener, 1));
        bindButton(R.id.berry_player_settings, new MenuAction(this, 2));
        bindButton(R.id.berry_player_restart, new MenuAction(this, 3));
        bindButton(R.id.berry_player_episodes, new MenuAction(this, 4));
        // GONE rather than INVISIBLE, so a missing next episode takes no space in the button row.
        view.findViewById(R.id.berry_player_next)
                .setVisibility(hasNext ? View.VISIBLE : View.GONE);
        View playPause = view.findViewById(R.id.exo_play_pause);
        // Play/pause gets the same focus and key handling as the other buttons but not
        // `bindButton`, which would replace the click listener the player view already gives it.
        playPause.setTooltipText(playPause.getContentDescription());
        playPause.setOnFocusChangeListener(new FocusLabelListener(this));
        playPause.setOnKeyListener(new KeyNavListener(this, 0));
        view.setControllerShowTimeoutMs(6500);
        // A tap does not hide the controls; they stay for the 6500 ms timeout set above.
        view.setControllerHideOnTouch(false);
        view.setControllerAutoShow(true);
        view.setShowRewindButton(false);
        view.setShowFastForwardButton(false);
        // Posting defers the start task until after construction; if `close` runs first, the task
        // is removed before it runs.
        handler.post(new ControlsStartTask(4, this));
    }

    @Override
    public void close() {
        closed = true;
        // Passing null removes every pending callback and message on this handler, including the
        // start task.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean expandControls() {
        // With the panel already closed this does nothing and returns false; it returns true only
        // when it restored the transport view.
        if (!episodePanelOpen) return false;
        episodePanelOpen = false;
        view.findViewById(R.id.berry_player_transport)
                .setVisibility(View.VISIBLE);
        // Pushes the panel 188 dp down, out of view; at a density of 2.0 that is 376 px.
        view.findViewById(R.id.berry_player_episode_panel)
                .setTranslationY(Math.round(activity.getResources().getDisplayMetrics().density * 188.0F));
        ((TextView) view.findViewById(R.id.berry_player_title)).setTextSize(32);
        view.findViewById(R.id.berry_player_episode).setVisibility(View.VISIBLE);
        view.findViewById(R.id.berry_player_detail).setVisibility(View.VISIBLE);
        view.setControllerShowTimeoutMs(6500);
        view.showController();
        // Focus moves to restart so the remote lands on the transport row.
        view.findViewById(R.id.berry_player_restart).requestFocus();
        return true;
    }

    public void bindButton(int id, Runnable action) {
        View button = view.findViewById(id);
        // Each button gets a tooltip from its content description, plus the shared focus and key
        // listeners used by play/pause.
        button.setOnClickListener(new ClickDispatcher(0, action));
        button.setTooltipText(button.getContentDescription());
        button.setOnFocusChangeListener(new FocusLabelListener(this));
        button.setOnKeyListener(new KeyNavListener(this, 0));
    }

    /**
     * Rebuilds the episode row for one page of up to 20 entries starting at index `first`.
     * "Anteriores" goes before the cards when `first` > 0, and "Mais episodios" goes after them
     * when more remain. With 45 episodes, `first` = 20 gives both buttons around episodes 20 to
     * 39, and `first` = 40 gives "Anteriores" and episodes 40 to 44 only.
     */
    public void buildEpisodeList(int first) {
        ShellAdapter ui = new ShellAdapter(18, activity);
        LinearLayout row = (LinearLayout) view.findViewById(R.id.berry_player_episode_row);
        row.removeAllViews();
        // Cleared together with the row so it never points at a removed view.
        currentEpisodeCard = null;
        JSONArray episodes = series == null ? null : series.optJSONArray("seasonEpisodes");
        // A missing series or episode array yields an empty list, so the page has no cards.
        if (episodes == null) episodes = new JSONArray();
        String current = PlayerUtils.getJsonString("id", series == null ? null : series.optJSONObject("episode"));
        // Episodes are shown in pages of 20.
        if (first > 0) {
            addNavButton(row, "Anteriores", new SeekRunnable(this, first, 1));
        }
        for (int index = first; index < Math.min(episodes.length(), first + 20); index += 1) {
            JSONObject episode = episodes.optJSONObject(index);
            // Entries that are not objects are skipped but still count toward the 20 slots of the
            // page.
            if (episode == null) continue;
            String id = PlayerUtils.getJsonString("id", episode);
            boolean available = episode.optBoolean("available");
            LinearLayout card = ui.createLayout();
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ui.dpToPx(224), LinearLayout.LayoutParams.MATCH_PARENT);
            cardLp.rightMargin = ui.dpToPx(22);
            row.addView(card, cardLp);
            FrameLayout thumbnail = new FrameLayout(activity);
            ui.styleFocusable(thumbnail);
            card.addView(thumbnail, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ui.dpToPx(126)));
            String url = PlayerUtils.getJsonString("thumbnailUrl", episode);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0xFF20252B);
            image.setLayoutParams(new LinearLayout.LayoutParams(ui.dpToPx(224),
                    ui.dpToPx(126)));
            if (url.startsWith("/")) url = "https://streaming.example" + url;
            // Without an https URL the card keeps only the 0xFF20252B placeholder background.
            if (PlayerUtils.isHttpsUrl(url)) {
                // Loads the thumbnail into the image view through Glide.
                Context appContext = activity.getApplicationContext();
                // The request is made with the application context, so Glide ties it to the
                // application's lifecycle instead of this activity's.
                Objects.requireNonNull(appContext,
                        "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                RequestManager requestManager = Glide.with(appContext);
                RequestBuilder request = requestManager.asDrawable().load(url);
                RequestBuilder optioned = request.dontAnimate();
                RequestBuilder builder = optioned.transform(new CenterCrop());
                RequestBuilder scaleOptions;
                // Unless the flag tested here is already set, options follow the ImageView's scale
                // type. CenterCrop is set above, so this branch is not taken.
                if (!builder.isTransformationSet() && image.getScaleType() != null) {
                    switch (image.getScaleType()) {
                        case CENTER_CROP:
                            scaleOptions = builder.clone().optionalCenterCrop();
                            break;
                        case CENTER_INSIDE:
                            scaleOptions = builder.clone().optionalCenterInside();
                            break;
                        case FIT_CENTER:
                        case FIT_START:
                        case FIT_END:
                            scaleOptions = builder.clone().optionalFitCenter();
                            break;
                        case FIT_XY:
                            scaleOptions = builder.clone().optionalCenterInside();
                            break;
                        default:
                            scaleOptions = builder;
                            break;
                    }
                } else {
                    scaleOptions = builder;
                }
                // `asDrawable` makes the transcode class Drawable, so the DrawableImageViewTarget
                // branch is taken.
                Class transcodeClass = builder.transcodeClass;
                ImageViewTarget target;
                if (Bitmap.class.equals(transcodeClass)) {
                    target = new BitmapImageViewTarget(image);
                } else {
                    if (!Drawable.class.isAssignableFrom(transcodeClass)) {
                        throw new IllegalArgumentException("Unhandled class: " + transcodeClass
                                + ", try .as*(Class).transcode(ResourceTranscoder)");
                    }
                    target = new DrawableImageViewTarget(image);
                }
                scaleOptions.into(target);
            }
            thumbnail.addView(image, new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The episode now playing gets a bottom-to-top dark gradient and a "Reproduzindo
            // agora" label over its thumbnail.
            if (id.equals(current)) {
                View overlay = new View(activity);
                overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{0xFF03070B, 0x0003070B}));
                thumbnail.addView(overlay, new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                TextView playingNow = ui.createLabel(14, "Reproduzindo agora", true);
                playingNow.setPadding(ui.dpToPx(10), 0, ui.dpToPx(8),
                        ui.dpToPx(10));
                thumbnail.addView(playingNow, new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
            }
            // Season 2, number 5 gives "T2 Ep.5". A missing season prints 0 through optInt, and a
            // missing number prints "null" because opt returns null.
            String label = "T" + episode.optInt("season") + " Ep." + episode.opt("number");
            // Unavailable episodes keep their card but get " - Em breve" added; the click listener
            // receives the flag.
            ui.addRow(card, ui.createLabel(16, label + (available ? "" : " - Em breve"), false), 7);
            if (id.equals(current)) {
                TextView title = ui.createLabel(16, PlayerUtils.getJsonString("title", episode), false);
                title.setTextColor(0xFFB6BBC2);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                ui.addRow(card, title, 4);
            }
            thumbnail.setContentDescription(label + ": " + PlayerUtils.getJsonString("title", episode));
            thumbnail.setOnKeyListener(new KeyNavListener(this, 1));
            thumbnail.setOnClickListener(new EpisodeClickListener(this, available, id, current));
            // The first card is the default focus target. A later card replaces it only if it is
            // the episode now playing, and nothing replaces it after that.
            if (currentEpisodeCard == null || id.equals(current)) currentEpisodeCard = thumbnail;
        }
        // The forward button appears only when at least one episode lies past this page.
        if (first + 20 < episodes.length()) {
            addNavButton(row, "Mais episodios", new SeekRunnable(this, first, 0));
        }
    }

    public void collapseControls() {
        // Needs `buildEpisodeList` to have produced at least one card; otherwise nothing changes
        // and the panel stays closed.
        if (series == null || currentEpisodeCard == null) return;
        episodePanelOpen = true;
        // A timeout of 0 keeps the controller visible until it is hidden explicitly, so it stays
        // up while the panel is open.
        view.setControllerShowTimeoutMs(0);
        view.showController();
        view.findViewById(R.id.berry_player_transport)
                .setVisibility(View.GONE);
        // Translation 0 returns the panel to its layout position, reversing the 188 dp offset from
        // `expandControls`.
        view.findViewById(R.id.berry_player_episode_panel).setTranslationY(0);
        ((TextView) view.findViewById(R.id.berry_player_title)).setTextSize(22);
        view.findViewById(R.id.berry_player_episode).setVisibility(View.GONE);
        view.findViewById(R.id.berry_player_detail).setVisibility(View.GONE);
        // Focus goes to the playing episode's card, or to the page's first card when it is not on
        // this page.
        currentEpisodeCard.requestFocus();
    }

    /**
     * Paging buttons are 126 dp tall, the same height as the episode thumbnails.
     */
    public void addNavButton(LinearLayout row, String label, Runnable action) {
        ShellAdapter ui = new ShellAdapter(18, activity);
        row.addView(ui.createButton(label, action), new LinearLayout.LayoutParams(
                ui.dpToPx(140), ui.dpToPx(126)));
    }
}
