/*
 * Gates a feature on the device and on the app's own images. The device must have a listed model
 * name and at least one of several UI packages installed. If the gate passes, a background thread
 * decodes each listed drawable, re-encodes it as PNG and MD5-hashes it. On the first hash that
 * differs from its expected value, it finishes the calling activity. getMd5 produces expected
 * values in the same format the check compares against.
 */
package com.selnolia.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class SelnoliaPermissions {

	/**
	 * Build.MODEL must equal one entry exactly, case included.
	 */
	private static final String[] USEMODEL = {"SELNOLIA_X9","TV_BOX","SELNOLIA_X8","EGREAT_A9" , "Nexus 10", "SELNOLIA_D1"};
	/**
	 * Any one package with a launch intent is enough.
	 */
	private static final String UIAPP[] = {"com.selnolia.ui", "com.selnolia.ui.dvb", "com.egreat.ui"};
	
	/**
	 * Returns true as soon as the gate passes, before the background hash check has finished. With
	 * isAuto set, mContext must be an Activity for the finish call.
	 */
	public static boolean checkPermissions(Context mContext,int[] drawID,String[] md5,boolean isAuto){
		boolean is = isPermissions(mContext);
		if(is){
			initSelnoliaPermissions(mContext, drawID,md5);
			return true;
		}
		System.out.println("bob error 0");
		if(isAuto){
			((Activity)mContext).finish();
		}
		return false;
	}
	
	/**
	 * Skips the model and package gate and runs only the hash check.
	 */
	public static void checkPermissions(Context mContext,int[] drawID,String[] md5){
		initSelnoliaPermissions(mContext, drawID,md5);
	}
	
	public static String[] getMd5(Context mContext,int[] drawID){
		return getDrawMd5(mContext, drawID);
	}
	
	private static boolean isPermissions(Context mContext){
		return isAvailableMODEL() && isInstallUIApp(mContext);
	}
	
	private static boolean isAvailableMODEL(){
		try {
			String moder = Build.MODEL;
			for(int i = 0; i < USEMODEL.length; i++){
				if(moder.equals(USEMODEL[i])){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean isInstallUIApp(Context context){
		int len = UIAPP.length;
		int i = 0;
		for (i = 0; i < len; i++) {
			if(isInstallapp(context, UIAPP[i])){
				return true;
			}
		}
		return false;
	}	
	private static boolean isInstallapp(Context context, String pckName){
		if(pckName != null){
			try {
				Intent inTemp = context.getPackageManager()
						.getLaunchIntentForPackage(pckName);
				if(inTemp != null){
					return true;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Holds the USEMODEL names minus SELNOLIA_X8 and SELNOLIA_D1.
	 */
	public static final String[] MSTAR_MODEL = {"SELNOLIA_X9","EGREAT_A9","TV_BOX","Nexus 10"};
	public static boolean isMstarModel(){
		try {
			String moder = Build.MODEL;
			for(int i = 0; i < MSTAR_MODEL.length; i++){
				if(moder.equals(MSTAR_MODEL[i])){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void initSelnoliaPermissions(final Context mContext,final int[] drawID,final String[] md5){
		// Nothing is checked when either array is null.
		if(drawID == null || md5 == null){
			return;
		}
		startChechMd5(mContext, drawID, md5);
	}
	
	// Finishes the activity as soon as one drawable's checksum does not match.
	private static void startChechMd5(final Context mContext,final int[] drawID,final String[] md5){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// md5 must be at least as long as drawID; otherwise the index exception is
					// caught here and checking stops without finishing.
					int len = drawID.length;
					for (int i = 0; i < len; i++) {
						boolean is = checkMd5(mContext,drawID[i],md5[i]);
						if(!is) {
							System.out.println("bob error 1");
							((Activity)mContext).finish();
							break;
						}
					}
				} catch (Exception e) { 
				}
			}
		}).start();
	}
	
	private static boolean checkMd5(Context context,int drawID,String md5){
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),drawID);
			String str = createMd5(Bitmap2Bytes(bitmap));
			// Only the expected value is lowercased, because the computed hex is already
			// lowercase. An undecodable resource throws during encoding and ends up returning
			// false.
			if(md5.toLowerCase().compareTo(str) == 0){
				recycleBitmap(bitmap);
				return true;
			}
			recycleBitmap(bitmap);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Recycling runs on its own thread so the caller does not wait on it or on the gc request.
	 */
	private static void recycleBitmap(final Bitmap bitmap){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(bitmap != null){
						bitmap.recycle();
						System.gc();
					}
				} catch (Exception e) { 
				}
			}
		}).start();
	}
	/**
	 * An entry whose resource cannot be decoded or hashed is left as an empty string.
	 */
	private static String[] getDrawMd5(Context context,int[] drawID){
		int len = drawID.length;
		String[] md5 = new String[len];
		
		for (int i = 0; i < len; i++) {
			String str = "";
			try {
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),drawID[i]);
				str = createMd5(Bitmap2Bytes(bitmap));
			} catch (Exception e) { 
				e.printStackTrace();
			}
			md5[i] = str;
		}
		return md5;
	}
	
	private static String createMd5(byte[] data) {
		String result;
		MessageDigest mMDigest = null;
		try{
			mMDigest = MessageDigest.getInstance("MD5");
			mMDigest.update(data);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
			return result;
		}
		// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a digest
		// starting with byte 0x0A yields 31 characters beginning with "a".
		BigInteger bi = new BigInteger(1, mMDigest.digest());
		result = bi.toString(16);
		return result;
	}
	
	private static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The hash covers PNG bytes re-encoded from the decoded pixels, not the raw resource file
		// bytes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

}
