/*
 * Passes each capture status on to the app as the service's CASTING broadcast: 1 for granted,
 * -1 for refused (0 is sent by the service while the user is asked).
 */
package w1;

import com.zendanex.quest_cast_service.MediaProjectionService;

import org.json.JSONObject;

public class StatusListener {
    public final MediaProjectionService service;

    public StatusListener(MediaProjectionService service) {
        this.service = service;
    }

    public void send(JSONObject status) {
        service.broadcastStatus(null, status.optBoolean("status") ? 1 : -1);
    }
}
