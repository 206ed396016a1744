/*
 * Hands capture statuses ({"status": true|false}) to the attached listeners.
 */
package w1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StatusNotifier {
    /** Changed under a lock on this notifier. */
    public final List<StatusListener> listeners = new ArrayList<>();

    public synchronized boolean isConnected() {
        return !listeners.isEmpty();
    }

    public boolean hasListener() {
        return isConnected();
    }

    public void send(JSONObject status) {
        List<StatusListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (StatusListener listener : current) {
            listener.send(status);
        }
    }
}
