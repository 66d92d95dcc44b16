/*
 * Keeps an activity and, when getImg is called, hands SelnoliaPermissions that activity, a list of
 * drawable resources and one expected MD5 digest per drawable, with the flag set to true.
 */
package com.selnolia.update;

import android.app.Activity;

import com.selnolia.remote.R;

public class InitAuth {

	/**
	 * Entry i here is paired with entry i of MD5, so both arrays must change together in length
	 * and order.
	 */
	private static final int[] DRAW_ID = {R.drawable.bg, R.drawable.ic_download, R.drawable.ic_ftp,
			R.drawable.ic_launcher, R.drawable.ic_nas};
	private static final String[] MD5 = {"67dedc4ee2b38e38831c7fe752e20530", "68944b6816af8bff966e77900478cc1a",
			"d1d74a88e58e815e0ae13e0baed54786", "c28ae025268acfdd230aa45130da5e7d", "719f69cf41ce54aab2d8a0307675e5d5"};

	private Activity mActivity;

	public InitAuth(Activity activity) {
		mActivity = activity;
	}

	public void getImg() {
		SelnoliaPermissions.checkPermissions(mActivity, DRAW_ID, MD5, true);
	}
}
