/*
 * Sets up a bundled package on a device that has an su binary, then shows how to reach it over the
 * network. On start a background thread runs root shell commands through do_exec: it may unpack a
 * tar archive from the app's assets into /data/opt, fix ownership and permissions, and make sure
 * /system/etc/install-recovery.sh calls /data/opt/optware-init. The worker thread reports progress
 * to MyHandler with codes: 2 and 3 show or update the progress dialog, 1 finishes an install, and
 * 0 shows the address and port. The installed version is kept as the name of an empty log file,
 * hdpopt_<version>_.log, and read back on the next launch.
 */
package com.selnolia.remote.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnolia.remote.R;
import com.selnolia.update.InitAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class MainActivity extends Activity {
    
	/**
	 * Preferences file and key that hold whether an install finished; the key is only written, as
	 * true, when message 1 is handled.
	 */
	final String PREFERENCES_NAME = "config";
	final String PREFERENCES_FIRST = "install";
	/**
	 * Asset name of the archive that is copied to /data/opt and extracted there.
	 */
	final String OPT_NAME = "selnolia_opt_1.0.tar";
	

	
	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	/**
	 * Static, so the su lookup in isRootSystem runs once per process and is reused by later
	 * activity instances.
	 */
	private static int systemRootState = kSystemRootStateUnknow;
	
	/**
	 * Set in onCreate from preferences and set to true by install on the worker thread; message 1
	 * then writes it back to preferences.
	 */
	boolean hasInstall = false;
	/**
	 * Set in onDestroy so MyHandler and the posted lighttpd check stop touching views once the
	 * activity is gone.
	 */
	boolean isFinish = false;
	private RelativeLayout relaMain;
	private SelnoliaTextView tvBottom;
	private SelnoliaTextView tvLoad;
	private SelnoliaTextView tvIp;
	private ProgressBar loadBar;
	

	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFinish=false;
		setContentView(R.layout.activity_main);
		relaMain=(RelativeLayout) findViewById(R.id.rela_main);
		loadBar=(ProgressBar) findViewById(R.id.loadBar);
		tvLoad=(SelnoliaTextView) findViewById(R.id.loadTip);
		tvIp=(SelnoliaTextView) findViewById(R.id.tv_ip);
		tvBottom=(SelnoliaTextView) findViewById(R.id.tv_bottom);
		SharedPreferences share = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		hasInstall=share.getBoolean(PREFERENCES_FIRST, false);
		// Created here on the main thread, so handleMessage runs on the UI thread even though
		// checkLink sends from a worker thread.
		mHandler = new MyHandler();
		
		relaMain.setVisibility(View.VISIBLE);
		
		if(!isRootSystem()){
		    showUnRootDialog();
		}else{
    		// Root shell calls block until each command exits, so the whole check and install path
    		// runs off the UI thread.
    		new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				checkLink();
    			}
    		}).start();
		}
		// Runs whether or not the device has su.
		updateApk();
	}
	private void updateApk(){
		//检查升级
		try {
			InitAuth update = new InitAuth(this);
			update.getImg();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void checkLink(){
		try {
			// Lists the log folder and takes the version from the first name found between
			// underscores; this is "" if the folder is missing.
			String installedVersion=getLastVer(do_exec("su -c ls /data/opt/log"));
			// Installs when the preference flag is unset or no version log exists, even if the
			// other says it is installed.
			if (!hasInstall ||installedVersion.equals("")) {
				mHandler.sendEmptyMessage(2);
				install();
				
			}else{
				// compareVersions(app, installed) is false when the app's version is not newer, so
				// the existing install is kept and only the address is shown.
				if (!compareVersions(getVersionName(), installedVersion)) {
					mHandler.sendEmptyMessage(0);
				}else{
					mHandler.sendEmptyMessage(2);
					install();
				}
			}
			// Runs after every branch, so the boot hook is checked even when nothing was
			// installed.
			checkInit();
		} catch (Exception e) {
		
		}
		
	}
	private void install(){
		try {
			do_exec("su -c mount -o rw,remount /dev/block/platform/msm_sdcc.1/by-name/system1 /system");
			do_exec("su -c ln -s /system/bin/busybox /system/bin/wget");
			do_exec("su -c ln -s /system/bin/busybox /system/bin/tar");
			do_exec("su -c rm -R /data/opt");
			do_exec("su -c mkdir -p /data/opt");
			// Gives /data/opt to the app's own uid so copyFile, which writes without root, can
			// create files there.
			do_exec("su -c chown "+android.os.Process.myUid()+" /data/opt");
			mHandler.obtainMessage(3,getString(R.string.install_step0,OPT_NAME)).sendToTarget();
			// If the archive can't be copied, this returns before message 1, so the install flag
			// is not saved and the next launch tries again.
			if (!copyFile(this, OPT_NAME, "/data/opt/"+OPT_NAME)) {
				return;
			}
			mHandler.obtainMessage(3,getString(R.string.install_step1,OPT_NAME)).sendToTarget();
			do_exec("su -c tar xvf /data/opt/"+OPT_NAME+" -C /data/opt/");
			mHandler.obtainMessage(3,getString(R.string.install_step2)).sendToTarget();
			do_exec("su -c rm /data/opt/"+OPT_NAME);
			copyFile(this, "copy.sh", "/data/opt/"+"copy.sh");
			do_exec("su -c sh /data/opt/"+"copy.sh");
			do_exec("su -c chmod -R 755 /data/opt");
			do_exec("su -c chmod  644 /system/etc/nsswitch.conf");
			do_exec("su -c chmod  644 /system/etc/passwd");
			do_exec("su -c chmod  644 /system/etc/resolv.conf");
			do_exec("su -c  chown root  /data/opt/etc/vsftpd.conf");
			do_exec("su -c  chown root  /data/opt/optware-init.sh");
			do_exec("su -c mkdir -p /data/opt/log");
			// The version is put between underscores so getLastVer can read it back: version 1.2
			// gives hdpopt_1.2_.log.
			do_exec("su -c touch /data/opt/log/hdpopt_"+getVersionName()+"_.log");
			hasInstall = true;
			mHandler.sendEmptyMessage(1);
			
		} catch (Exception e) {

			
		}
	}
	@Override
	protected void onDestroy() {
		isFinish=true;
		super.onDestroy();
	}
	/**
	 * Every shell call here goes through su; a failed cat yields "", which is handled the same as
	 * an empty script.
	 */
	private void checkInit(){
		do_exec("su -c mount -o rw,remount /dev/block/platform/msm_sdcc.1/by-name/system1 /system");
		String install_shell =do_exec("su -c cat /system/etc/install-recovery.sh");
		do_exec("su -c chown "+android.os.Process.myUid()+" /data/opt");
		// my_add.sh runs when the recovery script is empty or unreadable, or when it names
		// optware-init but has no sh shebang line.
		if (install_shell.equals("")) {
			copyFile(this, "my_add.sh", "/data/opt/"+"my_add.sh");
			do_exec("su -c sh /data/opt/"+"my_add.sh");
		}else if(install_shell.contains("/data/opt/optware-init")
				&& !install_shell.contains("#!/system/bin/sh")){
			copyFile(this, "my_add.sh", "/data/opt/"+"my_add.sh");
			do_exec("su -c sh /data/opt/"+"my_add.sh");
		} 
		// Reads the script again after the step above; if it still lacks the optware-init call,
		// testjk.sh is run as well.
		if (!do_exec("su -c cat /system/etc/install-recovery.sh").contains("/data/opt/optware-init")) {
			copyFile(this, "testjk.sh", "/data/opt/"+"testjk.sh");
			do_exec("su -c sh /data/opt/"+"testjk.sh");
		}
		do_exec("su -c chmod 755 /system/etc/install-recovery.sh ");
	}

	private String getVersionName() throws Exception
    {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();

        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }
	
	/**
	 * Copies an asset to a file path and returns true on success; an IOException, such as a
	 * missing asset or an unwritable folder, is logged and gives false.
	 */
	public boolean copyFile(Context context, String oldPath, String newPath) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(oldPath);
            File file = new File(newPath);
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {}
        }
        return false;
    }
	
    /**
     * Returns true when newVersion is greater than oldVersion. Both are split on '.' and '-' and
     * the shorter one is padded with "0" parts: "1.2-3" against "1.2" compares [1,2,3] to [1,2,0]
     * and gives true. "1.2" against "1.10" gives false, since 2 < 10.
     */
    private static boolean compareVersions(String newVersion, String oldVersion){
		// Exactly equal strings are not newer; strings equal only after padding, such as "1.0" and
		// "1", fall through and give true.
		if(newVersion.equals(oldVersion)){
			return false;
		}
		boolean isNew = true;
		String new_current_version = newVersion.replaceAll("-", "\\.");
		String old_history_version = oldVersion.replaceAll("-", "\\.");
		String[] sNewVersion  = new_current_version.split("\\.");
		String[] sOldVersion  = old_history_version.split("\\.");
		
		ArrayList<String> newVersionArray = new ArrayList<String>();
		ArrayList<String> oldVersionArray = new ArrayList<String>();
		

		newVersionArray.addAll(Arrays.asList(sNewVersion));
		oldVersionArray.addAll(Arrays.asList(sOldVersion));
		
		//当newVersionArray的长度大于oldVersionArray时
		if(newVersionArray.size() > oldVersionArray.size()){

			
			int difference = newVersionArray.size() - oldVersionArray.size();
			for(int i = 0; i<difference; i++){

				oldVersionArray.add("0");
			}
		} else {//当newVersionArray的长度小于oldVersionArray时
	 
			int difference = oldVersionArray.size() - newVersionArray.size();
			for(int i = 0; i<difference; i++){
				newVersionArray.add("0");
			}
		}
		int i=0;
		for(String item:newVersionArray){
			String version = oldVersionArray.get(i);
			try {
				int vi = Integer.parseInt(item);
				int vii = Integer.parseInt(version);
			   if(vi > vii){
				   isNew = true;
				   break;
			   }else if(vi < vii){
				   isNew = false;
				   break;
			   }else{
				   i++;
			   }
			}catch(Exception e) {
				e.printStackTrace();
				int temp = item.compareToIgnoreCase(version);
			   if(temp < 0){
				   isNew = false;
					break;
			   }else if(temp > 0){
				   isNew = true;
				   break;
			   }else{
				   i++;
			   }
			}
		}
        return isNew;
    }
    
    /**
     * Non-greedy match of text between two underscores: "hdpopt_1.2_.log" gives "1.2". Only the
     * first match is used, and no match gives "".
     */
    private  String getLastVer(String logNames){

            String reg=  "(?:_)(.*?)(?:_)";
            Pattern p=Pattern.compile(reg);
            Matcher m=p.matcher(logNames);

            String version = "";
            if (m.find()) {
            	version =  m.group(1);

            }

            return version;
      
    }
	
	/**
	 * Runs the command without a shell and gathers its standard output line by line; the result is
	 * "" when the command prints nothing or throws.
	 */
	private String do_exec(String cmd) {
		  String s = "";
		  try {
		   Process p = Runtime.getRuntime().exec(cmd);
		   BufferedReader in = new BufferedReader(new InputStreamReader(p
		     .getInputStream()));
		   String line = null;
		   while ((line = in.readLine()) != null) {
		    s += line + "/n";
		   }
		   in.close();
		   // Waits for the process to exit only after its output has been read to the end.
		   p.waitFor();
		   p.destroy();

		  } catch (Exception e) {
		   e.printStackTrace();
		  }
		  return s;
	 }
	 /**
	  * Only checks whether a file named su exists in one of the listed folders; it does not run
	  * it.
	  */
	 public static boolean isRootSystem(){
		 if (systemRootState != kSystemRootStateUnknow) {
				return systemRootState == kSystemRootStateEnable;
			}	
			
			boolean result = false;
			try {
				final String kSuSearchPaths[] = {"/system/bin/","/system/xbin/","/system/sbin/","/sbin/","/vendor/bin/"};
				for(int i = 0; i < kSuSearchPaths.length; i++) {
					File file = new File(kSuSearchPaths[i] + "su");
					if (file != null && file.exists()) {
						result = true;
						break;
					}
				}
			} catch (Exception e) {}
			
			systemRootState = result ? kSystemRootStateEnable : kSystemRootStateDisable;
		return result;
	 }
	 private void showUnRootDialog(){
		 final Dialog dialog = new Dialog(this,R.style.defaultDialog);
		 dialog.setContentView(R.layout.dialog_single);
	     SelnoliaTextView tvTitle=(SelnoliaTextView) dialog.findViewById(R.id.tv_title);
	     SelnoliaTextView tvMsg=(SelnoliaTextView) dialog.findViewById(R.id.tv_msg);
		 tvTitle.setText(R.string.reminds);
		 tvMsg.setText(R.string.unroot_msg);
		 SelnoliaButton btOk=(SelnoliaButton) dialog.findViewById(R.id.bt_ok);
		 btOk.setText(R.string.ok);
		 btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the activity, since nothing can be installed without su.
				finish();
			}
		});
		 dialog.show();
	 }
	private Dialog pDialog;
	
	
	 /**
	  * Returns the first non-loopback IPv4 address found on any interface, or null when there is
	  * none or the lookup fails.
	  */
	 private String getIpInfo() {
	        try {
	            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
	                NetworkInterface intf = en.nextElement();
	                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                        return inetAddress.getHostAddress();
	                    }
	                }
	            }
	        } catch (SocketException ex) {
	            Log.v("", ex.toString());
	        }
	        return null;
	    }
	 
	 /**
	  * Returns the lighttpd port from its config, or "80" if the file or the key is missing. The
	  * text after "= " is taken, so "server.port = 8080" gives "8080", and a later matching line
	  * replaces an earlier one.
	  */
	 private String getPort(){
		 String port="80";
		 FileInputStream in = null;
			try {
				in = new FileInputStream("/data/opt/etc/lighttpd/lighttpd.conf");
				InputStreamReader inputReader = new InputStreamReader(in);
				BufferedReader bufReader = new BufferedReader(inputReader);
				String temp = null;
				while ((temp = bufReader.readLine()) != null) {
					if (temp.startsWith("server.port = ")) {
						int i=temp.indexOf("= ");
						if(i!=-1){
							port=temp.substring(i+2);
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		 return port;
	 }
	 /**
	  * For a folder, each child is chowned to root, and deeper entries too when recursive is true;
	  * the folder itself is not chowned, while a plain file is.
	  */
	 public void chownFile(final File file, final Boolean recursive){
		if (file.isDirectory()) {
			File[] childs = file.listFiles();
			for (int i = 0; i < childs.length; i++) {
				do_exec("su -c chown root "  + childs[i].getAbsolutePath());
				if (recursive) {
					chownFile(childs[i], recursive);
				}
			}
		}
		if (file.isFile()) {
			do_exec("su -c chown root "  + file.getAbsolutePath());
		}
	}
	 @SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{
	    	@Override
	    	public void handleMessage(Message msg) {
	    		// Messages that arrive after onDestroy are dropped.
	    		if(isFinish){
	    			return;
	    		}
	    		switch(msg.what){
	    		case 0:
					relaMain.setVisibility(View.VISIBLE);
					// With no IPv4 address it shows the disconnect text and skips the lighttpd
					// check.
					if (getIpInfo()==null) {
						tvIp.setText(R.string.disconnect_network);
						break;
					}
					tvIp.setText(getString(R.string.ip_reminds,getIpInfo(),getPort()));
					// The lighttpd process check uses su, so it runs on a new thread and posts
					// back to the UI only when lighttpd isn't listed.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							do_exec("su -c mount -o rw,remount /dev/block/platform/msm_sdcc.1/by-name/system1 /system");
							String state=do_exec("su -c ps lighttpd");
							if (!state.contains("lighttpd")) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (!isFinish) {
											showReBootDialog(R.string.reboot_msg);
										}
									}
								});
							}
						}
					}).start();
					tvBottom.setText(getString(R.string.m_tip));
					break;
	    		// A finished install hides the progress dialog, offers a reboot, and saves the
	    		// install flag.
	    		case 1:
	    			relaMain.setVisibility(View.VISIBLE);
	    			if (pDialog!=null) {
						pDialog.dismiss(); 
					}
	    			tvIp.setText(getString(R.string.ip_reminds,getIpInfo(),getPort()));
	    			showReBootDialog(R.string.reboot_msg_1);
	    			SharedPreferences share = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    		    	SharedPreferences.Editor mEditor = share.edit();
    		    	mEditor.putBoolean(PREFERENCES_FIRST, hasInstall);
    		    	mEditor.commit();
					break;
	    		case 2:
	    			showProgressDialog(getString(R.string.installing_msg));
	    			break;
	    		// The message text comes in msg.obj as a string formatted by install.
	    		case 3:
	    			showProgressDialog((String)msg.obj);
	    			break;
	    		}
	    		super.handleMessage(msg);
	    	}
	    }
	 /**
	  * Two-button dialog for the given message; OK runs su -c reboot and cancel just closes it.
	  */
	 private void showReBootDialog(int msgId){
		 final Dialog dialog = new Dialog(this,R.style.defaultDialog);
		 dialog.setContentView(R.layout.dialog_default);
	     SelnoliaTextView tvTitle=(SelnoliaTextView) dialog.findViewById(R.id.tv_title);
	     SelnoliaTextView tvMsg=(SelnoliaTextView) dialog.findViewById(R.id.tv_msg);
		 tvTitle.setText(R.string.reminds);
		 tvMsg.setText(msgId);
		 SelnoliaButton btOk=(SelnoliaButton) dialog.findViewById(R.id.bt_ok);
		 SelnoliaButton btCancel=(SelnoliaButton) dialog.findViewById(R.id.bt_cancel);
		 btOk.setText(R.string.reboot);
		 btCancel.setText(R.string.cancel);
		 View.OnClickListener clickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.bt_ok:
					System.out.println(do_exec("su -c reboot"));
					dialog.dismiss();
					break;
				case R.id.bt_cancel:
					dialog.dismiss();
					break;
				}
			}
		};
		btOk.setOnClickListener(clickListener);
		btCancel.setOnClickListener(clickListener);
		// Cancel gets focus first, so a quick key press doesn't reboot the device.
		btCancel.requestFocus();
		dialog.show();
	 }
	 
	 /**
	  * Reuses one progress dialog, creating it on first use and only changing its text afterwards;
	  * nothing is shown while the activity is finishing.
	  */
	 private void showProgressDialog(String msg){
		try {
			if (!isFinishing()) {
				if (pDialog == null) {
					pDialog = new Dialog(this , R.style.defaultDialog);
					pDialog.setContentView(R.layout.dialog_progress);
				}
				SelnoliaTextView tvMsg = (SelnoliaTextView) pDialog.findViewById(R.id.tv_msg);
				tvMsg.setText(msg);
				if (!pDialog.isShowing()) {
					pDialog.show();
				}
			}
		} catch (Exception e) {}
	}
}
