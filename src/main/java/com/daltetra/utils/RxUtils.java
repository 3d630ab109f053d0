/*
 * RxJava helpers.
 */
package com.daltetra.utils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class RxUtils {
	private RxUtils() {
	}

	/** Runs the work on the I/O scheduler and delivers the result on the main thread. */
	public static <T> Single<T> doInBackground(Single<T> work) {
		return work.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}
}
