/*
 * Holds one ad campaign parsed from a single JSON object. The constructor reads every field at
 * once. The status and repeat values arrive as strings and are parsed to ints. picFile stays null
 * until the ad's image is found on disk. compareTo orders ads by status in descending order.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Comparable<Ad>{
	private String _campaignId, _protocol;

	private int _status;
	private String _iconUrl, _storeUrl, _imageUrlPortrait, _imageUrlLandscape;

	private int _repeat;

	/**
	 * Set by AdManager.cacheAd once the image file for this campaign exists; while null,
	 * canShowInterstitial rejects the ad whenever its file check is enabled.
	 */
	public File picFile = null;

	public static final String CAMPAIGN_ID = "campaign_id";
	public static final String PROTOCOL = "protocol";
	public static final String STATUS = "status";
	public static final String ICON_URL = "icon_url";
	public static final String STORE_URL = "store_url";
	public static final String IMAGE_URL_PORTRAIT = "image_url_portrait";
	public static final String IMAGE_URL_LANDSCAPE = "image_url_landscape";
	public static final String REPEAT = "repeat";
	
	/**
	 * Every key must be present, or getString throws JSONException; a non-numeric status or repeat
	 * string throws NumberFormatException instead.
	 */
	public Ad (JSONObject rowAd) throws JSONException {
		_campaignId = rowAd.getString(Ad.CAMPAIGN_ID);
		_protocol = rowAd.getString(Ad.PROTOCOL);
		_status = Integer.parseInt(rowAd.getString(Ad.STATUS));
		_iconUrl = rowAd.getString(Ad.ICON_URL);
		_storeUrl = rowAd.getString(Ad.STORE_URL);
		_imageUrlPortrait = rowAd.getString(Ad.IMAGE_URL_PORTRAIT);
		_imageUrlLandscape = rowAd.getString(Ad.IMAGE_URL_LANDSCAPE);
		_repeat = Integer.parseInt(rowAd.getString(Ad.REPEAT));
	}
	
	/**
	 * Higher status sorts first: comparing status 2 against status 1 returns -1, so a sort puts
	 * the status-2 ad before the status-1 ad.
	 */
	public int compareTo(Ad ad) {
		if (this._status == ad._status)
			return 0;
		else if (this._status > ad._status)
			return -1;
		else if (this._status < ad._status)
			return 1;
		return 0;
	}

	public String get_campaignId() {
		return _campaignId;
	}

	public int get_status() {
		return _status;
	}

	public String get_storeUrl() {
		return _storeUrl;
	}

	public String get_protocol() {
		return _protocol;
	}

	public int get_repeat() {
		return _repeat;
	}

	public String get_imageUrlPortrait() {
		return _imageUrlPortrait;
	}

	public String get_imageUrlLandscape() {
		return _imageUrlLandscape;
	}
}
