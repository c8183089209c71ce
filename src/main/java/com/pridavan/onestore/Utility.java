/*
 * Wraps device-identity lookups, a key/value settings table and HTTP requests to one fixed API
 * address behind a single lazily created instance. The first call to getInstance fixes the Context
 * that every later lookup uses. The connect overloads run requestServer on an AsyncTask and block
 * until it returns. getDefaultParams gathers device identifiers and build flags into the parameter
 * map sent with requests. Settings go through getConfig, getConfigs and setConfig, which addCpiLog
 * uses to keep a newline-separated list of packages.
 */
package com.pridavan.onestore;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Utility {
	private static final String API_URL = "https://api.adnetwork.example/api/";
	private static Utility util = null;
	private Context context = null;
	private Utility(Context _context){
		context = _context;
	}
	/**
	 * The Context from the first call is kept for good; arguments passed on later calls are
	 * ignored.
	 */
	public static Utility getInstance(Context _context){
		if(util == null){
			util = new Utility(_context);
		}
		return util;
	}
	public String getApiUrl(){
		return API_URL;
	}
	/**
	 * Calling get() blocks the caller's thread until the request finishes. An exception here gives
	 * "", while a failed request inside requestServer gives null.
	 */
	protected String connect(String url){
		String result = "";
		try{
			result = new HttpAccess().execute(new String[]{url}).get();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Only the part after "?" is read, so "x?a=1&b=2" posts a=1 and b=2. Because a map is always
	 * passed on, the request is a POST.
	 */
	protected String connect(String url, String urlQuery){
		Uri u = Uri.parse(urlQuery);
		HashMap<String, String> params = new HashMap<String, String>();
		for(String key : u.getQueryParameterNames()){
			if(key != null){
				String val = u.getQueryParameter(key);
				if(val != null){
					params.put(key, val);
				}
			}
		}
		return connect(url, params);
	}
	/**
	 * Setting post data, even an empty map, makes requestServer send a POST instead of a GET.
	 */
	protected String connect(String url, HashMap<String, String> params){
		String result = "";
		try{
			HttpAccess http = new HttpAccess();
			http.setPostData(params);
			result = http.execute(new String[]{url}).get();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * A null active network gives false, and so does one that is available but not connected.
	 */
	public boolean isOnline(){
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	public String getDeviceId(){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public String getImei(){
		String result = "";
		try{
			// Any exception, a missing permission included, leaves "". The method can still return
			// null if getDeviceId returns it.
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager.getDeviceId();
		}catch(Exception e){}
		return result;
	}
	public String getMacAddress(){
		String result = "";
		try{
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			result = wInfo.getMacAddress();
		}catch(Exception e){}
		return result;
	}
	// Normalizes the last 9 digits of the line number to a local format; falls back to all zeros
	public String getMobileNo(){
		String result = "00000000000";
		try{
			TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
			String tmpNo = tMgr.getLine1Number();
			if(tmpNo == null) tmpNo = "";
			int len = tmpNo.length();
			// For example, "5551234567" keeps "551234567" and becomes "0551234567". Numbers
			// shorter than nine characters keep the all-zero default.
			if(len >= 9){
				result = tmpNo.substring(len - 9);
				if(result.startsWith("0")) result = "01" + result;
				else result = "0" + result;
			}
		}catch(Exception e){}
		return result;
	}
	public String getUUID(){
		// Builds 15 characters: "35" and then one digit for each of thirteen Build fields, that
		// field's length mod 10. A BRAND of 7 characters adds 7, and one of 12 adds 2.
		String uuid = "35" +
			(Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + 
			(Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + 
			(Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + 
			(Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + 
			(Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + 
			(Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + 
			(Build.USER.length() % 10);
		return uuid;
	}
	HashMap<String, String> getDefaultParams(){
		// A fresh map on each call lets callers such as printStackTrace add keys without side
		// effects. "uuid" is null until the ADID setting exists, and requestServer then sends it
		// as an empty value.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sdkVersion", PridaVan.VERSION);
		params.put("country", Locale.getDefault().getLanguage());
		params.put("device", getDeviceId());
		params.put("number", getMobileNo());
		params.put("imei", getImei());
		params.put("macAddress", getMacAddress());
		params.put("version", Build.VERSION.RELEASE);
		params.put("uuid", getConfig("ADID"));
		params.put("debug", PridaVan.IS_DEBUG ? "1" : "0");
		params.put("test", PridaVan.IS_TEST ? "1" : "0");
		
		return params;
	}
	static void log(String str){
		if(PridaVan.IS_DEBUG){
			Log.d("CROSS-ADS", str);
		}
	}
	protected boolean isPackageInstalled(String targetPackage){
		// Only NameNotFoundException turns the result to false; any found package counts as
		// installed.
		boolean result = true;
		try{
			context.getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		}catch(PackageManager.NameNotFoundException e){
			result = false;
		}
		return result;
	}
	protected static String getPackagenameFromUrl(String targetUrl){
		Uri url = Uri.parse(targetUrl);
		// Returns null when the URL has no "package" query parameter.
		return url.getQueryParameter("package");
	}
	// Appends the package to the newline-separated "cpi_log" setting unless it is already there
	protected boolean addCpiLog(String packageName){
		boolean result = false;
		String cpiLog = getConfig("cpi_log");
		if(cpiLog == null) cpiLog = "";
		// The duplicate check compares trimmed lines, and a match returns true without writing. A
		// stored "a\nb" plus "c" becomes "a\nb\nc". An empty log plus "c" becomes "\nc", which the
		// trim turns into "c".
		String[] logs = cpiLog.split("\n");
		for(int i = 0; i < logs.length; i++){
			if(packageName.equals(logs[i].trim())){
				log("Exists cpi log : " + packageName);
				return true;
			}
		}
		cpiLog = cpiLog.trim();
		result = setConfig("cpi_log", (cpiLog + "\n" + packageName).trim());
		log("Add cpi log : " + packageName + " / " + result);
		return result;
	}
	public void printStackTrace(Exception e){
		// Acts only in debug builds. The report holds the message followed by one frame per line,
		// and a plain thread sends it so the caller is not held up by the request.
		if(PridaVan.IS_DEBUG){
			log("printStackTrace");
			String msg = "";
			StackTraceElement[] t = e.getStackTrace();
			for(int i = 0; i < t.length; i++){
				msg += t[i] + "\n";
			}
			msg = e.getMessage() + "\n" + msg;
			final HashMap<String, String> httpParams = getDefaultParams();
			httpParams.put("mode", "error");
			httpParams.put("error", e.getMessage());
			httpParams.put("stackTrace", msg);
			new Thread(new Runnable(){
				@Override
				public void run() {
					requestServer(getApiUrl(), httpParams);
				}
			}).start();
			e.printStackTrace();
		}
	}
	protected boolean addConfig(String key, String val){
		boolean result = false;
		NTHSQLiteHelper dbHelper = NTHSQLiteHelper.getInstance(context);
		ContentValues value = new ContentValues();
		value.put("key", key);
		value.put("val", val);
		// insert returns the new row id, so any value above zero counts as success.
		result = (dbHelper.insert(NTHSQLiteHelper.TBL_SETTING, null, value) > 0);
		return result;
	}
	protected boolean setConfig(String key, String val){
		boolean result = false;
		NTHSQLiteHelper dbHelper = NTHSQLiteHelper.getInstance(context);
		Cursor cursor = dbHelper.query(NTHSQLiteHelper.TBL_SETTING,
				new String[]{"key","val"},
				"key = ?",
				new String[]{key},
				null, null, null);
		// Updates the existing row for the key, or inserts through addConfig when there is none.
		// The cursor is closed in both branches before the write.
		if(cursor.getCount() == 0 || !cursor.moveToFirst()){
			cursor.close();
			result = addConfig(key, val);
		}else{
			cursor.close();
			ContentValues value = new ContentValues();
			value.put("val", val);
			result = (dbHelper.update(NTHSQLiteHelper.TBL_SETTING, value, "key = ?", new String[]{key}) > 0);
		}
		return result;
	}
	protected ArrayList<String> getConfigs(String key){
		NTHSQLiteHelper dbHelper = NTHSQLiteHelper.getInstance(context);
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = dbHelper.query(NTHSQLiteHelper.TBL_SETTING,
				new String[]{"key","val"},
				"key = ?",
				new String[]{key},
				null, null, null);
		// Collects every row for the key in cursor order and skips null values. A key with no rows
		// gives an empty list.
		if(cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				try{
					if(cursor.getString(1) != null){
						result.add(cursor.getString(1));
					}		
				}catch(Exception e){
					printStackTrace(e);
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	protected String getConfig(String key){
		ArrayList<String> result = getConfigs(key);
		// Returns the first stored value, or null when the key has none.
		return result.isEmpty() ? null : result.get(0);
	}
	
	/**
	 * Carries the optional post data into the background task. setPostData must be called before
	 * execute, and a null mData means a GET.
	 */
	protected static class HttpAccess extends AsyncTask<String, String, String>{
		private HashMap<String, String> mData = null;
		public void setPostData(HashMap<String, String> data){
			mData = data;
		}
		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			return requestServer(url, mData);
		}
	}
	// Sends a POST with form-encoded params when given, otherwise a GET; returns null on failure
	protected static String requestServer(String url, HashMap<String, String> params){
		String result = null;
		HttpURLConnection conn = null;
		try{
			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
			// Connecting and reading each time out after five seconds. Any exception leaves the
			// result null, and the finally block disconnects either way.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if(params != null){
				String p = "";
				Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pair = it.next();
					String val = "";
					if(pair.getValue() != null) val = pair.getValue();
					// Each pair is prefixed with "&", so {a=1} gives the body "&a=1". Values are
					// URL-encoded with UTF-8 and keys are written as they are.
					p += "&" + pair.getKey() + "=" + URLEncoder.encode(val, "UTF-8");
				}
				log("URL : " + url + p);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", Integer.toString(p.getBytes().length));
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(p);
				wr.flush();
				wr.close();
			}else{
				conn.setRequestMethod("GET");
			}
			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			String line = null;
			// Each line read is appended with '\n', so a non-empty response always ends in a
			// newline.
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\n');
			}
			rd.close();
			log("Response : " + response.toString());
			result = response.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			if(conn != null) conn.disconnect();
		}
		return result;
	}
}
