/*
 * Ends the running cast session when the projection that it streams stops.
 */
package w1;

import android.media.projection.MediaProjection;

public class ProjectionCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
        CastingReceiver.castState.reset();
    }
}
