/*
 * Declares what a side-menu entry exposes for drawing: a label, resource names and colour strings
 * for its on and off states, indentation and selection flags, and Context-taking methods that
 * return int resource ids. LateralMenuItem implements it and caches those ids per item.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.Context;

public interface LateralMenuItemInterface {
	public abstract String getName();
	public abstract String getOnDrawableLeftName();
	public abstract String getOffDrawableLeftName();

	public String getBgDrawableOn();
	public String getBgDrawableOff();
	public String getDividerDrawableOn();
	public String getDividerDrawableOnTop();
	public String getDividerDrawableOff();
	public String getBgColorOn();
	public String getBgColorOff();
	public String getLabelColorOn();
	public String getLabelColorOff();
	public String getDividerColorOn();
	public String getDividerColorOnTop();
	public String getDividerColorOff();

	public boolean isNameIndented();
	public boolean isSelected();
	/**
	 * This is the only setter declared here. Code that holds only this type can change an item's
	 * selection but not its styling or selectability.
	 */
	public void setSelected(boolean selected);
	public boolean isSelectable();

	public int getOnDrawableLeftId(Context ctx);
	public int getOffDrawableLeftId(Context ctx);

	public int getOnDrawableRightId(Context ctx);
	public int getOffDrawableRightId(Context ctx);

	public int getBgDrawableOnId(Context ctx);
	public int getBgDrawableOffId(Context ctx);

	public int getDividerDrawableOnId(Context ctx);
	public int getDividerDrawableOffId(Context ctx);

	public int getDividerDrawableOnTopId(Context ctx);


}
