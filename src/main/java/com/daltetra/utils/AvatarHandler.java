/*
 * Pictures of users, groups and projects. Images are not fetched here: each shows a plain
 * placeholder, a solid shape in a colour picked by its id, round for users and square for logos.
 */
package com.daltetra.utils;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.daltetra.gitlab.model.GitLabGroup;
import com.daltetra.gitlab.model.GitLabProject;
import com.daltetra.gitlab.model.GitLabUser;

public final class AvatarHandler {
	private static final int[] COLORS = { 0xffe24329, 0xff6b4fbb, 0xff1f75cb, 0xff108548, 0xffab6100, 0xff666666 };

	private AvatarHandler() {
	}

	public static void assignAvatar(ImageView view, GitLabUser user) {
		assignAvatar(view, user.name, user.id(), user.avatarUrl());
	}

	public static void assignAvatar(ImageView view, String name, long id, String avatarUrl) {
		assign(view, id, GradientDrawable.OVAL);
		view.setContentDescription(name);
	}

	public static void assignGroupLogo(ImageView view, GitLabGroup group) {
		assign(view, group.id, GradientDrawable.RECTANGLE);
		view.setContentDescription(group.name);
	}

	public static void assignProjectLogo(ImageView view, GitLabProject project) {
		assign(view, project.id, GradientDrawable.RECTANGLE);
		view.setContentDescription(project.name);
	}

	/** Draws a thin frame around logos, or none. */
	public static void setLogoFrame(ImageView view, boolean framed) {
		GradientDrawable frame = null;
		if (framed) {
			frame = new GradientDrawable();
			frame.setStroke(Math.round(view.getResources().getDisplayMetrics().density), 0x33000000);
		}
		view.setBackground(frame);
	}

	private static void assign(ImageView view, long id, int shape) {
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setShape(shape);
		placeholder.setColor(COLORS[(int) (Math.abs(id) % COLORS.length)]);
		view.setImageDrawable(placeholder);
	}
}
