/*
 * NetworkRequestWorker calls one of these on the thread running it: the first for a 2xx reply, the
 * second for any other status or an I/O failure.
 */
package com.zalteza.zapr.basesdk.net;

public interface NetworkRequestListener {

    void onNetworkRequestComplete(GenericHttpResponse networkResponse, GenericHttpRequest originalHttpRequest);

    void onNetworkErrorOccurred(NetworkError networkError, GenericHttpRequest originalHttpRequest);
}
