/*
 * Builds the client for the Auth proxy API. Its method b casts the untyped options argument to
 * ProxyOptions and hands it, along with the context, looper, config and both listeners, to a new
 * ProxyServiceClient.
 */
package app.auth.proxy;

import android.content.Context;
import android.os.Looper;

import common.ClientConfig;
import connection.ConnectionCallback;
import connection.ConnectionFailedListener;
import proxy.ProxyServiceClient;

final class ProxyApiClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper, ClientConfig config, Object obj, ConnectionCallback callback, ConnectionFailedListener failedListener) {
        // An options object of any other type throws ClassCastException here, and null passes
        // through unchanged.
        ProxyOptions proxyOptions = (ProxyOptions) obj;
        return new ProxyServiceClient(context, looper, config, proxyOptions, callback, failedListener);
    }
}
