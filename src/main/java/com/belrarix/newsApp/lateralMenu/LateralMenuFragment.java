/*
 * Shows the LateralMenuModel as a list in the sliding menu and reports selections to a
 * LateralMenuListener, normally the host activity. A click updates the model's selected index and
 * redraws the list. Page events on NEWS_PAGER_BUS move the selection to follow the news pager.
 * refreshList swaps in a new list and keeps the old choice when its name is still there. Header
 * and footer views may be given before or after the view exists, and dialog results aimed at this
 * fragment are passed to the listener.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;

public class LateralMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	LateralMenuListener mListener;
	LateralMenuModel mModelData = LateralMenuModel.getInstance();
	LateralMenuListAdapter mListAdapter;
	
	ListView mList;
	TextView mSyncProgressBarText;
	View mSyncProgressBarLayout;
	View mHeaderView;
	View mFooterView;
	/**
	 * Time of the last accepted click, starting at 0, used to drop rapid repeats.
	 */
	private long mLastItemClick;

    SimpleDateFormat mSyncTextDateFormat; 
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(mListener != null)
			mListener.onLateralMenuFragmentResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.lateral_menu_fragment_layout, null);

		initHeaderView(result);
		initFooterView(result);
		initListView(result);

		// The model must already have a selection when the view is built.
		if (mModelData.getSelected() == -1)
			throw new RuntimeException("Es necesario tener algún LateralMenuItem seleccionado.");
		
		// Registered here and unregistered in onDestroyView, so page events arrive only while the
		// list view exists.
		NewsViewPagerFragment.NEWS_PAGER_BUS.register(this);

		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NewsViewPagerFragment.NEWS_PAGER_BUS.unregister(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The initial selection is reported only on a fresh start, not after recreation; mListener
		// must already be set, which the activity does in onCreate.
		if(savedInstanceState == null) {
			// notificamos al listener el item seleccionado
			int position = mModelData.getSelected();
			mListener.onLateralMenuItemSelect(position, (LateralMenuItem) mListAdapter.getItem(position));
		}
	}

	private void initHeaderView(View parentView) {
		View layoutView = parentView.findViewById(R.id.menu_lateral_header_layout);
		// The container starts hidden; once it is visible, later calls add nothing, so only the
		// first header set for a given view is shown.
		if(mHeaderView != null && layoutView.getVisibility() == View.GONE) {
			
			((ViewGroup)layoutView).addView(mHeaderView);
			layoutView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initFooterView(View parentView) {
		View layoutView = parentView.findViewById(R.id.menu_lateral_footer_layout);
		if(mFooterView != null && layoutView.getVisibility() == View.GONE) {
			
			((ViewGroup)layoutView).addView(mFooterView);
			layoutView.setVisibility(View.VISIBLE);
		}
	}

	private void initListView(View result) {
		mListAdapter = new LateralMenuListAdapter(result.getContext(), mModelData) {
			@Override
			public void onHeaderEditButtonClicked(int position, LateralMenuItemList item) {
				mListener.onLateralMenuHeaderEdit(position, item);
			}
		};
		mList = ((ListView) result.findViewById(R.id.menu_lateral_listview));
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
	}
	
	public void addHeaderView(View v) {
		mHeaderView = v;
		// If the view exists the header is shown now; otherwise onCreateView adds it.
		if(getView() != null)
			initHeaderView(getView());
	}
	
	public void addFooterView(View v) {
		mFooterView = v;
		if(getView() != null)
			initFooterView(getView());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final long time = System.currentTimeMillis();
		// Clicks within 850 ms of the last accepted one are dropped. Example: of clicks at 1000
		// and 1500 ms only the first is kept, since 500 is not over 850.
		if (time - mLastItemClick > 850) {
			mLastItemClick = time;
			updateSelectedRow(position);
		}
	}
	
	private void updateSelectedRow(int position) {
		// comprobamos si podemos o no hacer click en el item
		LateralMenuItem newItem = (LateralMenuItem) mListAdapter.getItem(position);
		// Non-selectable items are still reported, but the selection and the drawn rows stay
		// unchanged.
		if(!newItem.isSelectable()) {
			if(mListener != null)
				mListener.onLateralMenuItemSelect(position, newItem);
			return;
		}
		
		mModelData.setSelected(position);
		if(mListener != null)
			mListener.onLateralMenuItemSelect(position, newItem);
		
		mList.invalidateViews();
	}

	/**
	 * Añade los datos de la nueva lista al modelo, el objeto seleccionado
	 * si se anade de nuevo sigue siendo el mismo, sino pone el primer LateralMenuItem
	 * como seleccionado.
	 * 
	 */
	public void refreshList(LateralMenuItemList list) {
		
		// The old selection is captured before the model is replaced. It is matched by name, since
		// a replaced list holds new items. Failing that, the first LateralMenuItem row is chosen.
		// The old index is cleared first: in a shorter model it may point past the end.
		final LateralMenuItem currentItemSelected = (LateralMenuItem)mModelData.get(mModelData.getSelected());
		mModelData.setSelected(-1);
		mModelData.replaceList(list);
		
		// cambio el seleccionado a la posicion del LateralMenuItem anterior
		boolean itemFound = false;
		int i;
		// On a match the loop breaks with i at the matching index.
		for(i = 0; i < mModelData.size(); i++) {
			if(mModelData.isRow(i)
				&& mModelData.get(i) instanceof LateralMenuItem 
				&& ((LateralMenuItem)mModelData.get(i)).getName().equals(currentItemSelected.getName()))
			{
				itemFound = true;
				break;
			}
		}
		
		if(itemFound) {
			mModelData.setSelected(i);
		} else {
			// The fallback picks the first LateralMenuItem row; if there is none, the selection
			// stays -1.
			for(i = 0; i < mModelData.size();  i++) {
				if(mModelData.isRow(i) && mModelData.get(i) instanceof LateralMenuItem) {
					mModelData.setSelected(i);
					break;
				}
			}
		}
			
		mListAdapter.notifyDataSetChanged();
		mList.invalidateViews();
		if(mListener != null) {
			mListener.onLateralMenuItemRefresh(mModelData.getSelected(), 
				(LateralMenuItem) mModelData.get(mModelData.getSelected()));
		}
	}

	public void setLateralMenuListener(LateralMenuListener listener) {
		mListener = listener;
	}

	@Subscribe
	public void handlePageSelection(NewsViewPagerFragment.PageEvent pe) {
		// The page index is used directly as a model index, and the item there is expected to be a
		// Channel.
		mModelData.setSelected(pe.getIndex());
		mList.invalidateViews();
		Channel currentChannel = (Channel)mModelData.get(pe.getIndex());
		RSSMASHelper.startReadSection(currentChannel);
	}
	
}
