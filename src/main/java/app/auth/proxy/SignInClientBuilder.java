/*
 * Builds a SignInServiceClient. Its method a casts the untyped options to GoogleSignInOptions and
 * passes them, with the context, looper, config and both callback objects, to the client
 * constructor.
 */
package app.auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import common.ClientConfig;
import signin.SignInServiceClient;

final class SignInClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientConfig config, Object obj, com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 failedListener) {
        // A null options argument casts to null and reaches the constructor, while any other type
        // throws ClassCastException.
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) obj;
        return new SignInServiceClient(context, looper, config, googleSignInOptions, callbacks, failedListener);
    }
}
