/*
 * Stand-in for the QuickAction library's ActionItem (no registry serves that library): one entry of a
 * QuickAction popup, with its id, title and optional icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Id, title and icon are fixed here; the library's ActionItem also has setters and a sticky flag.
 */
public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}
}
