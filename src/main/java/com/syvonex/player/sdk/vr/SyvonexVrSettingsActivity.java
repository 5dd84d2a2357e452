/*
 * A screen with two seek bars that edit a stored sensitivity and a time value in milliseconds
 * through Prefs. Each bar's listener updates its label and writes to Prefs only on user changes,
 * so the initial programmatic setProgress calls store nothing. The sensitivity bar maps linearly
 * onto 1 to 2, while the time bar stores its progress plus 500 ms.
 */
package com.syvonex.player.sdk.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvonex.player.sdk.R;
import com.syvonex.player.sdk.vr.utils.Prefs;

public class SyvonexVrSettingsActivity extends Activity {
    /**
     * The range the sensitivity bar maps onto: progress 0 gives 1 and a full bar gives 2.
     */
    public static final float MIN_SENSITIVITY = 1;
    public static final float MAX_SENSITIVITY = 2;

    private Prefs prefs;

    SeekBar sensitivitySeekBar;
    TextView sensitivityLabel;

    SeekBar timeSeekBar;
    TextView timeLabel;



    public static Intent createIntent(Context context) {
        return new Intent(context, SyvonexVrSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = Prefs.from(this);

        sensitivitySeekBar = (SeekBar) findViewById(R.id.sensitivitySeekBar);
        sensitivityLabel = (TextView) findViewById(R.id.sensitivityLabel);

        timeSeekBar = (SeekBar) findViewById(R.id.timeSeekBar);
        timeLabel = (TextView) findViewById(R.id.timeLabel);


        // The stored value, or the activity's default when none is stored.
        float sensitivity = prefs.getSensitivity(SyvonexVrActivity.DEFAULT_THRESSHOLD);

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the raw bar progress, not the mapped sensitivity.
                sensitivityLabel.setText(String.valueOf(progress));
                if (fromUser) {
                    // user-driven change
                    prefs.putSensitivity(progressToSensitivity(progress, seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener is attached, so the change can update the label; fromUser is
        // false here, so nothing is written back.
        int progress = sensitivityToProgress(sensitivity, sensitivitySeekBar.getMax());
        sensitivitySeekBar.setProgress(progress);





        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The offset makes 500 ms the shortest stored time; progress 2000 stores 2500
                    // and shows "2.5 sec".
                    progress += 500;
                }

                int progressTime = progress;
                String formattedTime = formatTime(progressTime);
                timeLabel.setText(formattedTime);

                if (fromUser) {
                    prefs.putProgressTime(progressTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int progressTime = prefs.getProgressTime(SyvonexVrActivity.DEFAULT_PROGRESS);
        // The stored time includes the 500 ms offset, so the bar gets it back without the offset
        // and the label shows the stored time.
        timeSeekBar.setProgress(progressTime - 500);
        // Runs after setProgress, whose listener call sees the bar value without the offset, so
        // this overwrites that label text.
        timeLabel.setText(formatTime(progressTime));



    }

    /**
     * The time label's text, in seconds: 2500 ms gives "2.5 sec".
     */
    private static String formatTime(int timeMs) {
        // Formats with the default locale, so the decimal separator follows the device language.
        return String.format("%.1f sec", timeMs / 1000f);
    }

    /**
     * A linear map from bar position to sensitivity; progress 50 of max 100 gives 0.5 * 1 + 1 =
     * 1.5.
     */
    private float progressToSensitivity(float progress, float max) {
        return (progress / max) * (MAX_SENSITIVITY - MIN_SENSITIVITY) + MIN_SENSITIVITY;
    }

    private int sensitivityToProgress(float currentSensitivity, int maxProgress) {
        // The inverse of progressToSensitivity, truncated by the int cast; 1.5 with max 100 gives
        // 50, and 1.257 gives 25.
        return (int) (((currentSensitivity - MIN_SENSITIVITY) / (MAX_SENSITIVITY - MIN_SENSITIVITY)) * maxProgress);
    }
}
