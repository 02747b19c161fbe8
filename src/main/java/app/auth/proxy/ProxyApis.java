/*
 * Wires the "Auth.PROXY_API" API object from a shared client key and a ProxyApiClientBuilder, so a
 * ProxyServiceClient can be built from ProxyOptions and then found again by that key. A
 * ProxyServiceImpl instance is exposed next to it.
 */
package app.auth.proxy;

import proxy.ProxyServiceClient;
import proxy.ProxyServiceImpl;
import service.ProxyService;

/**
 * Holds the Auth proxy API together with its client key and builder.
 */
public final class ProxyApis {

    public static final com.google.android.gms.common.api.a_2.g_2<ProxyServiceClient> clientKey = new com.google.android.gms.common.api.a_2.g_2<>();

    /**
     * Must stay above proxyApi because static initializers run in textual order, and a later
     * declaration would pass null into the API constructor.
     */
    private static final com.google.android.gms.common.api.a_2.a_3<ProxyServiceClient, ProxyOptions>  clientBuilder = new ProxyApiClientBuilder();

    public static final com.google.android.gms.common.api.a_2<ProxyOptions> proxyApi =
            new com.google.android.gms.common.api.a_2<>("Auth.PROXY_API", clientBuilder,clientKey);

    public static final ProxyService proxy = new ProxyServiceImpl();

}
