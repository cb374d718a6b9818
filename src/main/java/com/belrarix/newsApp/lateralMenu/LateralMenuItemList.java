/*
 * Holds an ordered group of LateralMenuItem entries with a name, an editable flag fixed at
 * construction, and header styling strings. Items are appended with add and read back by position.
 * Both constructors create the backing list, so size, add and get never work on a null list.
 */
package com.belrarix.newsApp.lateralMenu;

import java.util.ArrayList;

public class LateralMenuItemList {
	/**
	 * Static, so every list shares them; nothing in this class reads them.
	 */
	public static String sideMenuGeneralDividerDrawable;
	public static String sideMenuGeneralBgDrawable;

	/**
	 * Package-private, so other classes in this package can read or write these directly without
	 * the accessors below.
	 */
	String headerLabelColor;
	String headerBackgroundColor;
	String headerBackgroundDrawable;
	String headerDividerDrawable;
	String headerDividerColor;
	
	private String mName;
	private boolean mEditable;
	private ArrayList<LateralMenuItem> mItems = null;
	
	public String getHeaderDividerDrawable() {
		return headerDividerDrawable;
	}
	public void setHeaderDividerDrawable(String headerDividerDrawable) {
		this.headerDividerDrawable = headerDividerDrawable;
	}
	public String getHeaderDividerColor() {
		return headerDividerColor;
	}
	public void setHeaderDividerColor(String headerDividerColor) {
		this.headerDividerColor = headerDividerColor;
	}
	public String getHeaderBackgroundDrawable() {
		return headerBackgroundDrawable;
	}
	public void setHeaderBackgroundDrawable(String headerBackgroundDrawable) {
		this.headerBackgroundDrawable = headerBackgroundDrawable;
	}
	public String getHeaderBackgroundColor() {
		return headerBackgroundColor;
	}
	public void setHeaderBackgroundColor(String headerBackgroundColor) {
		this.headerBackgroundColor = headerBackgroundColor;
	}
	public String getHeaderLabelColor() {
		return headerLabelColor;
	}
	public void setHeaderLabelColor(String headerLabelColor) {
		this.headerLabelColor = headerLabelColor;
	}
	

	public LateralMenuItemList(String name, boolean editable) {
		super();
		mName = name;
		mEditable=editable;
		mItems = new ArrayList<LateralMenuItem>();
	}
	
	/**
	 * This constructor leaves mName null until setName is called.
	 */
	public LateralMenuItemList(boolean editable) {
		super();
		mEditable=editable;
		mItems = new ArrayList<LateralMenuItem>();
	}
	

	public int size() {
		return mItems.size();
	}
	
	/**
	 * Appends without any check, so null or repeated items are kept as given.
	 */
	public void add(LateralMenuItem item) {
		mItems.add(item);
	}
	
	/**
	 * Positions follow insertion order. An index outside 0 to size()-1 makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public LateralMenuItem get(int position) {
		return mItems.get(position);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * No setter exists, so this flag keeps the value passed to the constructor.
	 */
	public boolean isEditable() {
		return mEditable;
	}
}
