/*
 * Static holder for the package name, the device id and the store type, which setPackageName picks
 * by matching the package name; PigrushActivity fills it in onCreate before its store checks.
 */
package com.mimera.Pigrush;

import android.util.Log;

public class TargetPlatform
{
    public static String PackageName = null;
    public static String DeviceId = null;
	public static StoreType Store;
    
    public enum StoreType
    {
        GooglePlay,
        Amazon
    }
    
    public static void setPackageName(String pname) {
    	Log.d("PigrushActivity", "setPackageName: " + pname);
    	
    	PackageName = pname;
    	
    	// A package name matching neither leaves Store unchanged, null until set.
    	if(PackageName.equals("com.dalmevia.google.pig_rush")) {
    		Store = StoreType.GooglePlay;
    	}
    	else if(PackageName.equals("com.dalmevia.amazon.pigrush")) {
    		Store =  StoreType.Amazon;
    	}
    	
    	Log.d("PigrushActivity", "TargetPlatform set to: " + Store);
    }
    
    public static String getPackageName() {
    	Log.d("PigrushActivity", "getPackageName");
    	
        return PackageName;
    }
    
    /**
     * Returns an empty string while DeviceId is unset.
     */
    public static String getDeviceId() {
    	if(DeviceId != null) {
    		Log.d("PigrushActivity", "getDeviceId: " + DeviceId);
    		return DeviceId;
    	}
    	else {
    		Log.d("PigrushActivity", "getDeviceId is null");
    		return "";
    	}
    }
}
