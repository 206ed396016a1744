/*
 * Binder that both services return from onBind.
 */
package w1;

import android.os.Binder;

public class LocalBinder extends Binder {
}
