/*
 * Milestone pages of the instance.
 */
package com.daltetra.utils;

import com.daltetra.Gl4Application;
import com.daltetra.gitlab.model.GitLabMilestone;

public final class Milestones {
	private Milestones() {
	}

	/** Where a milestone lives: a group or a project, by its full path. */
	public static final class Ref {
		public final boolean group;
		public final String path;

		public Ref(boolean group, String path) {
			this.group = group;
			this.path = path;
		}
	}

	/** The milestone's web page, e.g. "<instance URL>/group/app/-/milestones/3". */
	public static String webUrlOf(GitLabMilestone milestone, Ref ref) {
		return Gl4Application.get().getInstanceUrl() + (ref.group ? "/groups/" : "/") + ref.path
				+ "/-/milestones/" + milestone.iid;
	}
}
