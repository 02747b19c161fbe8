/*
 * Shows a volume control for the stream that TTSService reports for alerts. A SeekBar writes its
 * position straight to that stream. A ContentObserver on system settings moves the bar back into
 * line when the volume is changed anywhere else. The play button starts TTSService with a sample
 * speed-camera alert so the user can hear the level they chose.
 */
package com.quatedor.radar.speedcam.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.TTSService;
import com.quatedor.radar.speedcam.mapbox.R;

public class VolumeAlert extends AppCompatActivity {

    class VolumeObserver extends ContentObserver {
        VolumeObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange (boolean selfChange) {
            super.onChange(selfChange);
            int current = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(streamType);
            // setProgress fires the seek bar listener, which writes the same level back to the
            // stream.
            getAlertBar().setProgress(current);
        }
    }

    private VolumeObserver volumeObserver;
    private SeekBar volumeBar;
    private ImageButton playButton;
    private boolean testPlaying;
    /**
     * STREAM_MUSIC holds only until onCreate replaces it with the stream TTSService chooses.
     */
    int streamType = AudioManager.STREAM_MUSIC;

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(streamType, progress, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
    }

    private View.OnClickListener createPlayListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(VolumeAlert.this, TTSService.class);
                intent.putExtra("text", "Speed camera 50");
                intent.putExtra("tipo", 1);
                intent.putExtra("speed", 50);
                intent.putExtra("flash", true);
                startService(intent);
                // The toast appears only until testing is set. Later taps still replay the sample
                // alert but show no toast.
                if(!isTesting()){
                    setTesting(true);
                    Toast.makeText(VolumeAlert.this, getString(R.string.playingTest), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.correct_toolbar);
        Drawable drawable = VectorDrawableCompat.create(getResources(),R.drawable.ic_volume_up_black_24dp, null);
        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_yellow));
        toolbar.setTitle(getString(R.string.volumeLow));
        setSupportActionBar(toolbar);
    }

    public void exit (View view){
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_alert);
        volumeBar = findViewById(R.id.alert_bar);
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The max must be applied to the bar before the progress, so the bar's range is 0 to the
        // stream's own maximum when the current level is set.
        streamType = TTSService.getStreamType(getApplicationContext(), 0);
        int max = mgr.getStreamMaxVolume(streamType);
        int current = mgr.getStreamVolume(streamType);
        volumeBar.setMax(max);
        volumeBar.setProgress(current);
        volumeBar.setOnSeekBarChangeListener(createSeekBarListener());
        // The Handler is created on the main thread, so onChange runs there and can update the
        // SeekBar directly.
        volumeObserver = new VolumeObserver(new Handler());
        getApplicationContext().getContentResolver().
                registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        // Hardware volume keys pressed on this screen adjust the same stream that the bar
        // controls.
        setVolumeControlStream(streamType);
        setupToolbar();
        playButton = findViewById(R.id.play_button);
        findViewById(R.id.play_button).setOnClickListener(createPlayListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(volumeObserver != null) {
            getApplicationContext().getContentResolver().
                    unregisterContentObserver(volumeObserver);
        }
    }

    SeekBar getAlertBar() {
        return volumeBar;
    }

    boolean isTesting (){
        return testPlaying;
    }

    void setTesting (boolean testing) {
        testPlaying = testing;
    }

}
