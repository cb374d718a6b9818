/*
 * Turns the shared LateralMenuModel into side-menu rows for a ListView: each model position
 * becomes a header row, a selectable item row or a custom View row, chosen by getItemViewEnumType
 * and used both for view recycling and for isEnabled. getView inflates and tags a holder when a
 * row has no recycled view, then rebinds text, padding, icons, colors and dividers of header and
 * item rows on each call. Most styles come from a fallback chain: the entry's own drawable name,
 * then its color string, then a static menu-wide drawable name, then a default resource.
 * Subclasses supply onHeaderEditButtonClicked, which a header's edit button calls with the
 * position that header row currently shows.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrarix.newsApp.R;
import com.belrarix.newsApp.utils.DrawableUtils;
import com.belrarix.newsApp.utils.ResourcesUtils;

public abstract class LateralMenuListAdapter extends BaseAdapter {

	/*
		Enumerado con el que controlamos cuando pedimos la clase de vista adecuada para la fila.
	 */
	private enum ROW_TYPES {
		/**
		 * The ordinals 0, 1 and 2 are the view type ids handed to the ListView, so
		 * getViewTypeCount returns 3 and this order must stay fixed while rows are recycled.
		 */
		HEADER,
		ITEM,
		CUSTOM
	}

	Context mContext;

	/**
	 * Flat list of headers, items and Views whose indices are the ListView positions used by every
	 * method below.
	 */
	private final LateralMenuModel mModelData;

	// Colores por defecto. En XML
	private int DRAWABLE_HEADER = R.color.lateral_menu_list_header_bg_color;
	/**
	 * Color resource ids used as the last fallback when neither the entry nor the menu-wide
	 * statics give a style; DRAWABLE_HEADER above goes to setBackgroundResource, these go through
	 * getColor.
	 */
	private int DRAWABLE_ITEM = R.color.lateral_menu_list_item_bg_selector;
	private int DRAWABLE_ITEM_SELECTED = R.color.lateral_menu_list_item_selected_bg_selector;
	private int DRAWABLE_DIVIDER = R.color.lateral_menu_list_item_divider_color_off;
	private int DRAWABLE_DIVIDER_SELECTED = R.color.lateral_menu_list_item_divider_color_on;
	private int DRAWABLE_DIVIDER_SELECTED_TOP = R.color.lateral_menu_list_item_divider_color_on_top;

	/**
	 * Last unselected item row that was bound; a selected row only checks that it is non-null
	 * before choosing the top divider, so no top divider is used until some unselected item has
	 * been bound.
	 */
	private RowViewHolder mPrevDivider;

	/**
	 * Child views of an item row, stored as the row's tag so rebinding skips findViewById.
	 */
	public static class RowViewHolder {
		public TextView title;
		public LinearLayout rowContainer;
		public ImageView rightImage;
		public View divider;
	}

	/**
	 * Child views of a header row; listPosition is rewritten on each bind so the edit button
	 * reports the header the row shows now.
	 */
	public static class HeaderViewHolder {
		public TextView title;
		public ImageButton iconButton;
		public int listPosition;
		public View divider;
	}

	public LateralMenuListAdapter(Context context, LateralMenuModel model) {
		mContext = context;
		mModelData = model;
	}

	@Override
	public int getCount() {
		return mModelData.size();
	}

	@Override
	public Object getItem(int position) {
		return mModelData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: a View stored in the model gives CUSTOM (2), a position recorded as a header
		// gives HEADER (0), anything else gives ITEM (1).
		return getItemViewEnumType(position).ordinal();
	}

	private ROW_TYPES getItemViewEnumType(int position) {
		// The View check runs first, so a View is CUSTOM even if its index were recorded as a
		// header.
		if(mModelData.get(position) instanceof View) {
			return ROW_TYPES.CUSTOM;
		}
		return mModelData.isHeader(position) ? ROW_TYPES.HEADER : ROW_TYPES.ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return ROW_TYPES.values().length;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return (mModelData.size() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because header and custom rows are not clickable; isEnabled decides per position
		// and enables only ITEM rows.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewEnumType(position) == ROW_TYPES.ITEM);
	}

	// View holder pattern
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Maps the ordinal back to the enum; the index is within 0 to 2 because getItemViewType
		// only returns ordinals.
		ROW_TYPES type = ROW_TYPES.values()[getItemViewType(position)];

		// Recycled views arrive with the same view type, so the tag cast below matches the holder
		// built here for that type. A custom row is always the model's own View for its position.
		if (row == null || type == ROW_TYPES.CUSTOM) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (type) {
			case ITEM:
				row = vi.inflate(R.layout.lateral_menu_list_item, null);

				final RowViewHolder rh = new RowViewHolder();
				rh.rowContainer = (LinearLayout)row.findViewById(R.id.rowContainer);
				rh.rightImage = (ImageView)row.findViewById(R.id.lateral_menu_list_item_right_image);
				rh.title = (TextView)row.findViewById(R.id.menu_lateral_list_item_title);
				rh.divider = row.findViewById(R.id.row_divider);
				row.setTag(rh);
				break;
			case HEADER:
				row = vi.inflate(R.layout.lateral_menu_list_header, null);
				final HeaderViewHolder holder = new HeaderViewHolder();

				holder.title = (TextView)row.findViewById(R.id.menu_lateral_list_item_title);
				holder.iconButton = (ImageButton)row.findViewById(R.id.menu_lateral_list_item_edit_button);
				// The listener is attached once per inflated header and reads listPosition at
				// click time, because the recycled row may since have been rebound to another
				// header.
				holder.iconButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = holder.listPosition;
						onHeaderEditButtonClicked(pos, (LateralMenuItemList)getItem(pos));
					}
				});

				holder.divider = row.findViewById(R.id.header_divider);
				row.setTag(holder);
				break;
			case CUSTOM:
				// Custom rows are neither inflated nor tagged: the model's View is returned as is,
				// and the second switch leaves it untouched.
				row = (View) mModelData.get(position);
				break;
			}
		}

		switch (type) {
		case ITEM:
			final LateralMenuItem rowItem = (LateralMenuItem)getItem(position);
			final RowViewHolder rh = (RowViewHolder) row.getTag();
			rh.title.setText(rowItem.getName());
			rh.title.setContentDescription(mContext.getString(R.string.ac_open_channel, rowItem.getName()));

			float dpToPxScale = mContext.getResources().getDisplayMetrics().density;
			int paddingLeft = 0;
			// getDimension already returns pixels, truncated to int here; only the left padding
			// changes, the other three are kept from the layout.
			if (rowItem.isNameIndented()) {
				paddingLeft = (int)mContext.getResources().getDimension(R.dimen.lateral_menu_item_text_padding_indented);
			} else {
				paddingLeft = (int)mContext.getResources().getDimension(R.dimen.lateral_menu_item_text_padding_normal);
			}

			rh.title.setPadding(paddingLeft, rh.title.getPaddingTop(), rh.title.getPaddingRight(), rh.title.getPaddingBottom());

			// Si la categoría está activa...
			if (rowItem.isSelected()) {
				// Selected rows show the on icons; the zeros clear the top, right and bottom
				// compound drawables.
				rh.title.setCompoundDrawablesWithIntrinsicBounds(rowItem.getOnDrawableLeftId(mContext), 0, 0, 0);
				rh.rightImage.setImageResource(rowItem.getOnDrawableRightId(mContext));

				// Background. Cambiando dependiendo del color de la categoría.
				if (rowItem.getBgDrawableOn() != null && !rowItem.getBgDrawableOn().isEmpty()) {
					// First of four fallbacks: the item's own on drawable, then its on color
					// string, then the menu-wide drawable name, then the default selected color.
					rh.rowContainer.setBackgroundResource(rowItem.getBgDrawableOnId(mContext));
				} else if (rowItem.getBgColorOn() != null && !rowItem.getBgColorOn().isEmpty()) {
					rh.rowContainer.setBackgroundColor(Color.parseColor(rowItem.getBgColorOn()));
				} else if (LateralMenuItem.sideMenuGeneralBgDrawableOn != null && !LateralMenuItem.sideMenuGeneralBgDrawableOn.isEmpty()) {
					rh.rowContainer.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItem.sideMenuGeneralBgDrawableOn));
				} else {
					rh.rowContainer.setBackgroundColor(mContext.getResources().getColor(DRAWABLE_ITEM_SELECTED));
				}

				// Color.parseColor throws IllegalArgumentException on a malformed string, so any
				// non-empty color field must hold a valid color.
				if (rowItem.getLabelColorOn() != null && !rowItem.getLabelColorOn().isEmpty()) {
					rh.title.setTextColor(Color.parseColor(rowItem.getLabelColorOn()));
				} else  {
					rh.title.setTextColor(mContext.getResources().getColor(R.color.lateral_menu_list_item_label_color_on));
				}

				// Los divisores cambian dependiendo de si hace falta un divisor especial por encima (si la categoría anterior es señal OFF)
				if(mPrevDivider != null && position > 0 && getItem(position-1) instanceof LateralMenuItem
						&& !((LateralMenuItem) getItem(position-1)).isSelected()) {
					// Reached when the row above is an unselected item; for example items at 3 off
					// and 4 on give row 4 the top variant, while a header above, position 0 or a
					// selected neighbor fall to the plain on divider.
					if (rowItem.getDividerDrawableOnTop() != null && !rowItem.getDividerDrawableOnTop().isEmpty()) {
						rh.divider.setBackgroundResource(rowItem.getDividerDrawableOnTopId(mContext));
					} else if (rowItem.getDividerColorOnTop() != null && !rowItem.getDividerColorOnTop().isEmpty()) {
						rh.divider.setBackgroundColor(Color.parseColor(rowItem.getDividerColorOnTop()));
					} else if (LateralMenuItem.sideMenuGeneralDividerDrawableOnTop != null && !LateralMenuItem.sideMenuGeneralDividerDrawableOnTop.isEmpty()) {
						rh.divider.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItem.sideMenuGeneralDividerDrawableOnTop));
					} else {
						rh.divider.setBackgroundColor(mContext.getResources().getColor(DRAWABLE_DIVIDER_SELECTED_TOP));
					}
				} else {
					if (rowItem.getDividerDrawableOn() != null && !rowItem.getDividerDrawableOn().isEmpty()) {
						rh.divider.setBackgroundResource(rowItem.getDividerDrawableOnId(mContext));
					} else if (rowItem.getDividerColorOn() != null && !rowItem.getDividerColorOn().isEmpty()) {
						rh.divider.setBackgroundColor(Color.parseColor(rowItem.getDividerColorOn()));
					} else if (LateralMenuItem.sideMenuGeneralDividerDrawableOn != null && !LateralMenuItem.sideMenuGeneralDividerDrawableOn.isEmpty()) {
						rh.divider.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItem.sideMenuGeneralDividerDrawableOn));
					} else {
						rh.divider.setBackgroundColor(mContext.getResources().getColor(DRAWABLE_DIVIDER_SELECTED));
					}
				}
			}
			// Si la categoría está inactiva
			else {
				// Unselected rows show the off icons and use the same four-step background
				// fallback with the off fields.
				rh.title.setCompoundDrawablesWithIntrinsicBounds(rowItem.getOffDrawableLeftId(mContext), 0, 0, 0);
				rh.rightImage.setImageResource(rowItem.getOffDrawableRightId(mContext));

				if (rowItem.getBgDrawableOff() != null && !rowItem.getBgDrawableOff().isEmpty()) {
					rh.rowContainer.setBackgroundResource(rowItem.getBgDrawableOffId(mContext));
				} else if (rowItem.getBgColorOff() != null && !rowItem.getBgColorOff().isEmpty()) {

					// Contemplo la posibilidad de que el fondo usado no sea un drawable, sino un color de string
					if (rowItem.getBgColorOn() != null && !rowItem.getBgColorOn().isEmpty()) {
						// When both off and on color strings exist, DrawableUtils builds a
						// selector from off, on, off instead of a plain off color.
						Drawable finalDrawable = DrawableUtils.buildSelectorWithColorStrings(mContext,
								rowItem.getBgColorOff(), rowItem.getBgColorOn(), rowItem.getBgColorOff());
						rh.rowContainer.setBackgroundDrawable(finalDrawable);
					} else {
						rh.rowContainer.setBackgroundColor(Color.parseColor(rowItem.getBgColorOff()));
					}
				} else if (LateralMenuItem.sideMenuGeneralBgDrawableOff != null && !LateralMenuItem.sideMenuGeneralBgDrawableOff.isEmpty()) {
					rh.rowContainer.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItem.sideMenuGeneralBgDrawableOff));
				} else {
					rh.rowContainer.setBackgroundColor(mContext.getResources().getColor(DRAWABLE_ITEM));
				}

				// Modificamos el color de texto, con la preferencia de campos
				if (rowItem.getLabelColorOff() != null && !rowItem.getLabelColorOff().isEmpty()) {
					if (rowItem.getLabelColorOn() != null && !rowItem.getLabelColorOn().isEmpty()) {
						// With both label colors set, the text gets a state list built from off
						// and on instead of a single color.
						ColorStateList colorStates = DrawableUtils.buildColorStateListFromStrings(rowItem.getLabelColorOff(), rowItem.getLabelColorOn());
						rh.title.setTextColor(colorStates);
					} else {
						rh.title.setTextColor(Color.parseColor(rowItem.getLabelColorOff()));
					}
				} else {
					// With no off label color, the default off and on color resources form the
					// state list.
					ColorStateList colorStates = DrawableUtils.buildColorStateListFromResources(mContext, R.color.lateral_menu_list_item_label_color_off, R.color.lateral_menu_list_item_label_color_on);
					rh.title.setTextColor(colorStates);
				}

				// Los divisores cambian dependiendo de si hace falta un divisor especial por encima (si la categoría siguiente está ON)
				boolean next = false;
				// next is true only if the following row exists and is a selected item; on the
				// last row position + 1 equals getCount(), and headers or custom rows below leave
				// it false.
				if (position + 1 < getCount()
						&& ROW_TYPES.values()[getItemViewType(position + 1)] == ROW_TYPES.ITEM) {
					next = ((LateralMenuItem) getItem(position + 1)).isSelected();
				}

				if(next) {
					// An unselected row directly above the selected one takes the on divider
					// style.
					if (rowItem.getDividerDrawableOn() != null && !rowItem.getDividerDrawableOn().isEmpty()) {
						rh.divider.setBackgroundResource(rowItem.getDividerDrawableOnId(mContext));
					} else if (rowItem.getDividerColorOn() != null && !rowItem.getDividerColorOn().isEmpty()) {
						rh.divider.setBackgroundColor(Color.parseColor(rowItem.getDividerColorOn()));
					} else if (LateralMenuItem.sideMenuGeneralDividerDrawableOn != null && !LateralMenuItem.sideMenuGeneralDividerDrawableOn.isEmpty()) {
						rh.divider.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItem.sideMenuGeneralDividerDrawableOn));
					} else {
						rh.divider.setBackgroundColor(mContext.getResources().getColor(DRAWABLE_DIVIDER_SELECTED));
					}
				} else {
					if (rowItem.getDividerDrawableOff() != null && !rowItem.getDividerDrawableOff().isEmpty()) {
						rh.divider.setBackgroundResource(rowItem.getDividerDrawableOffId(mContext));
					} else if (rowItem.getDividerColorOff() != null && !rowItem.getDividerColorOff().isEmpty()) {
						rh.divider.setBackgroundColor(Color.parseColor(rowItem.getDividerColorOff()));
					} else if (LateralMenuItem.sideMenuGeneralDividerDrawableOff != null && !LateralMenuItem.sideMenuGeneralDividerDrawableOff.isEmpty()) {
						rh.divider.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItem.sideMenuGeneralDividerDrawableOff));
					} else {
						rh.divider.setBackgroundColor(mContext.getResources().getColor(DRAWABLE_DIVIDER));
					}
				}

				// Only unselected binds set this; selected binds leave the divider's visibility as
				// the row last had it.
				rh.divider.setVisibility(View.VISIBLE);

				// Only unselected rows are recorded here.
				mPrevDivider = rh;
			}
			break;
		case HEADER:
			final LateralMenuItemList headerItem = (LateralMenuItemList)getItem(position);
			final HeaderViewHolder holder = (HeaderViewHolder)row.getTag();

			// Se configura con las properties del item header
			holder.title.setText(headerItem.getName());

			holder.iconButton.setContentDescription(mContext.getString(R.string.ac_config_section, headerItem.getName()));
			// GONE hides the button of a non-editable header without reserving its space.
			holder.iconButton.setVisibility(headerItem.isEditable() ? View.VISIBLE : View.GONE);
			// Read by the edit button's click listener, so it must be set on every header bind.
			holder.listPosition = position;

			if (headerItem.getHeaderBackgroundDrawable() != null && !headerItem.getHeaderBackgroundDrawable().isEmpty()) {
				row.setBackgroundResource(ResourcesUtils.getResourceId(mContext, headerItem.getHeaderBackgroundDrawable()));
			} else if (headerItem.getHeaderBackgroundColor() != null && !headerItem.getHeaderBackgroundColor().isEmpty()) {
				row.setBackgroundColor(Color.parseColor(headerItem.getHeaderBackgroundColor()));
			} else if (LateralMenuItemList.sideMenuGeneralBgDrawable != null && !LateralMenuItemList.sideMenuGeneralBgDrawable.isEmpty()) {
				row.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItemList.sideMenuGeneralBgDrawable));
			} else {
				// Default header background resource id, passed as a drawable here, unlike the
				// getColor fallbacks of item rows.
				row.setBackgroundResource(DRAWABLE_HEADER);
			}

			// The header divider has no default fallback: with no setting it keeps the background
			// it already had, from the layout or from a previous bind.
			if (headerItem.getHeaderDividerDrawable() != null && !headerItem.getHeaderDividerDrawable().isEmpty()) {
				holder.divider.setBackgroundResource(ResourcesUtils.getResourceId(mContext, headerItem.getHeaderDividerDrawable()));
			} else if (headerItem.getHeaderDividerColor() != null && !headerItem.getHeaderDividerColor().isEmpty()) {
				holder.divider.setBackgroundColor(Color.parseColor(headerItem.getHeaderDividerColor()));
			} else if (LateralMenuItemList.sideMenuGeneralDividerDrawable != null && !LateralMenuItemList.sideMenuGeneralDividerDrawable.isEmpty()) {
				holder.divider.setBackgroundResource(ResourcesUtils.getResourceId(mContext, LateralMenuItemList.sideMenuGeneralDividerDrawable));
			}

			// Titulo del header
			if (headerItem.getHeaderLabelColor() != null && !headerItem.getHeaderLabelColor().isEmpty()) {
				holder.title.setTextColor(Color.parseColor(headerItem.getHeaderLabelColor()));
			}

			break;
		case CUSTOM:
			// Custom rows need no binding.
			break;
		}

		return row;
	}

	/**
	 * Called by a header's edit button with that header's current position and its
	 * LateralMenuItemList.
	 */
	public abstract void onHeaderEditButtonClicked(int position, LateralMenuItemList header);
}
