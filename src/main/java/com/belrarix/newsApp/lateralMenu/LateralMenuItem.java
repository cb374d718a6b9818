/*
 * Models one side-menu entry as a set of style names for its "on" and "off" states, plus flags for
 * selection, selectability and indentation. Subclasses supply the label and the left and right
 * icon names. The background and divider names and the colour strings are stored through setters.
 * Each Context-taking *Id method passes a name to ResourcesUtils.getResourceId on its first call
 * and keeps the result in a per-item field, so later calls skip the lookup and ignore the Context
 * they are given.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.Context;

import com.belrarix.newsApp.utils.ResourcesUtils;

public abstract class LateralMenuItem implements LateralMenuItemInterface {
	/**
	 * Static, so every item of every subclass shares them; nothing in this class reads them.
	 */
	public static String sideMenuGeneralDividerDrawableOn;
	public static String sideMenuGeneralDividerDrawableOnTop;
	public static String sideMenuGeneralDividerDrawableOff;
	public static String sideMenuGeneralBgDrawableOn;
	public static String sideMenuGeneralBgDrawableOff;

	/**
	 * Per-item resource names and colour strings. The *Id methods resolve the drawable names,
	 * while the colour strings are only handed back as given.
	 */
	private String bgDrawableOn;
	private String bgDrawableOff;
	private String dividerDrawableOn;
	private String dividerDrawableOnTop;
	private String dividerDrawableOff;
	private String bgColorOn;
	private String bgColorOff;
	private String labelColorOn;
	private String labelColorOff;
	private String dividerColorOn;
	private String dividerColorOnTop;
	private String dividerColorOff;
	/**
	 * Items start unselected and selectable. This class never checks one flag against the other,
	 * so an item marked unselectable can still be set selected.
	 */
	private boolean mSelected = false;
	private boolean mSelectable = true;
	
	// Resolved resource ids are cached; -1 means not looked up yet
	private int _drawableOnLeftId = -1;
	private int _drawableOffLeftId = -1;
	private int _drawableOnRightId = -1;
	private int _drawableOffRightId = -1;

	/**
	 * Same caching as the icon ids above, but the names come from this class's own fields rather
	 * than from subclass getters.
	 */
	private int _bgDrawableOnId = -1;
	private int _bgDrawableOffId = -1;
	private int _dividerDrawableOnId = -1;
	private int _dividerDrawableOffId = -1;
	private int _dividerDrawableOnTopId = -1;


	/**
	 * Subclasses provide these names. The *Id methods below pass the left and right icon names to
	 * ResourcesUtils.getResourceId.
	 */
	public abstract String getName();
	public abstract String getOnDrawableLeftName();
	public abstract String getOffDrawableLeftName();
	public abstract String getOnDrawableRightName();
	public abstract String getOffDrawableRightName();

	/**
	 * Public as well as settable through setNameIndented, so it can be changed either way.
	 */
	public boolean nameIndented = false;
	
	public boolean isNameIndented() {
		return nameIndented;
	}

	/**
	 * @return the dividerDrawableOnTop
	 */
	public String getDividerDrawableOnTop() {
		return dividerDrawableOnTop;
	}

	/**
	 * @return the dividerDrawableOn
	 */
	public String getDividerDrawableOn() {
		return dividerDrawableOn;
	}

	/**
	 * @return the dividerDrawableOff
	 */
	public String getDividerDrawableOff() {
		return dividerDrawableOff;
	}

	/**
	 * @return the dividerColorOnTop
	 */
	public String getDividerColorOnTop() {
		return dividerColorOnTop;
	}

	/**
	 * @return the dividerColorOn
	 */
	public String getDividerColorOn() {
		return dividerColorOn;
	}

	/**
	 * @return the dividerColorOff
	 */
	public String getDividerColorOff() {
		return dividerColorOff;
	}

	/**
	 * @return the bgDrawableOn
	 */
	public String getBgDrawableOn() {
		return bgDrawableOn;
	}

	/**
	 * @return the bgDrawableOff
	 */
	public String getBgDrawableOff() {
		return bgDrawableOff;
	}

	/**
	 * @return the bgColorOn
	 */
	public String getBgColorOn() {
		return bgColorOn;
	}

	/**
	 * @return the bgColorOff
	 */
	public String getBgColorOff() {
		return bgColorOff;
	}

	/**
	 * @return the labelColorOn
	 */
	public String getLabelColorOn() {
		return labelColorOn;
	}

	/**
	 * @return the labelColorOff
	 */
	public String getLabelColorOff() {
		return labelColorOff;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean mSelectable) {
		this.mSelectable = mSelectable;
	}
	
	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean mSelected) {
		this.mSelected = mSelected;
	}
	
	public void setOnDrawableLeftName(String name) {
		
	}
	
	public void setOffDrawableLeftName(String name) {
		
	}
	
	public void setOnDrawableRightName(String name) {
		
	}
	
	public void setOffDrawableRightName(String name) {
		
	}
	
	public void setNameIndented(boolean nameIndented) {
		this.nameIndented = nameIndented;
	}

	/**
	 * @param bgDrawableOn the bgDrawableOn to set
	 */
	public void setBgDrawableOn(String bgDrawableOn) {
		this.bgDrawableOn = bgDrawableOn;
	}

	/**
	 * @param bgDrawableOff the bgDrawableOff to set
	 */
	public void setBgDrawableOff(String bgDrawableOff) {
		this.bgDrawableOff = bgDrawableOff;
	}
	
	

	/**
	 * @param bgColorOn the bgColorOn to set
	 */
	public void setBgColorOn(String bgColorOn) {
		this.bgColorOn = bgColorOn;
	}

	/**
	 * @param bgColorOff the bgColorOff to set
	 */
	public void setBgColorOff(String bgColorOff) {
		this.bgColorOff = bgColorOff;
	}
	
	

	/**
	 * @param labelColorOff the labelColorOff to set
	 */
	public void setLabelColorOff(String labelColorOff) {
		this.labelColorOff = labelColorOff;
	}

	/**
	 * @param labelColorOn the labelColorOn to set
	 */
	public void setLabelColorOn(String labelColorOn) {
		this.labelColorOn = labelColorOn;
	}

	/**
	 * @param dividerDrawableOnTop the dividerDrawableOnTop to set
	 */
	public void setDividerDrawableOnTop(String dividerDrawableOnTop) {
		this.dividerDrawableOnTop = dividerDrawableOnTop;
	}
	
	/**
	 * @param dividerDrawableOn the dividerDrawableOn to set
	 */
	public void setDividerDrawableOn(String dividerDrawableOn) {
		this.dividerDrawableOn = dividerDrawableOn;
	}

	/**
	 * @param dividerDrawableOff the dividerDrawableOff to set
	 */
	public void setDividerDrawableOff(String dividerDrawableOff) {
		this.dividerDrawableOff = dividerDrawableOff;
	}

	/**
	 * @param dividerColorOnTop the dividerColorOnTop to set
	 */
	public void setDividerColorOnTop(String dividerColorOnTop) {
		this.dividerColorOnTop = dividerColorOnTop;
	}

	/**
	 * @param dividerColorOn the dividerColorOn to set
	 */
	public void setDividerColorOn(String dividerColorOn) {
		this.dividerColorOn = dividerColorOn;
	}

	/**
	 * @param dividerColorOff the dividerColorOff to set
	 */
	public void setDividerColorOff(String dividerColorOff) {
		this.dividerColorOff = dividerColorOff;
	}
	
	
	

	/**
	 * Lazy lookup. If the first call's lookup returns 42, that value is stored and every later
	 * call returns 42. If the lookup returns -1, the field stays at -1, so the next call looks the
	 * name up again.
	 */
	@Override
	public int getOnDrawableLeftId(Context ctx) {
		if (_drawableOnLeftId == -1) {
			_drawableOnLeftId = ResourcesUtils.getResourceId(ctx, getOnDrawableLeftName());
		}
		return _drawableOnLeftId;
	}

	/**
	 * Same lazy caching as getOnDrawableLeftId, keyed on the off-state left name.
	 */
	@Override
	public int getOffDrawableLeftId(Context ctx) {
		if (_drawableOffLeftId == -1) {
			_drawableOffLeftId = ResourcesUtils.getResourceId(ctx, getOffDrawableLeftName());
		}
		return _drawableOffLeftId;
	}
	
	/**
	 * Same lazy caching, for the on-state right icon name.
	 */
	@Override
	public int getOnDrawableRightId(Context ctx) {
		if (_drawableOnRightId == -1) {
			_drawableOnRightId = ResourcesUtils.getResourceId(ctx, getOnDrawableRightName());
		}
		return _drawableOnRightId;
	}

	/**
	 * Same lazy caching, for the off-state right icon name.
	 */
	@Override
	public int getOffDrawableRightId(Context ctx) {
		if (_drawableOffRightId == -1) {
			_drawableOffRightId = ResourcesUtils.getResourceId(ctx, getOffDrawableRightName());
		}
		return _drawableOffRightId;
	}

	/**
	 * The name is read through getBgDrawableOn(), so a subclass that overrides that getter changes
	 * which name gets resolved and cached.
	 */
	@Override
	public int getBgDrawableOnId(Context ctx) {
		if (_bgDrawableOnId == -1) {
			_bgDrawableOnId = ResourcesUtils.getResourceId(ctx, getBgDrawableOn());
		}
		return _bgDrawableOnId;
	}

	@Override
	public int getBgDrawableOffId(Context ctx) {
		if (_bgDrawableOffId == -1) {
			_bgDrawableOffId = ResourcesUtils.getResourceId(ctx, getBgDrawableOff());
		}
		return _bgDrawableOffId;
	}


	/**
	 * Resolves the on-state divider name once. The result stays cached for the life of this item.
	 */
	@Override
	public int getDividerDrawableOnId(Context ctx) {
		if (_dividerDrawableOnId == -1) {
			_dividerDrawableOnId = ResourcesUtils.getResourceId(ctx, getDividerDrawableOn());
		}
		return _dividerDrawableOnId;
	}

	/**
	 * Resolves the off-state divider name once, following the same -1 rule as the other cached
	 * ids.
	 */
	@Override
	public int getDividerDrawableOffId(Context ctx) {
		if (_dividerDrawableOffId == -1) {
			_dividerDrawableOffId = ResourcesUtils.getResourceId(ctx, getDividerDrawableOff());
		}
		return _dividerDrawableOffId;
	}

	/**
	 * The top divider has its own cached id, separate from the plain on-state divider.
	 */
	@Override
	public int getDividerDrawableOnTopId(Context ctx) {
		if (_dividerDrawableOnTopId == -1) {
			_dividerDrawableOnTopId = ResourcesUtils.getResourceId(ctx, getDividerDrawableOnTop());
		}
		return _dividerDrawableOnTopId;
	}


}
