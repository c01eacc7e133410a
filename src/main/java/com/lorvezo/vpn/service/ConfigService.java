/*
 * Wraps the default SharedPreferences with typed getters and setters for strings, longs, booleans
 * and dates, where a date is stored as its millisecond time. Setters refuse an empty key by
 * returning false and write with apply, which does not wait for the disk, while remove writes with
 * commit and returns its result. getInstance builds one shared instance from the first context it
 * is given.
 */
package com.lorvezo.vpn.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvezo.vpn.utils.StringUtil;

import java.util.Date;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class ConfigService {

	public static ConfigService instance;

	public SharedPreferences sp = null;

	public ConfigService(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static ConfigService getInstance(Context context) {
		if (instance == null)
			instance = new ConfigService(context);
		
		return instance;
	}

	public boolean setString(String key, String value) {
		if (StringUtil.isEmpty(key))
			return false;
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.putString(key, value);
		editor.apply();
		return true;
	}

	public String getString(String key) {
		return this.getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		return sp.getString(key, defaultValue);
	}
	
	public Date getDate(String key) {
		return this.getDate(key, null);
	}
	
	// Any stored time below 1 counts as missing, so a missing key (read as 0) or a non-positive
	// time gives the default; for example getDate("loginTime") before any login returns null.
	public Date getDate(String key, Date defaultValue) {
		long time = this.getLong(key);
		if (time < 1) return defaultValue;

		return new Date(time);
	}
	
	// The date must not be null, since its time is read straight away.
	public boolean setDate(String key, Date date) {
		return this.setLong(key, date.getTime());
	}
	
	public boolean setLong(String key, long value) {
		if (StringUtil.isEmpty(key))
			return false;

		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.putLong(key, value);
		editor.apply();
		return true;
	}

	public long getLong(String key) {
		return this.getLong(key, 0);
	}
	
	public long getLong(String key, long defaultValue) {
		return sp.getLong(key, defaultValue);
	}

	public boolean setBoolean(String key, boolean value) {
		if (StringUtil.isEmpty(key))
			return false;

		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.putBoolean(key, value);
		editor.apply();
		return true;
	}

	public boolean getBoolean(String key) {
		return this.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return sp.getBoolean(key, defaultValue);
	}

	public boolean remove(String key) {
		if (StringUtil.isEmpty(key))
			return false;

		// Unlike the setters, this waits for the write and returns whether it succeeded.
		return sp.edit().remove(key).commit();
	}

}
