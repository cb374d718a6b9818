/*
 * A dialog preference listing channels from a cursor the caller supplies through setAdapter. Taps
 * toggle a checkmark and record how each channel differs from its stored enabled state. On
 * confirm, the change listener receives those differences. If it accepts them, the preference
 * stores the current time so its persisted value changes.
 */
package com.belrarix.newsApp.UIUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.belrarix.newsApp.R;

/**
 * A dialog listing channels from the adapter's cursor. Taps are collected in mChanges, keyed by
 * channel id, with the new enable state as the value.
 */
public class ChannelListPreference extends DialogPreference {

	public static final String TAG = "MultiListPreference";
	public static final String TRUTH_REGEX = "^(?i:t(?:rue)?)";
	public static final String CHOICE_DELIMITER = ";";
	public static final String USING_DEFAULT = "Using default.";

	// sub entry views
	private SimpleCursorAdapter mAdapter;
	/**
	 * Created anew each time the dialog is built, so it is null until the first dialog is shown.
	 */
	private SparseBooleanArray mChanges;

	public void setAdapter(SimpleCursorAdapter adapter){
		mAdapter = adapter;
	}
	
	public SimpleCursorAdapter getAdapter(){
		return mAdapter;
	}

	public SparseBooleanArray getChanges() {
		return mChanges;
	}

	public ChannelListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "MultiListPreference()");
		setDefaultValue("0");
	}

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Log.d(TAG, "onPrepareDialogBuilder()");
        ListView list = new ListView(getContext());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
		    	Cursor c = mAdapter.getCursor();
		    	if(c != null) {
			    	if(c.moveToPosition(position)) {
				    	// Column 0 holds the channel id and column 2 its stored enabled flag,
				    	// where 1 means enabled.
				    	int id = c.getInt(0); // channel id
				    	// Taps alternate per channel. For an enabled channel (flag 1), the first
				    	// tap records false, and a second tap deletes the entry because the state
				    	// is back to what is stored.
				    	if(mChanges.indexOfKey(id) < 0) {
					    	int enabled = c.getInt(2);
					    	mChanges.put(id, enabled != 1);
			          	} else {
			          		mChanges.delete(id);
			          	}
		          	}
		          }
		          // Only the visible checkmark is flipped here; the cursor's data is left
		          // unchanged.
		          CheckedTextView cb = (CheckedTextView) view.findViewById(R.id.checkedTextView);
		          cb.setChecked(!cb.isChecked());
		       }
		    
        });
        
        builder.setCancelable(false);
        builder.setView(list);

        // Reset on every dialog build, so taps from an earlier opening are discarded.
        mChanges = new SparseBooleanArray();

    }

	@Override
	public void onDialogClosed(boolean positiveResult) {
		Log.d(TAG, "onDialogClosed(): " + positiveResult);
		if (positiveResult && callChangeListener(mChanges)) {
			// A timestamp serves as the stored value, so each accepted confirm persists a
			// different string.
			String value = String.valueOf(System.currentTimeMillis());
			if (persistString(value)) {
				notifyChanged();
			} else
				Log.d(TAG, "onDialogClosed(): Saving failed.");
		}
	}
	
}
