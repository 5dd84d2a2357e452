/*
 * Reads and writes a few player settings in the app's default SharedPreferences: sensitivity, zoom
 * level, zoom index and progress time. An instance can only be obtained through from(context),
 * which binds the store. Each put writes asynchronously with apply. Each get returns the caller's
 * default when the key is absent.
 */
package com.syvonex.player.sdk.vr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
  public static final String PREFS_ZOOM_INDEX = "zoom_index";
  /**
   * The zoom level and the zoom index use separate keys, so the float level and the int index are
   * stored independently of each other.
   */
  public static final String PREFS_ZOOM = "Zoom";
  public static final String PREFS_PROGRESS_TIME = "ProgressTime";
  public static final String SENSITIVITY = "Sensitivity";
  private SharedPreferences prefs;

  /**
   * Private so that the prefs field is always set, by from, before any getter or setter runs.
   */
  private Prefs() {
  }

  public static Prefs from(Context context)  {
    Prefs p = new Prefs();
    p.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return p;
  }

  public void putSensitivity(float sensitivity) {
    prefs.edit().putFloat(SENSITIVITY, sensitivity).apply();
  }

  public float getSensitivity(float defaultValue) {
    return prefs.getFloat(SENSITIVITY, defaultValue);
  }

  public void putZoomLevel(float zoom) {
    prefs.edit().putFloat(PREFS_ZOOM, zoom).apply();
  }

  public float getZoomLevel(float defaultValue) {
    return prefs.getFloat(PREFS_ZOOM, defaultValue);
  }

  public void putZoomLevelIndex(int index) {
    prefs.edit().putInt(PREFS_ZOOM_INDEX, index).apply();
  }

  public int getZoomLevelIndex(int defaultValue) {
    return prefs.getInt(PREFS_ZOOM_INDEX, defaultValue);
  }

  public int getProgressTime(int defaultValue) {
    return prefs.getInt(PREFS_PROGRESS_TIME, defaultValue);
  }

  public void putProgressTime(int value) {
    prefs.edit().putInt(PREFS_PROGRESS_TIME, value).apply();
  }
}
