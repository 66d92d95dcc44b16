/*
 * Robolectric tests of SelnoliaPermissions: the check of drawable digests and the list of models.
 * getMd5 supplies the correct digests, so the first call must leave the activity open.
 * Launch.await joins the threads the check starts before the test asserts.
 */
package com.selnolia.remote.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selnolia.remote.R;
import com.selnolia.update.SelnoliaPermissions;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SelnoliaPermissionsTest {

	@Test
	public void wrongMd5ClosesActivity() throws Exception {
		int[] drawID = {R.drawable.ic_nas, R.drawable.ic_ftp};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] md5 = SelnoliaPermissions.getMd5(activity, drawID);
		Set<Thread> before = Launch.threads();
		SelnoliaPermissions.checkPermissions(activity, drawID, md5);
		Launch.await(before);
		assertFalse(activity.isFinishing());

		// Entry 1 now holds the digest of ic_nas instead of ic_ftp, so the check must close the
		// activity.
		md5[1] = md5[0];
		before = Launch.threads();
		SelnoliaPermissions.checkPermissions(activity, drawID, md5);
		Launch.await(before);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mstarModelsAreListed() {
		// "TV_BOX" counts as a listed model, while "SELNOLIA_D1" does not.
		ShadowBuild.setModel("TV_BOX");
		assertTrue(SelnoliaPermissions.isMstarModel());
		ShadowBuild.setModel("SELNOLIA_D1");
		assertFalse(SelnoliaPermissions.isMstarModel());
	}
}
