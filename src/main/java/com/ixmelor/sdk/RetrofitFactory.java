/*
 * Builds Retrofit instances on a freshly made, instrumented OkHttp 3 client; each call creates a
 * new client with its own connection pool.
 */
package com.ixmelor.sdk;

import retrofit2.Retrofit;

public final class RetrofitFactory {

    private RetrofitFactory() {
    }

    /**
     * Builds the given Retrofit builder on an instrumented OkHttp 3 client from
     * {@link OkHttp3ClientFactory#create()}. Any client set on the builder before is replaced.
     *
     * @param builder Retrofit builder, with at least its base URL set
     * @return Retrofit instance
     */
    public static Retrofit create(Retrofit.Builder builder) {
        return builder.client(OkHttp3ClientFactory.create()).build();
    }
}
