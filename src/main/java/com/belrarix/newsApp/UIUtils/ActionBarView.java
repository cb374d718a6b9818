/*
 * A RelativeLayout whose children come from the actionbar_layout resource. Each of the three
 * constructors runs the same setup, so the view works whether it is built in code or inflated from
 * XML.
 */
package com.belrarix.newsApp.UIUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class ActionBarView extends RelativeLayout {

	public ActionBarView(Context context) {
		super(context);
		initViews(context);
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context ctx) {
		inflateAndInjectViews(ctx);
	}

	private void inflateAndInjectViews(Context ctx) {
		// Passing attachToRoot true adds the layout's views as children of this view.
		// ButterKnife.inject must come after this, or there would be no views to bind.
		LayoutInflater.from(ctx).inflate(R.layout.actionbar_layout, this, true);
		ButterKnife.inject(this);
	}
	
}
