/*
 * Stop receiver of both services: STOP_CASTING ends the screen cast session, STOP_CAST_PLUGIN
 * stops the native system cast.
 */
package w1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendanex.questcast.zendanex_cast_flutter_plugin.ZendanexCastFlutterPlugin;

public class CastingReceiver extends BroadcastReceiver {
    /** Holder of the running screen cast session. */
    public static final CastState castState = new CastState();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.zendanex.quest_cast_service.STOP_CASTING".equals(action)) {
            castState.reset();
        } else if ("com.zendanex.quest_cast_service.STOP_CAST_PLUGIN".equals(action)) {
            ZendanexCastFlutterPlugin.getInstance().stop();
        }
    }
}
