package com.belrarix.newsApp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.belrarix.newsApp.newsApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Basic utilities
 */
public class Utils {
    
    /**
     * Convert date as text to a long value, if fails return default value
     */
    public static long parseDateWithDefaultValue(String date, long defValue, SimpleDateFormat format) {
        long retDate = defValue;
        try {
            // SimpleDateFormat is not thread-safe, so the format passed in must not be used by
            // several threads at once.
            retDate = format.parse(date).getTime();
        } catch (ParseException  e) {
            e.printStackTrace();
            Log.e("newsApp_Utils","Utils.getLongFromString... con: " + date + " ¿does inputDateFormat match pubDate dateformat?", e);
        }
        return retDate;
    }
    
    /**
     * Convert Strint to int, if fails return default value
     */
    public static int parseIntWithDefaultValue(String number, int defValue) {
        int intNumber = defValue;
        try {
            // Non-numeric input, null, and values outside the int range all fall back to defValue.
            intNumber = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("newsApp_Utils","Utils.getIntFromString... con: " + number, e);
        }
       return intNumber;
    }
    
    /**
     * Copy data from one streaming object to another
     */
    public static void CopyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int bufferSize = 1024;
        final byte[] bytes = new byte[bufferSize];
        
        // Copies until read returns -1. Neither stream is flushed or closed here, so the caller
        // owns both.
        for (;;) {
          int count = inputStream.read(bytes, 0, bufferSize);
          if (count == -1)
              break;
          outputStream.write(bytes, 0, count);
        }
    }
    
    /**
     * Get path to the app's files directory on external memory
     * (Android/data/<package>/files/). Or null if external storage is not mounted.
     */
	public static String getExternalAppPath() {
		String filesDir = null;
		String storageState = Environment.getExternalStorageState();
		
		// The path is only built, not created, so the directory may not exist yet.
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			filesDir = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + 
					   "data" + File.separator + newsApp.getInstance().getPackageName() + File.separator + "files" + File.separator;
		}
		
		return filesDir;
	}
	
	/**
	 * Method to get if the device is connected or not.
	 */
	public static boolean isConnected() {
		// getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
		ConnectivityManager cm = (ConnectivityManager) newsApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		return (netInfo != null && netInfo.isConnected()) ? true : false;  
	}
	
	public static String getAppVersion(Context context) {
		// Returns "" on lookup failure, whereas AndroidUtils.getAppVersion returns null.
		String versionText = "";
		
		try {
			versionText = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;        
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
	
		return versionText;
	}

   
}
