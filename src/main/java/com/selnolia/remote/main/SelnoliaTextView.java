/*
 * TextView subclass whose only constructor takes the context and attribute set used when inflating
 * from layout XML.
 */
package com.selnolia.remote.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SelnoliaTextView extends TextView {

	public SelnoliaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
