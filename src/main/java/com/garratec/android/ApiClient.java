/*
 * Wraps a JSON HTTP API and also builds bottom-sheet menu views, depending on which constructor
 * made the instance. On the network side, request checks the route and reads the stored session
 * for the access token and active profile id. It then calls execute, and on a 401 refreshes once
 * under LOCK and replays the call. postAuth, logout and requestWithProfile are built on request.
 * execute caps and parses the response, and throwIfError turns any non-2xx status into
 * ApiException. On the UI side, showSheet replaces any open sheet held in store and lays out views
 * made by createColumn, createText and roundedBackground, all sized through dp.
 */
package com.garratec.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.garratec.tv.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import session.SessionStore;

import sheet.SheetCallback;
import sheet.SheetDialog;

/**
 * An instance works either as a network client (host is OkHttpClient, store is SessionStore) or as a UI helper
 * (host is PlaybackActivity, store is the open sheet). Calling a method meant for the other form
 * throws ClassCastException.
 */
public final class ApiClient {
    /**
     * Static, so every instance shares it; the refresh, profile selection and logout-clear steps
     * synchronize on it so their read-compare-write of the session cannot interleave.
     */
    public static final Object LOCK = new Object();
    /**
     * Holds the SessionStore in the network form; in the UI form it holds the sheet now shown, or
     * null, and is reassigned by showSheet and dismissSheet.
     */
    public Object store;
    /**
     * Fixed at construction: the configured OkHttpClient or the PlaybackActivity.
     */
    public final Object host;

    /**
     * Uses 35 seconds, the highest value the two-argument constructor accepts, which gives a
     * 12-second connect timeout and a 25-second read timeout.
     */
    public ApiClient(Context context) {
        this(context, 35);
    }

    /**
     * Lets 2xx pass and otherwise throws with the status plus the code and message read from the
     * body's error object; an empty message is replaced by the fixed generic one, e.g. 404 with an
     * empty error message throws ApiException(404, code, generic text).
     */
    public static void throwIfError(ApiResponse response) throws ApiException {
        JSONObject body = response.body;
        int statusCode = response.statusCode;
        if (statusCode >= 200 && statusCode < 300) {
            return;
        }
        String message = PlayerUtils.getJsonString("message", body.optJSONObject("error"));
        String code = PlayerUtils.getJsonString("code", body.optJSONObject("error"));
        throw new ApiException(statusCode, code, message.isEmpty() ? "Nao foi possivel concluir. Tente novamente." : message);
    }

    /**
     * Adds device name and app version to the caller's own object, so the argument is changed,
     * then posts unauthenticated to "auth/" plus str, e.g. "logout" goes to "auth/logout" with no
     * bearer token or profile header.
     */
    public JSONObject postAuth(String str, JSONObject jSONObject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        jSONObject.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        jSONObject.put("appVersion", "1.0.3");
        return request("POST", "auth/".concat(str), jSONObject, false);
    }

    /**
     * store is cleared before dismiss so later calls find no sheet; with no sheet open the method
     * returns at once, so repeated calls do nothing.
     */
    public void dismissSheet() {
        SheetDialog dialog = (SheetDialog) this.store;
        if (dialog == null) {
            return;
        }
        this.store = null;
        dialog.dismiss();
    }

    public LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout((PlaybackActivity) this.host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Multiplies by the screen density and rounds to whole pixels, e.g. density 2.75 and 16 dp
     * give 44 px.
     */
    public int dp(float dp) {
        return Math.round(((PlaybackActivity) this.host).getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Sends one call against the fixed base URL plus path and returns the status and parsed body
     * for any status, errors included, leaving the status check to callers. token and profileId
     * must be non-null; an empty one leaves its header out.
     */
    public ApiResponse execute(String method, String path, JSONObject json, String token, String profileId) throws IOException {
        Request.Builder request = new Request.Builder();
        request.url("https://app.example/api/mobile/v1/" + path);
        request.header("Accept", "application/json");
        request.header("User-Agent", "BerryAndroid/1.0.3");
        request.header("Origin", "https://app.example");
        if (!token.isEmpty()) {
            request.header("Authorization", "Bearer ".concat(token));
        }
        if (!profileId.isEmpty()) {
            request.header("X-Berry-Profile-Id", profileId);
        }
        // GET carries no body; any other method sends JSON, with "{}" standing in for a null
        // object.
        if (!method.equals("GET")) {
            String bodyString = json == null ? "{}" : json.toString();
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            // Procura o parametro "charset" entre os pares nome/valor do tipo de midia
            String charsetName = mediaType.charset() == null ? null : mediaType.charset().name();
            Charset charset = null;
            if (charsetName != null) {
                try {
                    charset = Charset.forName(charsetName);
                } catch (IllegalArgumentException e) {
                    charset = null;
                }
            }
            if (charset == null) {
                // Sem charset valido: usa UTF-8 e acrescenta o parametro ao tipo de midia
                charset = StandardCharsets.UTF_8;
                try {
                    mediaType = MediaType.get(mediaType + "; charset=utf-8");
                } catch (IllegalArgumentException e) {
                    mediaType = null;
                }
            }
            // The full byte length is passed as the body range, so the whole encoded string is
            // sent.
            byte[] bodyBytes = bodyString.getBytes(charset);
            int length = bodyBytes.length;
            request.method(method, RequestBody.create(bodyBytes, mediaType, 0, length));
        }

        OkHttpClient client = (OkHttpClient) this.host;
        Request builtRequest = request.build();
        client.getClass();

        // try-with-resources closes the response on every exit, including each of the throws
        // below.
        try (Response response = client.newCall(builtRequest).execute()) {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Resposta vazia do servidor.");
            }
            // contentLength is -1 when the server sends no length, so this only rejects declared
            // sizes over the limit; the read loop enforces it for the rest.
            if (body.contentLength() > 4194304L) {
                throw new IOException("Resposta excedeu o limite.");
            }

            InputStream in = body.byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before writing, so the buffer never grows past 4194304 bytes, e.g.
                // 4194000 bytes held plus an 8192-byte read is rejected.
                if (out.size() + read > 4194304) {
                    throw new IOException("Resposta excedeu o limite.");
                }
                out.write(buffer, 0, read);
            }

            byte[] bytes = out.toByteArray();
            if (bytes.length > 4194304) {
                throw new IOException("Resposta excedeu o limite.");
            }
            JSONObject jSONContent;
            try {
                // Decodes as UTF-8 whatever the response declares; anything that is not a JSON
                // object, such as an HTML error page or a JSON array, becomes the same
                // IOException.
                jSONContent = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException("O servidor nao retornou uma resposta valida.");
            }
            // The raw status is kept so request can react to 401 before throwIfError runs.
            return new ApiResponse(response.code(), jSONContent);
        }
    }

    /**
     * Tells the server to end the session when a refresh token is stored, then clears local data.
     * If the server call throws, the method stops there and the local session stays.
     */
    public void logout() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SessionStore sessionStore = (SessionStore) this.store;
        JSONObject storage = sessionStore.readSession();
        String refreshToken = PlayerUtils.getJsonString("refreshToken", storage);
        // With no refresh token no server call is made and only the local clear runs.
        if (!refreshToken.isEmpty()) {
            postAuth("logout", PlayerUtils.buildJsonObject("refreshToken", refreshToken));
        }
        // Under the lock, so a token refresh in flight stores its session before this clears it.
        synchronized (LOCK) {
            // A different session id means another sign-in replaced the session meanwhile; that
            // newer session is kept.
            if (!PlayerUtils.getJsonString("sessionId", storage).equals(PlayerUtils.getJsonString("sessionId", sessionStore.readSession()))) {
                return;
            }
            sessionStore.clear();
        }
    }

    /**
     * Builds a clickable row with the label, an optional detail line and a trailing chevron; the
     * click runs onClick through ClickDispatcher, and the content description joins label and
     * detail, e.g. "Audio" and "English" give "Audio. English".
     */
    public LinearLayout createMenuRow(String label, String detail, Runnable onClick) {
        PlaybackActivity activity = (PlaybackActivity) this.host;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(16);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.setMinimumHeight(dp(56));

        LinearLayout texts = createColumn();
        texts.addView(createText(18, label, false));
        if (detail != null && !detail.isEmpty()) {
            TextView subtitle = createText(15, detail, false);
            subtitle.setTextColor(-6710370);
            subtitle.setPadding(0, dp(5), 0, 0);
            texts.addView(subtitle);
        }
        // Zero width with weight 1 lets the text column take all the width the chevron leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView chevron = new ImageView(activity);
        chevron.setImageResource(R.drawable.base_arrow_right);
        chevron.setImageTintList(ColorStateList.valueOf(-6710370));
        row.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));

        row.setOnClickListener(new ClickDispatcher(2, onClick));
        row.setFocusable(true);
        // The rounded drawable is the ripple's mask and there is no content layer, so the row
        // shows no background until pressed.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(578254711), null, roundedBackground(-1, 0)));
        row.setContentDescription(label + (detail == null ? "" : ". ".concat(detail)));
        return row;
    }

    /**
     * Any path other than "profiles/select" is a plain authenticated POST. For selection, the
     * server must echo the chosen id, e.g. body profileId "p2" needs activeProfile.id "p2"; then
     * the profile and any returned user are merged into the stored session.
     */
    public JSONObject requestWithProfile(String path, JSONObject body) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (!path.equals("profiles/select")) {
            return request("POST", path, body, true);
        }
        // The whole selection runs under LOCK; Java monitors are reentrant, so request can take
        // LOCK again for a refresh on this thread.
        synchronized (LOCK) {
            JSONObject storedBefore = ((SessionStore) this.store).readSession();
            JSONObject response = request("POST", path, body, true);
            JSONObject activeProfile = response.optJSONObject("activeProfile");
            if (activeProfile == null || !PlayerUtils.getJsonString("profileId", body).equals(PlayerUtils.getJsonString("id", activeProfile))) {
                throw new IOException("O servidor nao confirmou o perfil selecionado.");
            }
            JSONObject candidate = ((SessionStore) this.store).readSession();
            // The profile is only written if the session id is the one read before the call;
            // otherwise nothing is stored and the ApiException below is thrown.
            if (PlayerUtils.getJsonString("sessionId", storedBefore).equals(PlayerUtils.getJsonString("sessionId", candidate))) {
                candidate.put("activeProfile", activeProfile).put("activeProfileId", PlayerUtils.getJsonString("id", activeProfile));
                if (response.optJSONObject("user") != null) {
                    candidate.put("user", response.optJSONObject("user"));
                }
                ((SessionStore) this.store).writeSession(candidate);
                return response;
            }
            throw new ApiException("A conta ativa foi alterada.");
        }
    }

    /**
     * Rejects a path that starts with "/", whose part before "?" has ":" or "..", or that has "#"
     * anywhere, e.g. "catalog?page=2" passes and "../x" or "a:b" throws. An authenticated call
     * that gets 401 while a refresh token is stored is refreshed once and replayed. A success is
     * then dropped if the session or profile changed during the call.
     */
    public JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Limit 2 splits only at the first "?", and only the part before it is checked for ":" and
        // "..", so a query string may contain them.
        String[] segments = path.split("\\?", 2);
        if (path.startsWith("/")) {
            throw new IllegalArgumentException("Invalid API route");
        }

        String routePath = segments[0];
        if (!routePath.contains(":") && !routePath.contains("..") && !path.contains("#")) {
            JSONObject session = ((SessionStore) this.store).readSession();
            String sessionId = PlayerUtils.getJsonString("sessionId", session);
            // Unauthenticated calls send neither a token nor a profile header.
            String token = authenticated ? PlayerUtils.getJsonString("accessToken", session) : "";
            String profileId = authenticated ? PlayerUtils.getJsonString("activeProfileId", session) : "";
            ApiResponse response = execute(method, path, body, token, profileId);
            // Only an authenticated 401 with a stored refresh token is retried; any other 401 goes
            // straight to throwIfError.
            if (authenticated && response.statusCode == 401 && !PlayerUtils.getJsonString("refreshToken", ((SessionStore) this.store).readSession()).isEmpty()) {
                synchronized (LOCK) {
                    JSONObject current = ((SessionStore) this.store).readSession();
                    // If the account or profile changed since the first attempt, the call is
                    // aborted rather than replayed under another identity.
                    if (!sessionId.equals(PlayerUtils.getJsonString("sessionId", current))) {
                        throw new ApiException("A conta ativa foi alterada.");
                    }
                    if (!profileId.equals(PlayerUtils.getJsonString("activeProfileId", current))) {
                        throw new ApiException("O perfil ativo foi alterado.");
                    }
                    // A different stored token means another thread already refreshed, so no new
                    // refresh is made and the replay below uses that token.
                    if (token.equals(PlayerUtils.getJsonString("accessToken", current))) {
                        // Renova o acesso uma unica vez por requisicao expirada e preserva a requisicao original
                        ApiResponse refreshed = execute("POST", "auth/refresh", PlayerUtils.buildJsonObject("refreshToken", PlayerUtils.getJsonString("refreshToken", current)), "", "");
                        int status = refreshed.statusCode;
                        // A 401 or 403 from the refresh clears the session before throwIfError
                        // throws; other errors throw with the session left as it was.
                        if (status == 401 || status == 403) {
                            ((SessionStore) this.store).clear();
                        }
                        // On success the refresh body replaces the whole stored session.
                        throwIfError(refreshed);
                        ((SessionStore) this.store).writeSession(refreshed.body);
                    }
                }
                // The replay runs outside the lock with the now-stored token and the original
                // profile id; it happens once, so a second 401 reaches throwIfError.
                response = execute(method, path, body, PlayerUtils.getJsonString("accessToken", ((SessionStore) this.store).readSession()), profileId);
            }
            throwIfError(response);
            // The session is read again after success, and for authenticated calls a changed
            // session id or active profile id discards the result with a 409 ApiException.
            JSONObject current = ((SessionStore) this.store).readSession();
            boolean sameSession = PlayerUtils.getJsonString("sessionId", session).equals(PlayerUtils.getJsonString("sessionId", current));
            boolean sameProfile = profileId.equals(PlayerUtils.getJsonString("activeProfileId", current));
            if (authenticated && (!sameSession || !sameProfile)) {
                throw new ApiException("O perfil ativo foi alterado. Abra a pagina novamente.");
            }

            return response.body;
        }
        // Reached when the route fails the checks above.
        throw new IllegalArgumentException("Invalid API route");
    }

    /**
     * The radius is given in dp and converted, e.g. 24 gives round corners at any density and 0
     * gives square ones.
     */
    public GradientDrawable roundedBackground(int color, int dp) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp(dp));
        return gradientDrawable;
    }

    /**
     * Closes any open sheet first, so only one is shown at a time. It takes the bottom-sheet theme
     * from the activity, with a fixed style as fallback, then adds a handle, a header with title
     * and close button, and the scrolling content. It caps the height, shows the dialog and
     * returns it.
     */
    public SheetDialog showSheet(String title, LinearLayout content) {
        dismissSheet();

        PlaybackActivity activity = (PlaybackActivity) this.host;
        int typedValue;
        TypedValue typedValue2 = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, typedValue2, true)) {
            typedValue = typedValue2.resourceId;
        } else {
            typedValue = R.style.Theme_Design_Light_BottomSheetDialog;
        }

        SheetDialog dialog = new SheetDialog(activity, typedValue);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.sheetCallback = new SheetCallback(dialog);
        dialog.requestWindowFeature(1);

        int attr = R.attr.enableEdgeToEdge;
        int[] attrs = {attr};
        TypedArray obtainStyledAttributes = dialog.getContext().getTheme().obtainStyledAttributes(attrs);
        dialog.edgeToEdgeEnabled = obtainStyledAttributes.getBoolean(0, false);
        obtainStyledAttributes.recycle();

        TypedArray obtainStyledAttributes2 = dialog.getContext().getTheme().obtainStyledAttributes(new int[]{attr});
        dialog.edgeToEdgeEnabled = obtainStyledAttributes2.getBoolean(0, false);
        obtainStyledAttributes2.recycle();

        // Recorded before showing so dismissSheet can close this sheet; the dismiss listener is
        // given both this client and the dialog.
        this.store = dialog;
        dialog.setOnDismissListener(new DismissHandler(this, dialog, 1));

        LinearLayout root = createColumn();
        root.setPadding(0, dp(12), 0, dp(24));

        View handle = new View(activity);
        handle.setBackground(roundedBackground(-11513767, 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(32), dp(4));
        handleParams.gravity = 1;
        handleParams.bottomMargin = dp(14);
        root.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(16);
        header.setPadding(dp(24), 0, dp(12), dp(12));
        TextView titleView = createText(23, title, true);
        titleView.setTypeface(activity.getResources().getFont(R.font.berry_display));
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        
        TaskRunnable closeAction = new TaskRunnable(dialog, 2);
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(R.drawable.base_close);
        closeButton.setContentDescription("Fechar");
        closeButton.setImageTintList(ColorStateList.valueOf(-1));
        closeButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        ColorStateList tintList = ColorStateList.valueOf(1149798536);
        GradientDrawable gradientDrawable = roundedBackground(0, 24);
        closeButton.setBackground(new RippleDrawable(tintList, gradientDrawable, null));
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        closeButton.setOnClickListener(new ClickDispatcher(3, closeAction));
        header.addView(closeButton);
        root.addView(header);

        // Long content scrolls inside the sheet rather than growing past the height cap set below.
        NestedScrollView scrollView = new NestedScrollView(activity, null);
        scrollView.setFillViewport(false);
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);

        // behavior is created lazily by ensureContainerAndBehavior(), so it is checked before each use.
        if (dialog.behavior == null) {
            dialog.ensureContainerAndBehavior();
        }
        // Screen height minus 70 dp, e.g. 2400 px at density 3 gives 2400 - 210 = 2190 px.
        dialog.behavior.setMaxHeight(activity.getResources().getDisplayMetrics().heightPixels - dp(70));

        if (dialog.behavior == null) {
            dialog.ensureContainerAndBehavior();
        }
        BottomSheetBehavior bottomSheetBehavior = dialog.behavior;
        if (bottomSheetBehavior.shouldRemoveExpandedCorners) {
            bottomSheetBehavior.setShouldRemoveExpandedCorners(false);
        }
        dialog.setOnShowListener(new BottomSheetShowListener(dialog));
        dialog.show();
        return dialog;
    }

    /**
     * setTextSize(float) reads size in sp; bold picks the bold font and otherwise the text font,
     * and line spacing adds dp(3) pixels per line.
     */
    public TextView createText(int size, String text, boolean bold) {
        PlaybackActivity activity = (PlaybackActivity) this.host;
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(-1);
        int res = bold ? R.font.berry_bold : R.font.berry_text;
        label.setTypeface(activity.getResources().getFont(res));
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(3), 1);
        return label;
    }

    /**
     * Accepts 5 to 35 seconds inclusive. Connect is capped at 12 and read at 25, while the call
     * timeout takes the full value, e.g. 20 gives 12, 20 and 20, and 8 gives 8, 8 and 8. With
     * redirects off, a 3xx comes back as a response, which throwIfError rejects.
     */
    public ApiClient(Context context, int timeoutSeconds) {
        if (timeoutSeconds < 5 || timeoutSeconds > 35) {
            throw new IllegalArgumentException("Invalid API timeout");
        }
        // Built from the application context, so the store does not hold the passed activity or
        // service.
        this.store = new SessionStore(context.getApplicationContext());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long call = Math.min(12, timeoutSeconds);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(call, unit);
        builder.readTimeout(Math.min(25, timeoutSeconds), unit);
        builder.callTimeout(timeoutSeconds, unit);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        this.host = builder.build();
    }

    /**
     * UI form: store starts null, meaning no sheet is open.
     */
    public ApiClient(PlaybackActivity activity) {
        this.host = activity;
    }
}
