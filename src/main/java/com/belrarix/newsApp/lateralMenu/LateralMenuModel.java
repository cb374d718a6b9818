/*
 * Keeps the side menu as one flat list of objects held by a single instance: each added list
 * contributes its header object followed by its items, mLists records the header indices, and
 * Views can be appended as custom rows. addList records the one selected item, setSelected moves
 * the selection and replaceList swaps a list in place while shifting later header indices.
 */
package com.belrarix.newsApp.lateralMenu;

import android.view.View;

import java.util.ArrayList;

public class LateralMenuModel{
	/**
	 * Created lazily by getInstance; reset sets it to null so the next getInstance starts an empty
	 * model.
	 */
	private static LateralMenuModel _instance = null;

	/**
	 * -1 means no item is selected.
	 */
	private int mSelected = -1;
	private ArrayList<Integer> mLists = new ArrayList<Integer>();
	/**
	 * Example: adding list A with 2 items, then B with 1, gives [A, a0, a1, B, b0] and mLists [0,
	 * 3].
	 */
	private ArrayList<Object> mObjects = new ArrayList<Object>();

	protected LateralMenuModel() { }

	protected static LateralMenuModel getInstance() {
		if(_instance == null) {
			_instance = new LateralMenuModel();
		}

		return _instance;
	}

	/**
	 * Drops the model, so the next LateralMenuActivity fills a new one (after the channels changed).
	 */
	public static void reset() {
		_instance = null;
	}

	public int size() {
		return mObjects.size();
	}

	public Object get(int i) {
		return mObjects.get(i);
	}

	public LateralMenuItemList getList(int i) {
		return (LateralMenuItemList)mObjects.get(i);
	}

	public boolean isHeader(int position) {
		// Linear search; the int is boxed, so contains matches header indices by value.
		return (mLists).contains(position);
	}

	// Casi por temas de codigo mas legible
	public boolean isRow(int position) {
		return !isHeader(position);
	}

	public int getSelected() {
		return mSelected;
	}

	/**
	 * Returns the previous index; selected must be -1 or an item index, since any other object
	 * makes the cast throw ClassCastException.
	 */
	public int setSelected(int selected) {
		int oldSelected = mSelected;
		mSelected = selected;

		if(oldSelected > 0 && get(oldSelected) instanceof LateralMenuItem) {
			((LateralMenuItem)get(oldSelected)).setSelected(false);
		}

		if(selected >= 0) {
			((LateralMenuItem)get(selected)).setSelected(true);
		}

		return oldSelected;
	}

	public void addView(View view) {
		// Writes into the shared instance from getInstance, not necessarily into this object.
		LateralMenuModel model = LateralMenuModel.getInstance();
		model.mObjects.add(view);
	}

	public void addList(LateralMenuItemList list) {
		LateralMenuModel model = LateralMenuModel.getInstance();

		int index = model.mObjects.size();
		model.mLists.add(index);
		model.mObjects.add(index++,list);
		for(int i=0, len=list.size(); i<len; i++) {
			LateralMenuItem item = list.get(i);
			model.mObjects.add(index++,item);
			if(item.isSelected()) {
				// A second selected item across all added lists throws, so only one selection
				// enters the model.
				if(model.mSelected != -1) {
					throw new IllegalArgumentException("Solo puede haber un LateralMenuItem seleccionado.");
				}
				model.mSelected = index-1;
			}
		}
	}

	protected void replaceList(LateralMenuItemList list) {
		int found = -1;
		int diff = -1;
		int nviews = 0;
		int i = 0;

		// Example: with mLists [0, 3], replacing A of 2 items by one of 4 gives diff -2, so the
		// later header index 3 becomes 5.
		for(Integer pos: mLists) {
			if(found != -1) {
				mLists.set(i++,pos-diff);
				continue;
			}

			LateralMenuItemList old = getList(pos);
			if(old.getName().equalsIgnoreCase(list.getName())) {
				nviews = old.size()+1;
				found = pos;
				diff = old.size() - list.size();
			}
			i++;
		}

		if(found == -1) {
			throw new RuntimeException("No existe la lista.");
		}

		// Borrar, borrar, borrar
		while (nviews-->0) {
			mObjects.remove(found);
		}

		i = 0;
		int index = found;
		mObjects.add(index++,list);
		for(int len=list.size(); i<len; i++) {
			mObjects.add(index++,list.get(i));
		}
	}

	public ArrayList<Object> getmObjects(){
		return this.mObjects;
	}
}
