/*
 * Wraps one PridaVan for Unity, forwarding its listener events as Unity messages; every call made
 * before init is ignored by its null check.
 */
package com.pridavan.onestore;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class PridaVanForUnity{
	private PridaVan pridaVan;
	
	/**
	 * Each call builds a new PridaVan with its own receiver and drops the previous one without
	 * calling destroy.
	 */
	public void init(ContextWrapper context){
		pridaVan = new PridaVan(context);
    	pridaVan.setAdLintener(new ADListener() {
			@Override
			public void onShow() {
				// These go to the Unity object "PridaVanManager", so that object's name and method
				// names must match.
				UnityPlayer.UnitySendMessage("PridaVanManager", "OnShow", "");
			}

			@Override
			public void onPresent(String jsonString) {
				UnityPlayer.UnitySendMessage("PridaVanManager", "OnPresent", jsonString);
			}
    	});
	}
	public void setTest(boolean isTest){
		if(pridaVan != null){
    		pridaVan.setTest(isTest);
    	}
	}
	public void showOfferWall(){
		if(pridaVan != null){
    		pridaVan.showOfferWall();
    	}
	}
	public void destroy(){
		if(pridaVan != null){
    		pridaVan.destroy();
    	}
	}
	public void checkInstallAd(){
		if(pridaVan != null){
    		pridaVan.checkInstallAd();
    	}
	}
}
