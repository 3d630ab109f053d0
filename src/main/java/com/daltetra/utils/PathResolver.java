/*
 * Resolving paths of the instance to the objects they name.
 */
package com.daltetra.utils;

public final class PathResolver {
	private PathResolver() {
	}

	/** The object at a path does not exist, or the server doesn't show it. */
	public static class NotFoundException extends RuntimeException {
		public NotFoundException(String path) {
			super("Not found: " + path);
		}
	}
}
