package tasks;

import app.tv.web.ReplyProxy;

import com.garratec.android.ApiException;
import com.garratec.android.PlayerUtils;
import com.garratec.android.TvShellActivity;

import org.json.JSONObject;

/**
 * Bridge worker. Kind 2 runs one page request through TvShellActivity.handleBridgeMessage on the
 * shell's executor and posts the reply on the UI thread: {"id","ok":true,"data"} or
 * {"id","ok":false,"error":{"status","message"}}.
 */
public final class ShellTask implements Runnable {
    public final Object shell;
    public final String id;
    public final JSONObject request;
    public final ReplyProxy reply;
    public final int kind;

    public ShellTask(Object shell, String id, JSONObject request, ReplyProxy reply, int kind) {
        this.shell = shell;
        this.id = id;
        this.request = request;
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                TvShellActivity activity = (TvShellActivity) shell;
                JSONObject message;
                try {
                    message = PlayerUtils.buildJsonObject("id", id, "ok", true, "data", activity.handleBridgeMessage(request));
                } catch (Exception e) {
                    // An ApiException carries the server's status and message; a rejected op, route or
                    // path is a 400; anything else has no status and a generic message.
                    int status = e instanceof ApiException ? ((ApiException) e).statusCode
                            : e instanceof IllegalArgumentException ? 400 : 0;
                    String text = e instanceof ApiException ? e.getMessage()
                            : "Nao foi possivel concluir. Tente novamente.";
                    message = PlayerUtils.buildJsonObject("id", id, "ok", false,
                            "error", PlayerUtils.buildJsonObject("status", status, "message", text));
                }
                String text = message.toString();
                // The reply proxy is used on the UI thread only, and not after the shell is gone.
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) {
                        reply.post(text);
                    }
                });
                return;
            }
            default:
                return;
        }
    }
}
