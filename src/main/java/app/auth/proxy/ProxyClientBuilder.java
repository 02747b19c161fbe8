/*
 * Builds an AuthConfigClient. Its method a casts the untyped options argument to
 * AuthConfig.ClientOptions and passes it, with the context, looper, config and both callback
 * objects, to the client's constructor.
 */
package app.auth.proxy;

import android.content.Context;
import android.os.Looper;

import client.AuthConfigClient;
import common.ClientConfig;

final class ProxyClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientConfig config, Object obj, com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 failedListener) {
        // Any other options type throws ClassCastException here.
        AuthConfig.ClientOptions options = (AuthConfig.ClientOptions) obj;
        return new AuthConfigClient(context, looper, config, options, callbacks, failedListener);
    }
}
