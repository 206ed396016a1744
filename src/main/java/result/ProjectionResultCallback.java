/*
 * Answer to the screen capture request: a grant starts MediaProjectionService with it, a refusal
 * reports {"status": false} to the attached listeners. The activity finishes either way.
 */
package result;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.zendanex.quest_cast_service.MediaProjectionService;

import compat.NotificationChannels;

import java.util.Collections;

import org.json.JSONObject;

import w1.CastState;

public class ProjectionResultCallback implements ActivityResultCallback<ActivityResult> {
    public final Activity activity;

    public ProjectionResultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = new Intent(activity, MediaProjectionService.class);
            intent.putExtra("SCREEN_CAPTURE_INTENT", result.getData());
            NotificationChannels.startForegroundService(activity, intent);
        } else if (CastState.statusNotifier.hasListener()) {
            CastState.statusNotifier.send(new JSONObject(Collections.singletonMap("status", false)));
        }
        activity.finish();
    }
}
