package com.selnolia.remote.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.selnolia.remote.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the app as the box's launcher does, twice, and prints what the screen shows.
 * Run it on the stand-in box: stubs/device mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		for (int i = 1; i <= 2; i++) {
			MainActivity activity = start();
			System.out.println("== start " + i);
			System.out.println("tv_ip:     " + text(activity.findViewById(R.id.tv_ip)));
			System.out.println("tv_bottom: " + text(activity.findViewById(R.id.tv_bottom)));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog:    " + text(dialog.findViewById(R.id.tv_title)) + " | "
						+ text(dialog.findViewById(R.id.tv_msg)) + " | [" + text(dialog.findViewById(R.id.bt_ok))
						+ "] [" + text(dialog.findViewById(R.id.bt_cancel)) + "]");
			}
			System.out.println("closing:   " + activity.isFinishing());
		}
	}

	/** Starts MainActivity and waits until the threads that it started have ended. */
	static MainActivity start() throws InterruptedException {
		Set<Thread> before = threads();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(before);
		return activity;
	}

	static Set<Thread> threads() {
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Waits for the threads started since before, and runs what they posted to the main looper, until none is left. */
	static void await(Set<Thread> before) throws InterruptedException {
		boolean waited = true;
		while (waited) {
			waited = false;
			for (Thread thread : threads()) {
				if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
					thread.join();
					waited = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String text(Object view) {
		return view == null ? "" : String.valueOf(((TextView) view).getText());
	}
}
