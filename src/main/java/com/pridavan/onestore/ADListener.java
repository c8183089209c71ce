package com.pridavan.onestore;

/**
 * Set with PridaVan.setAdLintener(). onShow() fires when an ad screen opens; onPresent() gets the
 * ad network's answer for an install ad that is now installed.
 */
public interface ADListener {
	public void onShow();
	public void onPresent(String jsonString);
}
