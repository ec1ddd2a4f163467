// Stand-in for Media3's util.SystemHandlerWrapper.SystemMessage (library not served): a Message held until it is sent.
package common;

import android.os.Message;

public final class PooledMessage {
    public Message message;

    public PooledMessage(Message message) {
        this.message = message;
    }

    public void sendToTarget() {
        message.sendToTarget();
        recycle();
    }

    public void recycle() {
        message = null;
    }
}
