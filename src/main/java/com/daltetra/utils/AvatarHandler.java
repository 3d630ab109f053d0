/*
 * Pictures of users, groups and projects. Each shows a plain placeholder at once, a solid shape in
 * a colour picked by its id, round for users and square for logos; the picture at its avatar URL
 * (a relative one is resolved against the instance URL) is then fetched in the background and
 * replaces the placeholder, unless the view has since been bound to another picture.
 */
package com.daltetra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.daltetra.Gl4Application;
import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.model.GitLabGroup;
import com.daltetra.gitlab.model.GitLabProject;
import com.daltetra.gitlab.model.GitLabUser;

import java.io.IOException;

import io.reactivex.Single;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public final class AvatarHandler {
	private static final int[] COLORS = { 0xffe24329, 0xff6b4fbb, 0xff1f75cb, 0xff108548, 0xffab6100, 0xff666666 };

	private AvatarHandler() {
	}

	public static void assignAvatar(ImageView view, GitLabUser user) {
		assignAvatar(view, user.name, user.id(), user.avatarUrl());
	}

	public static void assignAvatar(ImageView view, String name, long id, String avatarUrl) {
		assign(view, id, GradientDrawable.OVAL, avatarUrl);
		view.setContentDescription(name);
	}

	public static void assignGroupLogo(ImageView view, GitLabGroup group) {
		assign(view, group.id, GradientDrawable.RECTANGLE, group.avatarUrl);
		view.setContentDescription(group.name);
	}

	public static void assignProjectLogo(ImageView view, GitLabProject project) {
		assign(view, project.id, GradientDrawable.RECTANGLE, project.avatarUrl);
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

	private static void assign(ImageView view, long id, int shape, String avatarUrl) {
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setShape(shape);
		placeholder.setColor(COLORS[(int) (Math.abs(id) % COLORS.length)]);
		view.setImageDrawable(placeholder);
		HttpUrl url = avatarUrl != null ? HttpUrl.get(Gl4Application.get().getInstanceUrl()).resolve(avatarUrl) : null;
		if (url == null) return;
		RxUtils.doInBackground(Single.fromCallable(() -> fetch(url))).subscribe(bitmap -> {
			// A view bound to another picture meanwhile no longer shows this placeholder.
			if (view.getDrawable() == placeholder) view.setImageBitmap(bitmap);
		}, error -> DebugLogger.get().log("Gl4a", "No avatar at " + url + ": " + error));
	}

	private static Bitmap fetch(HttpUrl url) throws IOException {
		try (Response response = ServiceFactory.client().newCall(new Request.Builder().url(url).build()).execute()) {
			Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
			if (bitmap == null) throw new IOException("HTTP " + response.code());
			return bitmap;
		}
	}
}
