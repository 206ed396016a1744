/*
 * Receives the cast data that the native startRemoteCast reads.
 */
package com.zendanex.questcast.zendanex_cast_flutter_plugin;

public interface CastDataListener {
    void onData(byte[] data);
}
