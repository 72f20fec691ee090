/*
 * Reports one hotspot join result: success, or a ConnectionError on failure.
 */
package com.renmetro.shared.WifiModule;

public interface HotspotConnectionCallback {
    void onSuccess();
    void onError(ConnectionError error);
}
