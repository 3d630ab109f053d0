/*
 * Makes the Retrofit services: Moshi for JSON and RxJava 2 for the calls, against the active
 * account's API base (or a given account's), with the account's token sent on each request.
 */
package com.daltetra;

import com.squareup.moshi.Moshi;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class ServiceFactory {
	private static final Moshi sMoshi = new Moshi.Builder().build();
	private static final OkHttpClient sClient = new OkHttpClient();

	private ServiceFactory() {
	}

	public static Moshi moshi() {
		return sMoshi;
	}

	/** The app's HTTP client, for requests outside the API such as pictures. */
	public static OkHttpClient client() {
		return sClient;
	}

	/**
	 * A service of the active account.
	 *
	 * @param bypassCache whether the requests must reach the server rather than a cache
	 */
	public static <T> T get(Class<T> service, boolean bypassCache) {
		Gl4Application app = Gl4Application.get();
		return create(service, app.getApiBaseUrl(), app.getAuthToken(), bypassCache);
	}

	/** A service of the account with this API base and token. */
	public static <T> T getForAccount(Class<T> service, String apiBaseUrl, String token) {
		return create(service, apiBaseUrl, token, false);
	}

	private static <T> T create(Class<T> service, String baseUrl, String token, boolean bypassCache) {
		OkHttpClient client = sClient.newBuilder().addInterceptor(chain -> {
			Request.Builder request = chain.request().newBuilder();
			if (token != null) request.header("Authorization", "Bearer " + token);
			if (bypassCache) request.cacheControl(CacheControl.FORCE_NETWORK);
			return chain.proceed(request.build());
		}).build();
		return new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(client)
				.addConverterFactory(MoshiConverterFactory.create(sMoshi))
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(service);
	}
}
