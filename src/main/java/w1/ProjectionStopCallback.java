/*
 * Stops MediaProjectionService when its projection stops.
 */
package w1;

import android.app.Service;
import android.media.projection.MediaProjection;

public class ProjectionStopCallback extends MediaProjection.Callback {
    /**
     * The service to stop; held from registration until its projection ends.
     */
    public final Service service;

    public ProjectionStopCallback(Service service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        // Runs when the projection ends, so the service does not outlive its capture.
        service.stopSelf();
    }
}
