// Stand-in for Media3's PlayerMessage (library not served): its target, type, content and processed state.
package player;

public class PlayerMessage {
    public Target target;
    public int type;
    public Object content;
    public boolean processed;
    public boolean delivered;

    public PlayerMessage(Target target, int type, Object content) {
        this.target = target;
        this.type = type;
        this.content = content;
    }

    public synchronized void markProcessed(boolean delivered) {
        this.delivered = delivered;
        this.processed = true;
    }

    /** Receives the message. */
    public interface Target {
        void handleMessage(int messageType, Object message) throws MessageException;
    }
}
