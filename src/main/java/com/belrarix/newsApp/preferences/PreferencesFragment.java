/*
 * Shows a cursor's rows as a checkable list in a dialog and reports the user's toggles to a target
 * fragment. The cursor supplies the id in column 0, the label in column 1 and a 1/0 selected flag
 * in column 2. mChanges records only the rows whose checked state now differs from that flag,
 * keyed by id, and mNumSelected tracks how many rows are checked. On save, the changes go to the
 * target fragment's onActivityResult as parallel id and status arrays, and the same arrays carry
 * pending changes across instance-state saves.
 */
package com.belrarix.newsApp.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrarix.newsApp.R;

public class PreferencesFragment extends DialogFragment {
	SimpleCursorAdapter mAdapter;
	/**
	 * Maps row id to its new checked state; an entry exists only while it differs from the
	 * cursor's column 2, so an empty array means nothing changed.
	 */
	SparseBooleanArray mChanges;
    /**
     * Count of checked rows, seeded from the cursor and adjusted on each click; it is used only to
     * enforce the one-selection minimum.
     */
    int mNumSelected;
    String mTitle;
    boolean mForceOneSelection = false;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {

    	super.onCreate (savedInstanceState);
	
    	if (savedInstanceState != null) {
    		// Only the pending changes and the title come back from the bundle.
    		recoverFromBundle(savedInstanceState);
    	}
    }
    
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	saveChanges(null, savedInstanceState);
    }
    
    
    /**
     * Builds the dialog over cursor c, which must expose the three columns the binder reads. The
     * cursor is walked once to count rows whose flag is 1, e.g. flags 1,0,1 give mNumSelected 2.
     */
    @SuppressLint("UseSparseArrays")
	public static PreferencesFragment getInstance (Context ctx,  final Cursor c, final String title, final boolean forceOneSelection) {
    	
    	final PreferencesFragment res;
    	    
    	res = new PreferencesFragment();
    	res.mChanges = new SparseBooleanArray();
    	// _id is mapped to the checkbox only so that binding passes through the ViewBinder below,
    	// which sets the label and check state itself.
    	res.mAdapter = new SimpleCursorAdapter(
    						ctx, 
    						R.layout.list_item_checkbox, 
    						c, 
    						new String[] {"_id"}, 
    						new int[] {
    							R.id.checkedTextView
    					    }, 
					    	0);
    	
    	res.mAdapter.setViewBinder(	
    			new SimpleCursorAdapter.ViewBinder() {	
    				@Override
    				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    					
    					boolean handled = true;
    					
    					if (view.getId() == R.id.checkedTextView) {
    						
    						int id = cursor.getInt(0);
    						CheckedTextView ctv = (CheckedTextView) view;
    						ctv.setText(cursor.getString(1));
    						boolean checked = false;
    						
    						// A pending change takes precedence over the cursor flag, so toggled
    						// rows keep their new state when the list rebinds, for instance after
    						// scrolling.
    						if (res.mChanges.indexOfKey(id) >= 0 ) {
    							checked = res.mChanges.get(id);
    						} else if (cursor.getInt(2) == 1) {
    							checked = true;
    						}
    						ctv.setChecked(checked);
    					} else {
    						handled = false;
    					}
    					
    					return handled;
    				}
    			}	
    	);
    	 
    	res.mNumSelected= 0;
    	if (c.moveToFirst()) {
	   		do {
	   			res.mNumSelected += c.getInt(2);
	   		} while (c.moveToNext());
    	}
     
    	res.mTitle = title;
    	res.mForceOneSelection = forceOneSelection;
    	// Retaining the instance keeps mChanges, the adapter and the counter across configuration
    	// changes; onDestroyView handles the dialog side of this.
    	res.setRetainInstance(true); 
    	
    	return res;
    }
    
    
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(
        	new AdapterView.OnItemClickListener() { 
        		public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
        			Cursor c = mAdapter.getCursor();
        	        boolean newState = false;
        			// If the cursor cannot reach the row, only the check mark is toggled, and
        			// neither mChanges nor the counter changes.
        			if (c != null && c.moveToPosition(position))
        			{
        		        int id = c.getInt(0);
        		        boolean curState = (c.getInt(2) == 1);
        		        
        		        // newState becomes the row's state after this click: adding an entry flips
        		        // it away from the cursor flag, and removing one returns it to the flag.
        		        // E.g. with flag 1 and no entry, false is stored and newState is false; a
        		        // second click deletes the entry and newState is true again.
        		        newState = curState;
        		        
        		        // Toggle current state
        				if (mChanges.indexOfKey(id) < 0) {
        					mChanges.put(id, !curState);
        					newState = !newState;
        				} else {
        					mChanges.delete(id);
        				}
        				
       			
        		        // Update number of selected objects
        		        if (newState) {
        		        	mNumSelected++;
        		        } else {
    		        		mNumSelected--;
        		        	
        		        	// Check forced minimum selection
        		        	if (mNumSelected == 0 && mForceOneSelection) {
        						// Cancel selection
        		    			mNumSelected++;
        		    			// Back to checked: no entry if the cursor has it checked, else true.
        		    			if (curState) mChanges.delete(id); else mChanges.put(id, true);
        		        		// The rejected click leaves the counter at 1 and restores
        		        		// mChanges, and the early return skips the check-mark toggle, so
        		        		// the row stays checked.
        		        		Toast.makeText(getActivity(), getString(R.string.toast_one_minimum_selection), Toast.LENGTH_SHORT).show();
           		        		return;
	        		        }
        		        }
        			}
        				
        			// Toggle the check mark of the clicked row
        			CheckedTextView cb = (CheckedTextView)view.findViewById(R.id.checkedTextView);
        			// The visible mark is flipped to mirror the change recorded above.
        			cb.setChecked(!cb.isChecked());
        		}
        	});
         
        // The dialog is not cancelable, so it closes only through the save or cancel button, each
        // of which notifies the target fragment if one is set and then dismisses.
        return new AlertDialog.Builder(getActivity())
                       .setCancelable(false)
        			   .setView(list)
                       .setTitle(this.mTitle)
                       .setPositiveButton(R.string.dialog_settings_save, 
                    		   new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int whichButton) {
					                	   Fragment fragment= getTargetFragment();
					                	   if (fragment != null) {
						                	   if (mChanges.size() > 0) {
							                	   Intent data = new Intent();
						                		   saveChanges(data, null); 
						                		   // The result code is the number of changed rows, and
						                		   // data carries positionArray, statusArray and
						                		   // channelsName; with no changes the code is 0 and
						                		   // data is null.
						                		   fragment.onActivityResult (getTargetRequestCode(), mChanges.size(), data);
						                	   } else {
						                		   fragment.onActivityResult (getTargetRequestCode(), mChanges.size(), null);
						                	   } 
						                   }
					                	   dismiss();
					                   }
                                   }
                           )
                           .setNegativeButton(R.string.dialog_settings_cancel, 
                        		   new DialogInterface.OnClickListener() {
        		                   		public void onClick(DialogInterface dialog, int whichButton) {
               		                	   Fragment fragment= getTargetFragment();
               		                	   if (fragment != null) {
           	                		   		// Cancel reports code 0 with no data, the same as
           	                		   		// saving with no changes, so the target cannot tell
           	                		   		// the two apart by code alone.
           	                		   		fragment.onActivityResult (getTargetRequestCode(), 0, null);
               		                	   } 
               		                	   dismiss();
                                       }
                                   }
                           )
                      .create();
    }
	

	
	/**
	 * Copies mChanges into parallel arrays, index i holding a row id and its new state, and writes
	 * them with the title into whichever of data and bundle is non-null; both may be given.
	 */
	void saveChanges(Intent data, Bundle bundle) {
		
		int size = mChanges.size();
		int[] positionArray = new int[size];
    	boolean[] statusArray = new boolean[size];
    	
    	for (int i=0;i<size;i++) {    	
    		positionArray[i] = mChanges.keyAt(i);
    		statusArray[i] = mChanges.valueAt(i);
    	}
    	
    	if (data != null) {
    		data.putExtra("positionArray", positionArray);
    		data.putExtra("statusArray", statusArray);
    		data.putExtra("channelsName", mTitle);
    	}
    	
    	if (bundle != null) {
    		bundle.putIntArray("positionArray", positionArray);
    		bundle.putBooleanArray("statusArray", statusArray);
    		bundle.putString("channelsName", mTitle);
    	}
	}
	
	/**
	 * Rebuilds mChanges from the parallel arrays written by saveChanges, pairing the entries by
	 * index.
	 */
	void recoverFromBundle(Bundle bundle) {
		
    	int[] positionArray = bundle.getIntArray("positionArray");
    	boolean[] statusArray = bundle.getBooleanArray("statusArray");
    	mTitle = bundle.getString("channelsName");
    	
    	mChanges = new SparseBooleanArray();
    	for (int i=0, length = positionArray.length;i<length;i++) {
    		mChanges.put(positionArray[i], statusArray[i]);
    	}
	}
	
    @Override
    public void onDestroyView() {

        // Cuando estÃ¡ en setRetainInstance (true) y se produce un evento de orientaciÃ³n 
    	// el cuadro de diÃ¡logo es desconectado de este fragment.
    	// Al llamar a setDismissMessage(null) le decimos que al destruir el fragment  
    	// el dialog puede desaparecer por si solo.
    	final Dialog dialog = getDialog();
    	if (dialog != null && getRetainInstance ()) {
    		dialog.setDismissMessage(null);
    	}
        super.onDestroyView();
    }
}
