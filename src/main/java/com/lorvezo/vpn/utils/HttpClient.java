/*
 * Caches two shared OkHttp clients, one for HTTPS and one for plain HTTP, picked by each request's
 * scheme, and wraps creating and running calls on them. getInstance builds a client on first need
 * under the class lock and returns the cached one afterwards. Timeout overloads derive a separate
 * client from the cached one and leave it unchanged. The HTTPS client gets its socket factory and
 * trust manager from the platform default trust store, plus OkHttp's standard hostname verifier.
 */
package com.lorvezo.vpn.utils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpClient {

    /**
     * Null until getInstance first serves a request of that scheme, then reused for every later
     * one.
     */
    public static OkHttpClient httpClient;
    public static OkHttpClient httpsClient;

    public synchronized static OkHttpClient getInstance(Request request) {
        OkHttpClient.Builder builder;
        OkHttpClient http = null;
        if (request.isHttps()) {
            if (httpsClient != null)
                return httpsClient;
            // getSslFactory calls getTrustManager again, so the factory and this manager come from
            // separate factory instances over the same default store.
            X509TrustManager trustManager = (X509TrustManager) getTrustManager()[0];
            builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(getSslFactory(), trustManager);
            builder.hostnameVerifier(HttpClient.getHostnameVerifier());
            http = builder.build();
            httpsClient = http;
        } else {
            if (httpClient != null)
                return httpClient;
            builder = new OkHttpClient.Builder();
            http = builder.build();
            httpClient = http;
        }
        return http;

    }

    public static Call newCall(Request request) {
        return getInstance(request).newCall(request);
    }

    public static Call newCall(Request request, int connectTimeout, int readTimeout) {
        return newCall(request, connectTimeout, readTimeout, 0);
    }

    /**
     * A timeout of zero or less keeps the cached client's value; newBuilder shares the cached
     * client's connection pool and dispatcher, so deriving is cheap and the cached client is not
     * modified.
     */
    public static Call newCall(Request request, int connectTimeout, int readTimeout, int writeTimeout) {
        OkHttpClient okHttpClient = getInstance(request);
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        if (connectTimeout > 0)
            builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        if (readTimeout > 0)
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        if (writeTimeout > 0)
            builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        okHttpClient = builder.build();
        return okHttpClient.newCall(request);
    }

    public static Response execute(Request request) throws IOException {
        return newCall(request).execute();
    }

    public static Response execute(Request request, int connectTimeOut, int readTimeOut) throws IOException {
        return newCall(request, connectTimeOut, readTimeOut).execute();
    }

    /**
     * A null response is a no-op and any error from close is ignored.
     */
    public static void close(Response response) {
        if (response == null)
            return;
        try {
            response.close();
        } catch (Exception e) {

        }
    }

    public static SSLSocketFactory getSslFactory() {
        try {
            final TrustManager[] trustManagers = getTrustManager();
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static TrustManager[] getTrustManager() {
        try {
            // A null KeyStore makes the factory use the system default trusted certificates; any
            // setup failure is rethrown unchecked.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return OkHostnameVerifier.INSTANCE;
    }
}
