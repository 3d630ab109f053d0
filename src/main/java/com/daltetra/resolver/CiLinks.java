/*
 * Parses pipeline and job link paths into a Target. parse reads the segment after basePathCount as
 * the container, the next as the id and an optional third as the tail. number turns the id into a
 * positive long or -1. For pipelines, tabOf maps the tail to a tab, and its -1 for an unknown tail
 * makes parse return null. isLegacyAction and logLine are separate checks that use the same digit
 * rules.
 */
package com.daltetra.resolver;

import java.util.List;

/**
 * Grammar of the pipeline / job link namespace:
 *
 * <pre>
 * .../pipelines/:id[/{dag,builds,failures,test_report}]
 * .../{jobs,builds}/:id[/raw]
 * </pre>
 *
 * Pure grammar: ids are digit-shaped strings verified as numbers, so untrusted
 * input never surfaces as a negative id.
 */
public final class CiLinks {
	/**
	 * Values stored in Target.kind.
	 */
	public static final int KIND_PIPELINE = 1;
	public static final int KIND_JOB = 2;

	public static final int TAB_PIPELINE = 0;
	public static final int TAB_JOBS = 1;
	public static final int TAB_FAILED = 2;
	public static final int TAB_TESTS = 3;

	private CiLinks() {
	}

	public static final class Target {
		public final int kind;
		/* Pipeline or job id. */
		public final long id;
		/* One of the TAB_ constants; 0 for jobs. */
		public final int tab;

		Target(int kind, long id, int tab) {
			this.kind = kind;
			this.id = id;
			this.tab = tab;
		}
	}

	/**
	 * @param segments path segments
	 * @param basePathCount index of the segment just before the pipelines/jobs segment
	 * @return the target, or null when the path isn't a pipeline/job page at all
	 */
	public static Target parse(List<String> segments, int basePathCount) {
		// Needs the base, container and id segments, so with basePathCount 1 the list must hold at
		// least 4 segments; the segment at basePathCount itself is never read.
		if (basePathCount < 0 || segments.size() < basePathCount + 3) {
			return null;
		}
		String container = segments.get(basePathCount + 1);
		long id = number(segments.get(basePathCount + 2));
		String tail = segments.size() > basePathCount + 3 ? segments.get(basePathCount + 3) : null;
		// number gives -1 for non-digits and 0 for "0", so both are rejected here.
		if (id <= 0) {
			return null;
		}
		switch (container) {
			case "pipelines": {
				int tab = tabOf(tail);
				return tab < 0 ? null : new Target(KIND_PIPELINE, id, tab);
			}
			case "jobs":
			case "builds": {
				// Only the bare job page and its raw log are accepted.
				if (tail != null && !tail.isEmpty() && !"raw".equals(tail)) {
					return null;
				}
				return new Target(KIND_JOB, id, 0);
			}
			default:
				return null;
		}
	}

	static int tabOf(String tail) {
		// "dag" opens the same default pipeline tab as the bare page, and any other unlisted tail
		// returns -1.
		if (tail == null || tail.isEmpty() || "dag".equals(tail)) {
			return TAB_PIPELINE;
		}
		switch (tail) {
			case "builds":
				return TAB_JOBS;
			case "failures":
				return TAB_FAILED;
			case "test_report":
				return TAB_TESTS;
			default:
				return -1;
		}
	}

	/**
	 * Whether the container is pipelines, jobs or builds and the id is a
	 * positive number.
	 */
	public static boolean isLegacyAction(String container, String id) {
		return ("pipelines".equals(container) || "jobs".equals(container) || "builds".equals(container))
				&& number(id) > 0;
	}

	/** Line number from an "L13"-style anchor of 1..9 digits, or 0 when the
	 *  token isn't one. */
	public static int logLine(String token) {
		// For "L42" this returns 42; capping at nine digits keeps parseInt within int range, and
		// "L0" also yields 0.
		return token != null && token.matches("L\\d{1,9}") ? Integer.parseInt(token.substring(1)) : 0;
	}

	private static long number(String token) {
		// Bound the length so Long.parseLong cannot throw NumberFormatException on
		// a 19+ digit id.
		return token != null && token.matches("\\d{1,18}") ? Long.parseLong(token) : -1;
	}
}
