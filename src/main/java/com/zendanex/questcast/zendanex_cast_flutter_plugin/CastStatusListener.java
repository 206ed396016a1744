/*
 * Receives the status codes of the native cast calls.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

public interface CastStatusListener {
    void onStatusUpdate(int status);
}
