/*
 * Callbacks for side-menu events: item selection, header editing, item refresh and forwarded
 * activity results, each with the affected list position where one applies.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.Intent;

/**
 * Interfaz para comunicar eventos del menu lateral
 */
public interface LateralMenuListener {
	public void onLateralMenuItemSelect(int position, LateralMenuItem itemSelected);
	public void onLateralMenuHeaderEdit(int position, LateralMenuItemList header);
	public void onLateralMenuItemRefresh(int position, LateralMenuItem modifiedItem);
	public void onLateralMenuFragmentResult(int requestCode, int resultCode, Intent data);
}
