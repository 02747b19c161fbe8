/*
 * A started Android service that turns each start intent into a spoken alert or, failing that, a
 * notification sound, with optional vibration. onStartCommand reads the extras into fields and
 * builds message. It then either speaks at once or creates a TextToSpeech engine, whose onInit
 * sets the language and progress listener and then speaks. routeAndSpeak chooses the audio mode,
 * speakerphone or Bluetooth SCO routing, and focus, and speak plays the message, raising a low
 * call-stream volume. resetAudio undoes routing, volume and focus after each utterance and on
 * destroy. The static speaking and communicationMode flags let the static getStreamType see the
 * live state.
 */
package com.quatedor.radar.speedcam;

import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.radar.vote.LocaleHelper;
import logging.DebugLogger;

public class TTSService extends Service implements TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    private TextToSpeech tts = null;
    /**
     * text, alertType, speed and sameDirection are overwritten only when their extra is present,
     * so a command that lacks one reuses the last value.
     */
    private String text;
    private String message;
    private int speed;
    private int alertType;
    private boolean sameDirection = true;
    /**
     * 0 means no explicit choice; routeAndSpeak then resolves it from the key_sound_output
     * preference. Values 1, 2 and 3 select the routing branches in routeAndSpeak.
     */
    private int audioOutput;
    /**
     * Result of setLanguage in onInit. It stays 0 until then, and 0 passes routeAndSpeak's
     * language check.
     */
    private int languageStatus;
    private boolean navigating;
    /**
     * Set only on O and later, and kept so that resetAudio can abandon the same request.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Replaced only when a new audio_sound extra parses, and never cleared, so a sound from an
     * earlier command keeps applying to later ones.
     */
    private Uri soundUri;
    private boolean startupSpeech = false;
    private boolean scoRouted;
    /**
     * Static, so getStreamType can read it without an instance. It is cleared in resetAudio and
     * onDestroy.
     */
    private static boolean communicationMode;
    /**
     * A savedVolume of 0 means no boost is pending. Otherwise savedVolume and savedStream hold the
     * level that resetAudio restores.
     */
    private int savedVolume;
    private int savedStream;
    /**
     * Set and cleared by the utterance progress listener, and read by the static getStreamType.
     */
    private static boolean speaking;

    /**
     * Predicts which stream an alert would use for an output choice, without changing any audio
     * state. The result is STREAM_MUSIC unless the SCO conditions hold. Example: with audio_output
     * 1, SCO available off call, a Bluetooth output present and no music playing, the SCO stream
     * is returned. With music playing, STREAM_MUSIC is returned unless speaking and
     * communicationMode are both true.
     */
    public static int getStreamType(Context context, int audio_output) {
        int streamType = AudioManager.STREAM_MUSIC;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With 0, the key_sound_output preference decides, defaulting to "1".
        if (audio_output == 0) {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String output = sharedpreferences.getString(context.getString(R.string.key_sound_output), "1");
            audio_output = Integer.parseInt(output);
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
        boolean carMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        // Car UI mode gets STREAM_MUSIC before any output choice is considered.
        if (carMode) {
            return streamType;
        }
        // Output 3 with any wired, USB, aux or Bluetooth output connected also stays on
        // STREAM_MUSIC.
        if (audio_output == 3 && !isNoHeadsetConnected(context)) {
            return streamType;
        }
        if (audio_output == 2 && audio.isBluetoothScoAvailableOffCall() && TTSService.hasBluetoothAudio(context)) {
            // Bluetooth SCO stream
            streamType = 6;
        } else if (audio_output == 1 && audio.isBluetoothScoAvailableOffCall()
                && TTSService.hasBluetoothAudio(context) &&
                (!audio.isMusicActive() || speaking && communicationMode)) {
            // Bluetooth SCO stream
            streamType = 6;
        }
        return streamType;
    }

    /**
     * Reports whether a Bluetooth output is present. On M and later it scans the output devices
     * for SCO and A2DP types, adding the BLE headset and speaker types from S. Before M it checks
     * whether A2DP or SCO is on. Any exception is reported and counted as connected.
     */
    public static boolean hasBluetoothAudio(Context context) {
        boolean connected = false;
        try {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<Integer> connectedBluetoothDevices = new ArrayList<Integer>(Arrays.asList(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    connectedBluetoothDevices.add(AudioDeviceInfo.TYPE_BLE_HEADSET);
                    connectedBluetoothDevices.add(AudioDeviceInfo.TYPE_BLE_SPEAKER);
                }
                // Each output device is logged up to the first match; the loop stops there.
                for (AudioDeviceInfo deviceInfo : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    DebugLogger.log("AudioDeviceInfo name "+deviceInfo.getProductName()+" type = "+deviceInfo.getType());
                    if (connectedBluetoothDevices.contains(deviceInfo.getType())) {
                        connected = true;
                        break;
                    }
                }
            } else {
                if (manager.isBluetoothA2dpOn() || manager.isBluetoothScoOn()) {
                    connected = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            connected = true;
        }
        return connected;
    }

    /**
     * Only MODE_IN_CALL counts; MODE_IN_COMMUNICATION, which this service sets itself, does not.
     */
    private boolean isInCall(Context context) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * The result is inverted: true only when no Bluetooth, wired, USB, aux or BLE output is found.
     * An exception counts as a connected headset, which makes the result false.
     */
    public static boolean isNoHeadsetConnected(Context context) {
        boolean connected = false;
        try {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<Integer> connectedOutputDevices = new ArrayList<Integer>(Arrays.asList(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_AUX_LINE));
                // The USB headset type is added only from O, and the BLE types only from S, the
                // versions on which they exist.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connectedOutputDevices.add(AudioDeviceInfo.TYPE_USB_HEADSET);
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    connectedOutputDevices.add(AudioDeviceInfo.TYPE_BLE_HEADSET);
                    connectedOutputDevices.add(AudioDeviceInfo.TYPE_BLE_SPEAKER);
                }
                for (AudioDeviceInfo deviceInfo : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    DebugLogger.log("AudioDeviceInfo name "+deviceInfo.getProductName()+" type = "+deviceInfo.getType());
                    if (connectedOutputDevices.contains(deviceInfo.getType())) {
                        connected = true;
                        break;
                    }
                }
            } else {
                if (manager.isWiredHeadsetOn() || manager.isBluetoothA2dpOn() || manager.isBluetoothScoOn()) {
                    connected = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            connected = true;
        }
        return !connected;
    }

    /**
     * Registers a listener for SCO audio state updates. When the state reports connected, it
     * speaks the current message on the call stream unless an utterance is already playing, then
     * unregisters itself. Any other state is only logged, and the receiver stays registered.
     */
    private void registerScoReceiver() {

        registerReceiver(new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {

                int scoAudioState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                DebugLogger.log("Audio SCO state: " + scoAudioState);

                switch (scoAudioState) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        if (!tts.isSpeaking()) {
                            // Passes output 2 whatever audioOutput is. The value only affects
                            // which stream boostVolume checks.
                            speak(true, 2);
                        }
                        try {
                            // An unregister failure is reported and not rethrown, so the broadcast
                            // callback still completes.
                            unregisterReceiver(this);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        break;
                }

            }
        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

    }

    /**
     * A started-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Focus changes are only logged; speech is not paused or ducked in response.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        DebugLogger.log(Integer.toString(focusChange));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleHelper.applySavedLanguage(this);
    }

    @Override
    public void onDestroy() {
        // tts is created lazily, so audio is reset and the engine shut down only if one was made.
        if (tts != null) {
            resetAudio();
            tts.stop();
            tts.shutdown();
        }
        // These flags outlive the instance, so they are cleared for getStreamType and for the next
        // service instance.
        speaking = false;
        scoRouted = false;
        communicationMode = false;
        super.onDestroy();
    }

    /**
     * Called once the engine created in onStartCommand is ready. message is already set by then,
     * so on success the pending text is spoken right away. On failure the ringtone plays instead.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            // Only the language of the default locale is kept, without its country, for the
            // isNotArabic check.
            Locale locale = new Locale(Locale.getDefault().getLanguage());
            tts.setSpeechRate(0.8f);

            // When RadarHelper.isNotArabic returns false, English is used instead of the device
            // locale. setLanguage throwing on the default locale also falls back to English.
            if (RadarHelper.isNotArabic(locale.getLanguage())) {
                try {
                    languageStatus = tts.setLanguage(Locale.getDefault());
                } catch (Exception e) {
                    languageStatus = tts.setLanguage(Locale.ENGLISH);
                }
            } else {
                languageStatus = tts.setLanguage(Locale.ENGLISH);
            }

            // onDone and onError both call resetAudio, which ends each SCO or speakerphone session
            // and restores any boosted volume after every utterance.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    speaking = true;
                }

                @Override
                public void onDone(String utteranceId) {
                    speaking = false;
                    resetAudio();
                }

                @Override
                public void onError(String utteranceId) {
                    speaking = false;
                    resetAudio();
                }
            });

            routeAndSpeak();

        } else {
            playRingtone();
        }

    }

    /**
     * A start intent is either a startup request ("startspeak" true), which speaks detector_ready
     * when voice is on, or an alert whose extras build the message. Either way, speech goes
     * through routeAndSpeak if the engine exists, or through onInit after the engine is created.
     * Exceptions are reported and swallowed, so one bad intent does not stop the service.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // Per-command state is reset so the previous command's output choice is not
                // reused. An output of 0 is resolved from preferences later. savedVolume stays: a
                // boost still speaking is undone when its utterance ends.
                audioOutput = 0;
                LocaleHelper.applySavedLanguage(this);
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // pref_voice defaults to true, and the audio_voice extra overrides it for this
                // command only.
                boolean voice = sharedpreferences.getBoolean(getString(R.string.pref_voice), true);
                if (intent.hasExtra("audio_output")) {
                    audioOutput = intent.getIntExtra("audio_output", 0);
                }
                if (intent.hasExtra("audio_voice")) {
                    voice = intent.getBooleanExtra("audio_voice", true);
                }
                // Read on every command, defaulting to false when the extra is absent.
                navigating = intent.getBooleanExtra("info_is_navgt", false);
                if (intent.hasExtra("startspeak")) {
                    boolean startspeak = intent.getBooleanExtra("startspeak", false);
                    if (startspeak) {
                        // With voice off, a startup request does nothing at all: no speech,
                        // ringtone or vibration.
                        if (voice) {
                            message = getString(R.string.detector_ready);
                            startupSpeech = true;
                            if (tts != null) {
                                routeAndSpeak();
                            } else {
                                tts = new TextToSpeech(this, this);
                            }
                        }
                        return super.onStartCommand(intent, flags, startId);
                    }
                }
                // Cleared so that, on an unsupported language, alerts fall back to the ringtone
                // while startup speech stays silent.
                startupSpeech = false;
                if (intent.hasExtra("text")) {
                    this.text = intent.getStringExtra("text");
                }

                if (intent.hasExtra("tipo")) {
                    this.alertType = intent.getIntExtra("tipo", 0);
                }

                if (intent.hasExtra("speed")) {
                    this.speed = intent.getIntExtra("speed", 0);
                }

                if (intent.hasExtra("sense")) {
                    this.sameDirection = intent.getBooleanExtra("sense", true);
                }

                if (intent.hasExtra("audio_sound")) {
                    if (intent.getStringExtra("audio_sound") != null) {
                        try {
                            soundUri = Uri.parse(intent.getStringExtra("audio_sound"));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

                RadarHelper radarHelper = new RadarHelper(this);
                // A null or empty title, or voice being off, sends the alert to playRingtone
                // instead of speech.
                message = radarHelper.getRadarTitle(this.alertType, this.speed, this.text);

                if (message != null && !message.isEmpty() && voice) {
                    if (!sameDirection) {
                        message = message + " " + getString(R.string.radar_opposite_direction);
                    }
                    // Example: title M with sameDirection false becomes "M <opposite>", then
                    // "<attention>, M <opposite>". The next line doubles it to "<attention>, M
                    // <opposite>. <attention>, M <opposite>", so the alert is spoken twice.
                    message = getString(R.string.radar_attention) + ", " + message;
                    message = message + ". " + message;
                    // The engine exists after the first voice command. Until its onInit runs, the
                    // text waits in message.
                    if (tts != null) {
                        routeAndSpeak();
                    } else {
                        tts = new TextToSpeech(this, this);
                    }

                } else {
                    playRingtone();
                }

                // Alerts vibrate whether they were spoken or rung; startup requests return before
                // reaching this.
                vibrate(intent);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests transient focus: exclusive when sco is true, and otherwise allowing other audio to
     * duck. On O and later, the request carries navigation-guidance speech attributes and is kept
     * in focusRequest. Earlier versions use the stream-based call with streamType.
     */
    private void requestAudioFocus(boolean sco, int streamType) {
        AudioManager am = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        int duration = sco ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest =
                    new AudioFocusRequest.Builder(duration)
                            .setAudioAttributes(mPlaybackAttributes)
                            .setAcceptsDelayedFocusGain(false)
                            .setOnAudioFocusChangeListener(this)
                            .build();
            am.requestAudioFocus(focusRequest);
        } else {
            am.requestAudioFocus(this, streamType, duration);
        }
    }

    private void playRingtone() {
        Uri soundUriDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            // The source is the last audio_sound URI if one was set, otherwise the pref_ringtone
            // preference, otherwise the default notification sound.
            Uri defaultRingtoneUri = soundUri != null ? soundUri : Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_ringtone), soundUriDefault.toString()));
            Ringtone defaultRingtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
            // Nothing plays when no Ringtone can be resolved or the URI equals Uri.EMPTY.
            if (defaultRingtone != null && defaultRingtoneUri != null && !Uri.EMPTY.equals(defaultRingtoneUri)) {
                defaultRingtone.play();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Chooses the mode, route and focus for message, then speaks it. Navigating takes priority.
     * Next, a call or car mode forces normal media output. Then outputs 3, 2 and 1 each try their
     * special route and otherwise fall back to media output. Any exception resets audio.
     */
    private void routeAndSpeak() {
        if (languageStatus != TextToSpeech.LANG_MISSING_DATA && languageStatus != TextToSpeech.LANG_NOT_SUPPORTED) {

            try {

                if (message != null && !message.isEmpty()) {
                    AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    UiModeManager uiModeManager = (UiModeManager) getApplicationContext().getSystemService(UI_MODE_SERVICE);
                    boolean carMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
                    boolean isMusicPlaying = audio.isMusicActive();
                    // Resolved at most once per command, because onStartCommand resets audioOutput
                    // to 0. Example: a stored "2" gives 2, while an unparsable value falls back to
                    // 1.
                    if (audioOutput == 0) {
                        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String output = sharedpreferences.getString(getString(R.string.key_sound_output), "1");
                        try {
                            audioOutput = Integer.parseInt(output);
                        } catch (Exception e) {
                            audioOutput = 1;
                            e.printStackTrace();
                        }
                    }
                    // While navigating, speech always uses the media stream, normal mode and
                    // duckable focus, whatever audioOutput says.
                    if (navigating) {
                        scoRouted = false;
                        communicationMode = false;
                        audio.setMode(AudioManager.MODE_NORMAL);
                        requestAudioFocus(false, AudioManager.STREAM_MUSIC);
                        speak(false, audioOutput);
                        return;
                    }
                    if (!isInCall(getApplicationContext()) && !carMode) {
                        // Output 3 with a headset present sends speech to the loudspeaker. It uses
                        // communication mode with speakerphone on, drops any active SCO link,
                        // takes exclusive focus and uses the call stream.
                        if (audioOutput == 3 && !isNoHeadsetConnected(getApplicationContext())) {
                            scoRouted = true;
                            communicationMode = true;
                            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audio.setSpeakerphoneOn(true);
                            if (audio.isBluetoothScoOn()) {
                                audio.stopBluetoothSco();
                                audio.setBluetoothScoOn(false);
                            }
                            requestAudioFocus(true, AudioManager.STREAM_VOICE_CALL);
                            speak(true, audioOutput);
                        } else if (audioOutput == 2 && audio.isBluetoothScoAvailableOffCall() && TTSService.hasBluetoothAudio(getApplicationContext())) {
                            // Output 2 requires SCO available off call and a Bluetooth output. If
                            // SCO is already on, speech starts at once. Otherwise
                            // registerScoReceiver waits for the connected update, and it is
                            // registered before startBluetoothSco so that it is in place when that
                            // update arrives.
                            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            scoRouted = true;
                            communicationMode = true;
                            if (audio.isBluetoothScoOn()) {
                                speak(true, 2);
                            } else {
                                registerScoReceiver();
                            }
                            // SCO is started here even when it is already on.
                            audio.setBluetoothScoOn(true);
                            audio.startBluetoothSco();
                            requestAudioFocus(true, AudioManager.STREAM_VOICE_CALL);
                        } else if (audioOutput == 1 && audio.isBluetoothScoAvailableOffCall() && (!isMusicPlaying || tts.isSpeaking() && scoRouted) && TTSService.hasBluetoothAudio(getApplicationContext())) {
                            // SCO only when no music plays, or while an SCO-routed utterance is still speaking
                            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            scoRouted = true;
                            communicationMode = true;
                            if (audio.isBluetoothScoOn()) {
                                speak(true,1);
                            } else {
                                registerScoReceiver();
                            }
                            audio.setBluetoothScoOn(true);
                            audio.startBluetoothSco();
                            // Unlike output 2, output 1 on SCO asks for duckable, non-exclusive
                            // focus.
                            requestAudioFocus(false, AudioManager.STREAM_VOICE_CALL);
                        } else {
                            // This fallback covers outputs 1 and 2 without usable SCO and output 3
                            // with no headset: normal mode on the media stream. Output 2 still
                            // takes exclusive focus.
                            scoRouted = false;
                            communicationMode = false;
                            audio.setMode(AudioManager.MODE_NORMAL);
                            if (audioOutput == 2) {
                                requestAudioFocus(true, AudioManager.STREAM_MUSIC);
                                speak(false, 2);
                            } else {
                                requestAudioFocus(false, AudioManager.STREAM_MUSIC);
                                speak(false, 1);
                            }
                        }
                    } else {
                        // During a call or in car mode, no SCO or speakerphone route is attempted.
                        scoRouted = false;
                        communicationMode = false;
                        audio.setMode(AudioManager.MODE_NORMAL);
                        if (audioOutput == 2) {
                            requestAudioFocus(true, AudioManager.STREAM_MUSIC);
                        } else {
                            requestAudioFocus(false, AudioManager.STREAM_MUSIC);
                        }
                        speak(false, audioOutput);
                    }
                }
            }catch (Exception e){
                // A routing failure resets audio so that a half-applied mode, SCO link or volume
                // change is undone.
                e.printStackTrace();
                resetAudio();
            }
        } else {
            // With missing or unsupported language data, startup speech stays silent and alerts
            // ring instead.
            if(!startupSpeech) {
                playRingtone();
            }
        }
    }

    /**
     * Undoes what routeAndSpeak and boostVolume may have changed. It runs after each utterance, on
     * speak or routing failure, and on destroy. The flags are cleared first, so getStreamType
     * stops reporting communication mode.
     */
    private void resetAudio(){
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        scoRouted = false;
        communicationMode = false;
        // SCO is stopped only for outputs 1 and 2, the only ones that start it.
        if((audioOutput == 1 || audioOutput == 2) && audioManager.isBluetoothScoOn()){
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        // savedVolume is reset to 0 after restoring, so later calls leave the volume alone.
        if(savedVolume != 0){
            audioManager.setStreamVolume(savedStream, savedVolume, 0);
            savedVolume = 0;
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Output 3 turned the speakerphone on. On S and later, clearCommunicationDevice is used
        // instead of setSpeakerphoneOn(false).
        if(audioOutput == 3) {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        }
        // focusRequest is set only on O and later, so older versions abandon focus by listener.
        if(focusRequest != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }else{
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Speaks message with QUEUE_FLUSH, dropping anything still queued, under a fixed utterance id
     * that the progress listener's callbacks depend on. With useStream true it plays on
     * STREAM_VOICE_CALL, where the SCO and speakerphone routes play, after calling boostVolume.
     * Otherwise it plays on STREAM_MUSIC. Lollipop and later pass the parameters in a Bundle, and
     * older versions in a string map. Errors reset audio.
     */
    private void speak(boolean useStream,int audioOption){
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "213");
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
                if (useStream) {
                    bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL);
                    // The boost happens before speaking, so the alert starts at the raised level.
                    boostVolume(useStream, audioOption);
                } else {
                    bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                }
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, "213");
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "213");
                if (useStream) {
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                    boostVolume(useStream, audioOption);
                } else {
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                }
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            resetAudio();
        }
    }

    /**
     * Acts only when callStream is true. If the stream from getStreamType is below 80% of its
     * maximum, its level and stream are saved for resetAudio and it is raised to the maximum.
     * Example: 5 of 15 is 0.33, which is below 0.8, so 5 is saved and the volume becomes 15. At 13
     * of 15, which is 0.87, nothing changes.
     */
    private void boostVolume(boolean callStream,int audio_output){
        double threshold = callStream ? 0.8 : 0.6;
        double volume = callStream ? 1 : 0.6;
        if(callStream){
            AudioManager amanager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // On fixed-volume devices, nothing is changed or saved.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && amanager.isVolumeFixed()){
                return;
            }
            int streamType = TTSService.getStreamType(getApplicationContext(),audio_output);
            if(((double) amanager.getStreamVolume(streamType) / (double) amanager.getStreamMaxVolume(streamType) < threshold)){
                // A second boost on the same stream before reset does not overwrite this, because
                // the stream is then at its maximum and above the threshold.
                savedVolume = amanager.getStreamVolume(streamType);
                savedStream = streamType;
                try{
                    amanager.setStreamVolume(streamType,(int) (amanager.getStreamMaxVolume(streamType) * volume),0);
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * pref_vibrate defaults to false, and the audio_vibrate extra overrides it for this command.
     * Failures are only reported.
     */
    private void vibrate(Intent intent) {
        try {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableVibrate = sharedpreferences.getBoolean(getString(R.string.pref_vibrate), false);
            if (intent != null && intent.hasExtra("audio_vibrate")) {
                enableVibrate = intent.getBooleanExtra("audio_vibrate", false);
            }
            if (enableVibrate) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 4 seconds
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(4000, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(4000);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
