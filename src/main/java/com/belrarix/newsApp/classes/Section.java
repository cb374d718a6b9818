/*
 * Lateral menu list entry that passes its name and mark to LateralMenuItemList and adds only an
 * int id.
 */
package com.belrarix.newsApp.classes;

import com.belrarix.newsApp.lateralMenu.LateralMenuItemList;

public class Section extends LateralMenuItemList {
	private int mId;

	public Section(String name, boolean mark) {
		super(name, mark);
		
	}

	public Section(boolean mark) {
		super(mark);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}


}
