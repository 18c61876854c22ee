/*
 * Runs the in-call screen of a video chat. It inflates the conversation layout, ties its toggles
 * and buttons to the host activity's current QuickBlox RTC session, and mirrors headset and SCO
 * audio broadcasts on the speaker toggle. onCreateView binds the views, then initState creates the
 * handler and sets the starting state, then setListeners wires the controls; the later two steps
 * use the fields that bindViews fills. Session lookup, the speaker, the camera choice and ending a
 * call are all passed to the activity. A camera switch is marshalled back through the handler,
 * which hides video, reconfigures the renderer and turns video back on a second later.
 */
package com.raldenex.randomchatvideo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.raldenex.randomchatvideo.MainActivity;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.libs.RTCGLVideoView;
import com.raldenex.randomchatvideo.utils.BackendlessUserManager;
import com.raldenex.randomchatvideo.utils.CameraUtils;
import com.raldenex.randomchatvideo.utils.AppPreferences;

public class VideoCallFragment extends BaseFragment {
    private String logTag = VideoCallFragment.class.getSimpleName();

    private ToggleButton cameraToggle;
    private ToggleButton audioToggle;
    private ToggleButton micToggle;
    private Button endCallButton;
    private TextView statusText;
    private ImageView noVideoImage;
    private ImageButton switchCameraButton;
    private View rootView;
    private RTCGLVideoView partnerView;
    private Handler handler;
    private Button reportButton;
    /**
     * One instance is created in onCreate, so that the registration in onStart and the removal in
     * onStop act on the same object.
     */
    private AudioStateReceiver audioReceiver;

    public static VideoCallFragment newInstance() {
        VideoCallFragment fragment = new VideoCallFragment();

        return fragment;
    }

    public VideoCallFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioReceiver = new AudioStateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        bindViews(rootView);

        initState();

        setListeners();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        // Paired with the unregister in onStop, so broadcasts arrive only while the fragment is
        // started.
        activity.registerReceiver(audioReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.hideMessagePanel();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onStart having run first.
        activity.unregisterReceiver(audioReceiver);
    }

    private void bindViews(View view) {
        cameraToggle = (ToggleButton) view.findViewById(R.id.tb_camera);
        audioToggle = (ToggleButton) view.findViewById(R.id.tb_audio);
        micToggle = (ToggleButton) view.findViewById(R.id.tb_mic);
        endCallButton = (Button) view.findViewById(R.id.bt_endcall);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        noVideoImage = (ImageView) view.findViewById(R.id.iv_no_video);
        switchCameraButton = (ImageButton) view.findViewById(R.id.ib_switch_camera);
        reportButton  = (Button) view.findViewById(R.id.bt_report);
        partnerView = (RTCGLVideoView) view.findViewById(R.id.vv_partner);
    }

    private void setListeners() {

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no active session the click does nothing.
                QBRTCSession currentSession = activity.getCurrentSession();
                if (currentSession == null) {
                    return;
                }

                final QBMediaStreamManager streamManager = currentSession.getMediaStreamManager();
                if (streamManager != null) {
                    try {
                        // The completion callback is re-posted through the handler so that
                        // onCameraSwitched runs on the handler's thread. SafeHandler drops the
                        // callback if the fragment has been detached in the meantime. Any
                        // exception from the switch is printed and swallowed.
                        streamManager.switchCameraInput(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCameraSwitched(streamManager);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The activity records the user's camera choice even when there is no session;
                // setVideoEnabled then does nothing.
                activity.setCameraState(b ? MainActivity.CameraState.ENABLED_FROM_USER :
                        MainActivity.CameraState.DISABLED_FROM_USER);
                setVideoEnabled(b);

            }
        });


        // This uses a click listener rather than a checked-change listener, so setChecked calls
        // from setAudioChecked or the audio receiver change the toggle without calling
        // toggleSpeaker.
        audioToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity.getCurrentSession() != null) {
                    activity.toggleSpeaker();
                }
            }
        });

        // A checked-change listener also fires on programmatic setChecked calls. Any such change
        // is therefore applied to the session's audio when a session exists.
        micToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (activity.getCurrentSession() != null) {
                    Log.d(logTag, "Mic is " + b);
                    activity.getCurrentSession().setAudioEnabled(b);
                }
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reported user is taken from the stored current target chat, not from the
                // session. The call is then ended as with the end-call button.
                String usid = AppPreferences.getInstance(activity).getCurrentTargetChat().getTargetPUserID();
                BackendlessUserManager.getInstance(activity).reportUser(usid);
                activity.endActiveCall();

            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.endActiveCall();
            }
        });

    }

    private void onCameraSwitched(final QBMediaStreamManager streamManager) {
        // This only queues the disable. Because this method itself runs from the handler, the
        // queued disable executes after the renderer update below.
        postSetVideoEnabled(false);

        final int cameraId = streamManager.getCurrentCameraId();
        Log.d(logTag, "Camera was switched!");

        // reconfigure the second renderer for the newly selected camera
        RTCGLVideoView.RendererConfig myConfig = new RTCGLVideoView.RendererConfig();
        myConfig.frontCamera = CameraUtils.isFrontCamera(cameraId);
        // Only the SECOND surface is updated, and it is told whether the newly active camera ID is
        // a front camera.
        partnerView.updateRenderer(RTCGLVideoView.RendererSurface.SECOND, myConfig);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                postSetVideoEnabled(true);
            }
        };
        // For example, video goes off right after the switch and comes back 1000 ms later. If the
        // fragment detaches during that second, SafeHandler discards the re-enable.
        handler.postDelayed(task, 1000);
    }

    /**
     * Defers setVideoEnabled to the handler, so the change runs after the current message and is
     * skipped once the fragment is gone.
     */
    private void postSetVideoEnabled(final boolean videoEnabled) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                setVideoEnabled(videoEnabled);
            }
        });
    }

    private void runOnHandler(Runnable task) {
        handler.post(task);
    }

    private void initState() {
        // A no-argument Handler binds to the looper of the thread running onCreateView. It must
        // exist before setListeners, because the camera-switch callbacks post to it.
        handler = new SafeHandler();
        // controls are only usable once connected to a user
        setControlsEnabled(activity.isConnectedToUser());

        // The same view is given as both the remote and the local view, so one RTCGLVideoView
        // renders both streams. onCameraSwitched reconfigures its second surface.
        activity.setRemoteView(partnerView);
        activity.setLocalView(partnerView);

        // The status text is shown until a user is connected; onCallConnected hides it later.
        if (activity.isConnectedToUser()) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the camera, mic, speaker and switch-camera controls are affected. The end-call and
     * report buttons stay usable regardless.
     */
    public void setControlsEnabled(boolean enabled) {
        cameraToggle.setEnabled(enabled);
        micToggle.setEnabled(enabled);
        audioToggle.setEnabled(enabled);
        switchCameraButton.setEnabled(enabled);
    }

    /**
     * Does the same as the connected branch of initState, for a connection that happens after the
     * view was built.
     */
    public void onCallConnected() {
        statusText.setVisibility(View.GONE);
        setControlsEnabled(true);
    }

    /**
     * Without a session or stream manager, neither the stream nor the indicator views change.
     */
    private void setVideoEnabled(boolean video) {
        QBRTCSession session = activity.getCurrentSession();
        if (session == null || session.getMediaStreamManager() == null) {
            return;
        }
        session.getMediaStreamManager().setVideoEnabled(video);
        // With video on, the placeholder is hidden and the switch-camera button is shown; with
        // video off it is the reverse.
        if (noVideoImage != null) {
            noVideoImage.setVisibility(video ? View.INVISIBLE : View.VISIBLE);
        }
        if (switchCameraButton != null) {
            switchCameraButton.setVisibility(video ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The null check covers calls made before onCreateView has bound the toggle. Setting the state
     * here does not reach toggleSpeaker, because that is wired to clicks.
     */
    public void setAudioChecked(boolean checked) {
        if (audioToggle != null) {
            audioToggle.setChecked(checked);
        }
    }

    /**
     * The check happens at dispatch time rather than at post time. Runnables queued earlier, such
     * as the delayed video re-enable, are therefore dropped once the fragment is no longer added
     * or has no activity.
     */
    class SafeHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            if (!isAdded() || getActivity() == null){
                Log.d(logTag, "Fragment under destroying");
                return;
            }
            super.dispatchMessage(msg);
        }
    }

    /**
     * Logs each audio-route broadcast, then sets the speaker toggle from its extras.
     */
    private class AudioStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.d(logTag, "ACTION_HEADSET_PLUG " + intent.getIntExtra("state", -1));
            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.d(logTag, "ACTION_SCO_AUDIO_STATE_UPDATED " + intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE, -2));
            }

            if (audioToggle != null) {
                // The toggle is checked only when the "state" extra equals 1. For example, a
                // headset plug with state 1 checks it, state 0 unchecks it, and a missing extra
                // reads as -1 and also unchecks it.
                audioToggle.setChecked(intent.getIntExtra("state", -1) == 1);
            }
        }
    }


}
