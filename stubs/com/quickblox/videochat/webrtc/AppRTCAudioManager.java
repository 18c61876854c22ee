// Stand-in for the QuickBlox AppRTCAudioManager, written for this app: picks the audio device
// of a call (earpiece, speaker, wired headset) and routes it with the system AudioManager.
// init() listens for Intent.ACTION_HEADSET_PLUG ("state" 1 = plugged, "microphone" 1 = has a
// microphone), tells the wired-headset listener and selects WIRED_HEADSET while one is plugged
// (the default device otherwise). close() stops that and restores the audio mode and speakerphone
// that init() found.
package com.quickblox.videochat.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/**
 * Only the wired headset is watched here, and the stub never picks BLUETOOTH or EARPIECE by
 * itself; the QuickBlox class also follows Bluetooth headsets and can switch between speaker and
 * earpiece by the proximity sensor.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice audioDevice);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final Context context;
    private final OnAudioManagerStateListener stateListener;
    private OnWiredHeadsetStateListener wiredHeadsetListener;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private boolean initialized;
    private boolean wiredHeadsetPlugged;
    private boolean wiredHeadsetHasMicrophone;
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerphoneOn;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                return;
            }
            wiredHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
            wiredHeadsetHasMicrophone = intent.getIntExtra("microphone", 0) == 1;
            if (wiredHeadsetListener != null) {
                wiredHeadsetListener.onWiredHeadsetStateChanged(wiredHeadsetPlugged, wiredHeadsetHasMicrophone);
            }
            setAudioDevice(wiredHeadsetPlugged ? AudioDevice.WIRED_HEADSET : defaultAudioDevice);
        }
    };

    private AppRTCAudioManager(Context context, OnAudioManagerStateListener stateListener) {
        this.context = context;
        this.stateListener = stateListener;
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener stateListener) {
        return new AppRTCAudioManager(context, stateListener);
    }

    /** Starts call audio: communication mode, headset listening, the device to use. Once only. */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        AudioManager audioManager = systemAudioManager();
        if (audioManager != null) {
            savedAudioMode = audioManager.getMode();
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(headsetReceiver, filter);
        }
        setAudioDevice(wiredHeadsetPlugged ? AudioDevice.WIRED_HEADSET : defaultAudioDevice);
    }

    /** Ends call audio: headset listening stops, the saved mode and speakerphone come back. */
    public void close() {
        if (!initialized) {
            return;
        }
        initialized = false;
        context.unregisterReceiver(headsetReceiver);
        AudioManager audioManager = systemAudioManager();
        if (audioManager != null) {
            audioManager.setMode(savedAudioMode);
            audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        }
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultAudioDevice = device;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /** Routes audio to the device (speakerphone on only for SPEAKER_PHONE). */
    public void setAudioDevice(AudioDevice device) {
        selectedAudioDevice = device;
        AudioManager audioManager = systemAudioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        }
        if (stateListener != null) {
            stateListener.onAudioChangedState(device);
        }
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        wiredHeadsetListener = listener;
    }

    private AudioManager systemAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
