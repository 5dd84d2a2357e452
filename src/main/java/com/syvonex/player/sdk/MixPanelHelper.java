/*
 * Builds and sends Mixpanel analytics events. Event, property and value names are string
 * constants; getStreamType maps a PlayMode to a property value, Builder gathers properties into a
 * single JSONObject, and track sends an event with or without that object. Builder methods catch
 * JSONException, log it and keep going, so a failed property is simply missing from the result.
 */
package com.syvonex.player.sdk;

import android.util.Log;

import com.mixpanel.android.pixellot.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

class MixPanelHelper {

    public static final String TAG = MixPanelHelper.class.getSimpleName();

    public static final String EVENT_MOTION_CHANGED = "MotionStateChanged";
    public static final String EVENT_SDK_STARTED = "SDKStarted";

    public static final String PROPERTY_VIDEO_TYPE = "VideoType";
    public static final String PROPERTY_STREAM_TYPE = "StreamType";
    public static final String PROPERTY_MOTION_ENABLED = "MotionEnabled";
    /**
     * Key for a duration; withDuration stores the given number unchanged, with no unit conversion.
     */
    public static final String DURATION = "Seconds";

    public static final String PROPERTY_TIMEZONE = "Timezone";

    public static final String PROPERTY_ANDROID_SDK_VERSION = "Android SDK Version";

    /**
     * Event names for time watched, one per play mode.
     */
    public static final String PLAYER_TIME_WATCHED_HD = "PlayerTimeWatchedHD";
    public static final String PLAYER_TIME_WATCHED_PANO = "PlayerTimeWatchedPano";

    public static final String VALUE_LIVE= "Live";
    public static final String VALUE_VOD = "VOD";
    public static final String VALUE_HD = "HD";
    public static final String VALUE_PANO = "Pano";

    public static String getStreamType(PlayMode playMode) {
        String result;
        // HD maps to HD and PANORAMIC to Pano; any other mode gives Undefined, and a null playMode
        // throws NullPointerException at the switch.
        switch (playMode) {
            case HD: {
                result = VALUE_HD;
            }
            break;
            case PANORAMIC: {
                result = VALUE_PANO;
            }
            break;
            default: {
                result = "Undefined";
            }
        }
        return result;
    }

    public static void track(MixpanelAPI mMixPanelApi, String event, JSONObject properties) {
        // Logs the properties before sending them.
        Log.d(TAG, "Track: event:" + event + ". Properties: " + ((properties == null) ? "NULL" :
                properties.toString()));
        // With null properties the event is sent bare, without an empty object.
        if(properties == null){
            mMixPanelApi.track(event);
        }else{
            mMixPanelApi.track(event, properties);
        }
    }


    public static final class Builder {

        /**
         * One JSONObject is shared by all with calls and handed out by build itself, so calls made
         * after build change the object already returned.
         */
        private final JSONObject object;

        public Builder() {
            object = new JSONObject();
        }

        public Builder withDuration(long duration) {
            try {
                object.put(DURATION, duration);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Cant create property for Mixpanel for duration:" + duration);
            }
            return this;
        }

        public Builder withMotions(boolean motionEnabled) {
            try {
                object.put(PROPERTY_MOTION_ENABLED, motionEnabled);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Cant create property for Mixpanel. motionEnabled:" + motionEnabled);
            }
            return this;
        }

        public Builder withStreamType(PlayMode playMode) {
            try {
                // A null playMode throws NullPointerException inside getStreamType, which this
                // JSONException catch does not handle.
                object.put(PROPERTY_STREAM_TYPE, getStreamType(playMode));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Cant create property for Mixpanel for mode:" + playMode.name());
            }
            return this;
        }

        public Builder withVideoType(String videoType) {
            try {
                // With org.json, putting a null videoType removes the key rather than storing
                // null.
                object.put(PROPERTY_VIDEO_TYPE, videoType);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Cant create property for Mixpanel for videoType:" + videoType);
            }
            return this;
        }

        /**
         * Returns the builder's own object, not a copy.
         */
        public JSONObject build() {
            return object;
        }

    }
}
