/*
 * Pairs a menu title and drawable id with a fragment; isItem false marks the header and footer
 * placeholders, whose other fields are null or 0.
 */
package org.altarix.quiniela.menu;

import android.support.v4.app.Fragment;

public class MenuItem {
	private String title;
	private int icon;
	private Fragment fragment;
	private boolean isItem;
	
	public MenuItem(String title, int icon, Fragment fragment, boolean isItem) {
		this.title = title;
		this.icon = icon;
		this.fragment = fragment;
		this.isItem = isItem;
	}

	public boolean isItem() {
		return isItem;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public Fragment getFragment() {
		return fragment;
	}
	
}
