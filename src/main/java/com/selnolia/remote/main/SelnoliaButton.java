/*
 * Button subclass whose only constructor is the one used when the view is inflated from layout
 * XML.
 */
package com.selnolia.remote.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SelnoliaButton extends Button {

	public SelnoliaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
