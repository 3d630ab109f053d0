/*
 * Stand-in for the desugared-library class that Android's L8 step makes out of
 * com.android.tools:desugar_jdk_libs, which is served only under java.util and is not desugared
 * here. It hands on to java.util.Collections, which does the same work on a JVM.
 */
package j$.util;

import java.util.Collections;
import java.util.Set;

public final class DesugarCollections {
	private DesugarCollections() {}

	public static <T> Set<T> synchronizedSet(Set<T> set) {
		return Collections.synchronizedSet(set);
	}
}
