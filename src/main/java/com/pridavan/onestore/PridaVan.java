/*
 * Runs a client for an ad server: the constructor keeps the package name as key, records the start
 * time in seconds, registers a package broadcast receiver and then calls init. init looks up the
 * advertising ID in the background, sends a join request, saves the returned "front" and "close"
 * URLs and opens "front" through showAd. showAd refreshes the ID, then starts ADScreen with the
 * URL and the test flag and calls the listener's onShow. checkInstallAd and destroy call
 * util.connect on the caller's thread. State is shared through util config keys: "key", "ADID",
 * "front", "close" and "cpi_log".
 */
package com.pridavan.onestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

import org.json.JSONObject;

public class PridaVan {
	public static final String VERSION = "1.0";
	protected static boolean IS_DEBUG = false;
	/**
	 * Starts true, so ADScreen receives isTest true until setTest(false) is called.
	 */
	protected static boolean IS_TEST = true;
	
	private Context context;
	private ADListener adListener;
	private PackageReceiver packageReceiver;
	private Utility util;
	
	private String key;
	/**
	 * Whole seconds, truncated: 5250 ms gives 5.250, cast to 5.
	 */
	private int createTime;
	
	public PridaVan(ContextWrapper context){
		Utility.log("PridaVan.init();");
		
		// allow network calls on the main thread
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		this.context = context;	
		this.util = Utility.getInstance(context.getBaseContext());
		this.createTime = (int)( System.currentTimeMillis() / 1000.0);
		// Saved to config here and sent as "key" with the join, packageAdded and play requests.
		this.key = context.getPackageName();
		util.setConfig("key", key);
		
		packageReceiver = new PackageReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		// destroy unregisters it through this same context; a second destroy would unregister
		// twice, which Android rejects with IllegalArgumentException.
		this.context.registerReceiver(packageReceiver, filter);
		
		// Must run last, because the background task reads util, key and context.
		init();
	}
	
	/**
	 * IS_TEST is static, so this changes it for every instance. It is read when an ad screen is
	 * launched and sent as "test" with every request.
	 */
	public void setTest(boolean isTest){
		IS_TEST = isTest;
	}
	
	protected void init(){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String ADID = null;
				// Before Gingerbread util.getUUID stands in for the advertising ID; if the Play
				// Services lookup throws, ADID stays null and null is stored.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { 
					ADID = util.getUUID(); 
				} else {
					try{
						// getAdvertisingIdInfo may not be called on the main thread, which is why
						// it runs inside doInBackground.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						if(adInfo != null){
							ADID = adInfo.getId();
						}
					}catch(Exception e){
						util.printStackTrace(e);
					}
				}
				util.setConfig("ADID", ADID);
				Utility.log("Set ADID ; " + ADID);
				
				HashMap<String, String> httpParams = util.getDefaultParams();
				httpParams.put("mode", "join");
				httpParams.put("key", key);
				// The join request runs here, off the main thread, and its answer goes to onPostExecute.
				return Utility.requestServer(util.getApiUrl(), httpParams);
			}
			protected void onPostExecute (String response){
				Utility.log("ADID : " + util.getConfig("ADID"));
				
				// A null or empty response leaves the stored "front" and "close" unchanged.
				if(response != null && !response.equals("")){
					try {
						JSONObject json = new JSONObject(response);
						String front = json.getString("front");
						// getString throws if a key is missing; both reads come before either
						// setConfig, so a missing "close" also leaves "front" unsaved.
						String close = json.getString("close");
						
						util.setConfig("front", front);
						util.setConfig("close", close);
						
						if(front != null && !front.equals("")){
							showAd(front);
						}
					} catch (Exception e) {
						util.printStackTrace(e);
					}
				}
			}
		};
		task.execute();
	}
	
	
	/**
	 * Reads the ID again on every call; the activity starts only after that lookup ends and "ADID"
	 * is refreshed.
	 */
	private void showAd(final String url){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String ADID = null;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { 
					ADID = util.getUUID(); 
				} else {
					try{
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						if(adInfo != null){
							ADID = adInfo.getId();
						}
					}catch(Exception e){
						util.printStackTrace(e);
					}
				}
				util.setConfig("ADID", ADID);
				Utility.log("Set ADID ; " + ADID);
				return ADID;
			}
			protected void onPostExecute (String adid){
				Intent intent = new Intent();
				intent.setClass(context.getApplicationContext(), ADScreen.class);
				intent.putExtra("url", url);
				intent.putExtra("isTest", IS_TEST);
				context.startActivity(intent);
				
				// Fires as soon as startActivity is requested, not when the screen is shown.
				if(adListener != null){
					adListener.onShow();
				}
			}
		};
		task.execute();
	}
	
	public void showOfferWall(){
		showAd("http://offers.example/offerwall/");
	}
	
	public void setAdLintener(ADListener adListener){
		this.adListener = adListener;
	}
	
	public ADListener getAdListener(){
		return this.adListener;
	}
	
	
	/**
	 * cpi_log holds newline-separated package names. Blank entries are dropped. Installed packages
	 * are reported once and removed. Missing ones, and ones whose report failed, are kept for a
	 * later check.
	 */
	public void checkInstallAd(){
		String logStr = util.getConfig("cpi_log");
		if(logStr == null || logStr.equals("")){
			Utility.log("Install log is empty : " + logStr);
			return;
		}else{
			logStr = logStr.trim();
			// Blank lines such as the middle of "a\n\nb" give empty entries, which the loop skips.
			String[] packages = logStr.split("\n");
			String newLog = "";
			
			Utility.log("Install log : " + logStr);
			Utility.log("Install log size : " + packages.length);
			
			for(int i = 0; i<packages.length; i++){
				String packageName = packages[i];
				if(packageName == null || packageName.trim().equals("")){
					continue;
				}
				packageName = packageName.trim();
				if(!util.isPackageInstalled(packageName)){
					// Each kept entry gets a leading newline, e.g. "\nb\nc"; the trim on the next
					// call turns it into "b\nc".
					newLog += "\n" + packageName;
					continue;
				}
				
				HashMap<String, String> params = util.getDefaultParams();
				params.put("mode", "packageAdded");
				params.put("key", key);
				params.put("packageName", packageName);
				String response = util.connect(util.getApiUrl(), params);
				// A null response is taken as a failure and keeps the entry; an empty string
				// counts as reported, drops the entry and skips the listener.
				if(response == null){
					newLog += "\n" + packageName;
					continue;
				}
				if(!response.equals("")){
					try {
						if(adListener != null){
							adListener.onPresent(response);
						}
					} catch (Exception e) {
						util.printStackTrace(e);
					}
				}
			}
			// If every entry was reported, newLog is empty and the next call returns at the empty
			// check.
			util.setConfig("cpi_log", newLog);
		}
	}
	
	public void destroy(){
		Utility.log("PridaVan.destroy();");
		
		if(packageReceiver != null){
			context.unregisterReceiver(packageReceiver);
		}
		String close = util.getConfig("close");
		if(close != null && !close.equals("")){
			// showAd is asynchronous, so context must still be usable after destroy returns.
			showAd(close);
		}
		
		HashMap<String, String> params = util.getDefaultParams();
		params.put("mode", "play");
		params.put("key", key);
		params.put("createTime", createTime + "");
		// Both times are in whole seconds, so for 1000 and 1600 the difference of 600 is the
		// session length in seconds.
		params.put("destroyTime", ((int)( System.currentTimeMillis() / 1000.0)) + "");
		
		util.connect(util.getApiUrl(), params);
	}
	
	public class PackageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For data "package:com.x" this yields "com.x"; the receiver only logs and never
			// changes cpi_log.
			String packageName = intent.getData().getSchemeSpecificPart();
			
			if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
				Utility.log("Package Added : " + packageName);
			}else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
				Utility.log("Package Removed : " + packageName);
			}else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)){
				Utility.log("Package Replaced : " + packageName);
			}
		}
	}
}
