/*
 * Robolectric tests that start MainActivity through Launch.start, which also waits for the threads
 * the activity starts, and then check files under /data/opt and /system/etc, the "config"
 * preferences, the dialogs shown and whether the activity finishes. Before each test the model is
 * set to a listed one, a launcher activity is registered for com.selnolia.ui, and earlier install
 * state is deleted, so a test begins as a first start unless it calls installed. The tests share
 * the real filesystem, System.out and static fields, so a test that renames a file or swaps
 * System.out puts it back in finally.
 */
package com.selnolia.remote.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.selnolia.remote.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Runs on the stand-in box (stubs/device), which gives each run an empty /data and /system. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Boot script that the app must end up making start optware-init.sh.
	 */
	private static final File RECOVERY = new File("/system/etc/install-recovery.sh");

	private Context mContext;

	@Before
	public void listedBoxWithEmptyData() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// A listed model is needed for the activity to stay open; the last test shows that the
		// model "robolectric" makes it finish.
		ShadowBuild.setModel("SELNOLIA_X9");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.selnolia.ui";
		info.activityInfo.name = "com.selnolia.ui.Home";
		// Makes a launcher intent restricted to package com.selnolia.ui resolve to one activity in
		// the shadow package manager.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.selnolia.ui"), info);
		// Also removes install-recovery.sh, so the boot-script test starts with no file.
		sh("rm -rf /data/opt /system/etc/*");
	}

	/** Marks version as installed on the box, as an earlier start would have. */
	private void installed(String version) throws Exception {
		// The log name carries the version, for example hdpopt_1.0_.log; together with
		// install=true this makes a start treat that version as installed.
		sh("mkdir -p /data/opt/log && touch /data/opt/log/hdpopt_" + version + "_.log");
		mContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("install", true).commit();
	}

	private static void sh(String cmd) throws Exception {
		// Runs through sh -c so that && and globs work; it waits for the exit but ignores the exit
		// code and output.
		new ProcessBuilder("sh", "-c", cmd).start().waitFor();
	}

	private static String shown(int id) {
		// Reads from the most recently created dialog, so it throws if no dialog was shown.
		return Launch.text(ShadowDialog.getLatestDialog().findViewById(id));
	}

	@Test
	public void notRootedShowsDialogWhoseOkClosesApp() throws Exception {
		// The field is static and keeps its value across starts, so -1 is written both before this
		// start and in finally.
		Field state = MainActivity.class.getDeclaredField("systemRootState");
		state.setAccessible(true);
		File su = new File("/system/bin/su");
		File hidden = new File("/system/bin/su.hidden");
		// Hiding su makes the box look unrooted; the return value of renameTo is not checked.
		su.renameTo(hidden);
		try {
			state.setInt(null, -1);
			MainActivity activity = Launch.start();
			assertEquals(mContext.getString(R.string.reminds), shown(R.id.tv_title));
			assertEquals(mContext.getString(R.string.unroot_msg), shown(R.id.tv_msg));
			assertFalse(activity.isFinishing());
			ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
			assertTrue(activity.isFinishing());
		} finally {
			hidden.renameTo(su);
			state.setInt(null, -1);
		}
	}

	@Test
	public void firstStartInstallsPackage() throws Exception {
		MainActivity activity = Launch.start();
		assertTrue(new File("/data/opt/optware-init.sh").isFile());
		assertTrue(new File("/data/opt/etc/vsftpd.conf").isFile());
		// On first start the version log is written as 1.0, and the archive file must be gone by
		// the end.
		assertTrue(new File("/data/opt/log/hdpopt_1.0_.log").isFile());
		assertFalse(new File("/data/opt/selnolia_opt_1.0.tar").exists());
		for (String name : new String[] {"nsswitch.conf", "passwd", "resolv.conf"}) {
			assertTrue(name, new File("/system/etc/" + name).isFile());
		}
		assertTrue(mContext.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("install", false));
		// The first start shows port 8080, while a later start shows port 80.
		assertTrue(Launch.text(activity.findViewById(R.id.tv_ip)).endsWith(":8080"));
		assertEquals(mContext.getString(R.string.reboot_msg_1), shown(R.id.tv_msg));
		// The progress dialog is the first one shown; it ends on install_step2 and must be
		// dismissed once the install finishes.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertEquals(mContext.getString(R.string.install_step2), Launch.text(progress.findViewById(R.id.tv_msg)));
		assertFalse(progress.isShowing());
		for (String dir : new String[] {"/data/opt", "/data/opt/etc", "/data/opt/etc/lighttpd", "/system/etc"}) {
			assertNotWritableByOthers(new File(dir));
			// Only one level is checked: the files directly inside each directory, not
			// subdirectories.
			for (File file : new File(dir).listFiles()) {
				assertNotWritableByOthers(file);
			}
		}
	}

	private static void assertNotWritableByOthers(File file) throws Exception {
		// Needs a filesystem with a POSIX attribute view; the failure message lists the file and
		// its mode set.
		Set<PosixFilePermission> modes = Files.getPosixFilePermissions(file.toPath());
		assertFalse(file + " " + modes, modes.contains(PosixFilePermission.GROUP_WRITE)
				|| modes.contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void laterStartShowsAddressAndRebootPrompt() throws Exception {
		installed("1.0");
		MainActivity activity = Launch.start();
		// Because setup deleted /data/opt and installed only writes the log, the absence of the
		// script shows that no reinstall ran.
		assertFalse(new File("/data/opt/optware-init.sh").exists());
		assertTrue(Launch.text(activity.findViewById(R.id.tv_ip)).endsWith(":80"));
		assertEquals(mContext.getString(R.string.m_tip), Launch.text(activity.findViewById(R.id.tv_bottom)));
		assertEquals(mContext.getString(R.string.reboot_msg), shown(R.id.tv_msg));

		// the root shell runs off the main thread: the handler returns before the servers' state is known
		Field field = MainActivity.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The thread snapshot is taken before sending, so await waits only for threads started by
		// the message.
		Set<Thread> before = Launch.threads();
		((Handler) field.get(activity)).sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		Launch.await(before);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void olderInstalledVersionInstallsAgain() throws Exception {
		// 0.9 is older than 1.0, so a start installs again and writes the 1.0 log; after a wipe,
		// 1.1 counts as newer and nothing is installed.
		installed("0.9");
		Launch.start();
		assertTrue(new File("/data/opt/optware-init.sh").isFile());
		assertTrue(new File("/data/opt/log/hdpopt_1.0_.log").isFile());
		sh("rm -rf /data/opt");
		installed("1.1");
		Launch.start();
		assertFalse(new File("/data/opt/optware-init.sh").exists());
	}

	@Test
	public void bootScriptEndsUpStartingOptware() throws Exception {
		installed("1.0");
		// The cases are: no file, the start line alone without a shebang, and a shebang script
		// with another command that must be kept.
		String[] before = {null, "/system/bin/sh /data/opt/optware-init.sh &\n", "#!/system/bin/sh\necho other\n"};
		for (String content : before) {
			// Deleted on each pass so that each case starts only from its own content.
			RECOVERY.delete();
			if (content != null) {
				FileWriter writer = new FileWriter(RECOVERY);
				writer.write(content);
				writer.close();
			}
			Launch.start();
			String after = new String(Files.readAllBytes(RECOVERY.toPath()));
			assertTrue(after, after.startsWith("#!/system/bin/sh\n"));
			assertTrue(after, after.contains("/system/bin/sh /data/opt/optware-init.sh &"));
			if (content != null && content.contains("other")) {
				assertTrue(after, after.contains("echo other"));
			}
		}
	}

	@Test
	public void rebootPromptRebootsOrCancels() throws Exception {
		installed("1.0");
		Launch.start();
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.bt_cancel).performClick();
		assertFalse(prompt.isShowing());

		Launch.start();
		prompt = ShadowDialog.getLatestDialog();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to see what the reboot command prints, and it is restored in
		// finally so later output is not lost.
		System.setOut(new PrintStream(printed));
		try {
			prompt.findViewById(R.id.bt_ok).performClick();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("would reboot now"));
		assertFalse(prompt.isShowing());
	}

	@Test
	public void appClosesUnlessBoxIsListedAndArtIsIntact() throws Exception {
		installed("1.0");
		// An unlisted model makes the start finish the activity; a listed model lets it stay open.
		ShadowBuild.setModel("robolectric");
		assertTrue(Launch.start().isFinishing());
		ShadowBuild.setModel("SELNOLIA_X9");
		assertFalse(Launch.start().isFinishing());
	}
}
