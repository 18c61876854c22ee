/*
 * Runs the random-chat screen: it shows either the find-chat or the chat fragment, depending on
 * whether a target chat is stored in AppPreferences, and passes ChatService events from EventBus
 * to whichever fragment is visible. Outgoing text goes through ChatService with a listener that
 * stores and shows it. Images and videos are stored and shown first, then uploaded to Backendless
 * and sent as a URL. A single QuickBlox video session is attached at a time through attachSession
 * and torn down by resetCallState, while ads, an idle timer and a bottom notice bar react to
 * lifecycle and network events. onCreate has to bind views before initializeComponents and
 * setupListeners touch them.
 */
package com.raldenex.randomchatvideo;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.UploadCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.videochat.webrtc.AppRTCAudioManager;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.QBSignalingSpec;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.exception.QBRTCException;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.raldenex.randomchatvideo.adapter.EmoticonAdapter;
import com.raldenex.randomchatvideo.storage.MessageRepository;
import com.raldenex.randomchatvideo.fragment.ChatFragment;
import com.raldenex.randomchatvideo.fragment.ChooseImageDialogFragment;
import com.raldenex.randomchatvideo.fragment.FindChatFragment;
import com.raldenex.randomchatvideo.fragment.VideoCallFragment;
import com.raldenex.randomchatvideo.libs.RTCGLVideoView;
import com.raldenex.randomchatvideo.object.DetailedMessage;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.OnSendPrivateMessageListener;
import com.raldenex.randomchatvideo.object.PrivateMessageContent;
import com.raldenex.randomchatvideo.object.ServiceCallBackData;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.object.XUser;
import com.raldenex.randomchatvideo.service.ChatService;
import com.raldenex.randomchatvideo.service.NetworkReceiver;
import com.raldenex.randomchatvideo.utils.AndroidUtils;
import com.raldenex.randomchatvideo.utils.AppConfig;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.BackendlessUserManager;
import com.raldenex.randomchatvideo.utils.EmoticonParser;
import com.raldenex.randomchatvideo.utils.UserFilesManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;

/**
 * Registered client-wide in setupRtc so new sessions reach onReceiveNewSession, and registered per
 * session in attachSession for session, signaling and video-track callbacks; resetCallState
 * removes the per-session registrations.
 */
public class MainActivity extends AppCompatActivity implements QBRTCClientSessionCallbacks,
        QBRTCClientVideoTracksCallbacks, QBRTCSessionConnectionCallbacks, QBRTCSignalingCallback {

    //CONSTANTS
    private final String SAVE_STATE_KEY = "SAVE_STATE_CONFIG";

    //Chat layout components
    private LinearLayout sendMessageLayout;
    //EditText
    private EditText messageEditText;

    //Message togglePanel components
    private ImageButton attachImageButton;
    private ImageButton emoticonButton;
    private ImageButton sendButton;
    private GridView emoticonGrid;

    //FindChat Layout components
    private Button cancelFindChatButton;

    //No Internet Layout components
    private LinearLayout noticeLayout;
    private ProgressBar loadingProgressBar;
    private TextView noticeTextView;
    private View noticeSplitView;
    private TextView noticeActionTextView;
    private RelativeLayout messagePanel;

    //Animations
    private Animation noticeShowAnimation;
    private Animation noticeHideAnimation;

    //Ads
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;

    //Idle timer that shows the interstitial ad
    private CountDownTimer idleTimer;

    //Event listeners
    private NetworkReceiver networkReceiver;

    //Send typing notice flags
    private boolean isTyping = false;

    //When false, the chat service is checked on resume
    boolean skipServiceCheck = true;

    //Loading ads
    private int bannerFailCount = 0;
    private int interstitialFailCount = 0;
    /**
     * Both flags start true so that the first onResume does not request ads twice. Each turns
     * false only after four straight failures: the first load plus three retries while the fail
     * count is 0, 1 and 2.
     */
    private boolean bannerLoaded = true;
    private boolean interstitialLoaded = true;

    //For video call
    private static QBRTCSession callSession;
    /**
     * Views and tracks can arrive in either order, so each is kept in a field and the render
     * methods need both a view and its track before drawing.
     */
    private RTCGLVideoView remoteVideoView, localVideoView;
    private QBRTCVideoTrack localVideoTrack, remoteVideoTrack;
    /**
     * Created once in setupAudio, initialised when a call is started or accepted, and closed in
     * resetCallState when a session was attached.
     */
    private AppRTCAudioManager audioManager;

    //For pick image from camera activity result
    private String pickerPath;
    /**
     * Kept in fields so that onActivityResult can submit the result to the same picker instance
     * that launched the activity, with its settings intact.
     */
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    private VideoPicker videoPicker;
    private CameraVideoPicker cameraVideoPicker;

    //for finding chat when app in background and not disconnect
    private String pendingUserId = null;
    /**
     * Filled from intent extras by onNewIntent or handleIntentExtras, then used and reset by
     * handleIntentExtras during onResume.
     */
    private String pendingPUserId = null;

    private boolean callPending = false;

    private boolean finishing = false;
    private boolean mediaReady = true;
    /**
     * True from onConnectedToUser until resetCallState; read through isConnectedToUser.
     */
    private boolean isConnected = false;

    public enum CameraState {NONE, DISABLED_FROM_USER, ENABLED_FROM_USER}

    private CameraState cameraState = CameraState.NONE;

    private boolean cameraEnabled = true;

    private boolean notificationsEnabled = true;
    /**
     * Passed to ensureMaxSize as both the maximum width and the maximum height for images from the
     * gallery and the camera.
     */
    private final int MAX_IMAGE_SIZE = 1024;

    /**
     * Response of Interface
     */
    private OnSendPrivateMessageListener sendMessageListener = new OnSendPrivateMessageListener() {
        @Override
        public void onSendMessageSuccessed(PrivateMessageContent privateMessageContent) {
        }

        // The work is posted to the UI thread so that onSendFailed can touch the notice views
        // whatever thread the service reports from.
        @Override
        public void onSendMessageFailed(final com.raldenex.randomchatvideo.utils.Error.ErrorCode errorCode, final PrivateMessageContent privateMessageContent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSendFailed(errorCode, privateMessageContent);
                }
            });
        }

        // Runs only for messages sent through sendMessage, which passes this listener. Text, image
        // and video are stored and shown here, and other message types go out with no local
        // record. The media paths store and show their messages themselves and send them with a
        // null listener, so nothing appears twice.
        @Override
        public void onPreSendMessage(PrivateMessageContent privateMessageContent) {
            MessageContent messageContent = privateMessageContent.getMessageContent();
            if (messageContent.getMsgType() == MessageContent.MsgType.IMAGE || messageContent.getMsgType() == MessageContent.MsgType.TEXT ||
                    messageContent.getMsgType() == MessageContent.MsgType.VIDEO) {
                //Đây là tin nhắn thường - tin nhắn chat hoặc tin nhắn media
                saveMessageToDb(privateMessageContent);
                showOutgoingMessage(privateMessageContent);
            }
        }

    };

    private ImagePickerCallback imagePickerCallback
            = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> list) {
            // Only the first chosen image is used; an empty list sends nothing.
            if (list.size() > 0) {
                ChosenImage chosenImage = list.get(0);
                sendImageMessage(chosenImage.getOriginalPath());
            }
        }

        @Override
        public void onError(String s) {
            showToast(s);
        }
    };

    /**
     * Only the first chosen video is sent, as a VIDEO message for the current target chat.
     */
    private VideoPickerCallback videoPickerCallback
            = new VideoPickerCallback() {
        @Override
        public void onVideosChosen(List<ChosenVideo> list) {
            TargetChat targetChat = AppPreferences.getInstance(MainActivity.this).getCurrentTargetChat();
            // The target is read when the picker returns, so a chat that ended while the picker
            // was open sends nothing.
            if (list.size() > 0 && targetChat != null) {
                sendAndShowMedia(new PrivateMessageContent(MainActivity.this, list.get(0).getOriginalPath(),
                        MessageContent.MsgType.VIDEO, targetChat));
            }
        }

        @Override
        public void onError(String s) {
            showToast(s);
        }
    };

    private QBVideoChatSignalingManagerListener signalingListener = new QBVideoChatSignalingManagerListener() {
        @Override
        public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
            // Channels opened by the remote side are added to the RTC client so it can process
            // calls arriving on them; channels created here are skipped.
            if (!createdLocally) {
                QBRTCClient.getInstance(MainActivity.this).addSignaling((QBWebRTCSignaling) qbSignaling);
            }
        }
    };


    /**
     * Life cycle
     * ***************************************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view is set after the window feature request because Android rejects feature
        // requests made once content has been added.
        setContentView(R.layout.activity_main);
        // With no stored user, the activity opens SplashActivity and finishes before binding views
        // or registering any receiver, bus or RTC listener.
        if (AppPreferences.getInstance(this).getCurrentUser() == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            AppLog.logDebug("-------- onCreate --------");
            //Bind all Views to IDs
            bindViews();
            // bindViews must run first, because initializeComponents uses sendButton, emoticonGrid
            // and bannerAdView, and setupListeners attaches to the same views.
            initializeComponents();

            //Setup all onclick listeners
            setupListeners();
        }
    }

    /**
     * Called from onResume. Launch-intent extras are read only when onNewIntent has not already
     * filled pendingUserId. USER_ID is removed once read, so on a second resume getString returns
     * null, pendingUserId stays null and the same chat is not started again.
     */
    private void handleIntentExtras() {
        if (pendingUserId == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                pendingUserId = extras.getString("USER_ID");
                pendingPUserId = extras.getString("PUSER_ID");
                AppLog.logDebug("not onNewIntent " + pendingUserId + "-" + pendingPUserId);
                getIntent().removeExtra("USER_ID");
                getIntent().removeExtra("USER_NAME");
            } else {
                AppLog.logDebug("not onNewIntent null");
            }
        }
        // Whichever source filled the pending ids, the chat starts once and the pair is reset.
        if (pendingUserId != null) {
            startChat(new TargetChat(pendingUserId, pendingPUserId));
            pendingUserId = null;
            pendingPUserId = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only stores the ids; the chat starts in handleIntentExtras during the onResume that follows.
     * setIntent is not called, so getIntent still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.logDebug("-------------onNewIntent------------");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            pendingUserId = extras.getString("USER_ID");
            pendingPUserId = extras.getString("PUSER_ID");
            AppLog.logDebug("onNewIntent " + pendingUserId + "-" + pendingPUserId);
        }
        super.onNewIntent(intent);
    }

    /**
     * The camera output path is kept because the activity can be recreated while the camera app is
     * open. onActivityResult hands it back to a new camera picker.
     */
    @Override
    protected void onSaveInstanceState(Bundle dest) {
        dest.putString("picker_path", pickerPath);
        super.onSaveInstanceState(dest);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                pickerPath = savedInstanceState.getString("picker_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * After recreation the pickers are null, so they are rebuilt here with the same callbacks. The
     * camera pickers also need the saved pickerPath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        AppLog.logDebug("onActivityResult requestCode " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        //Handle Result
        if (resultCode == RESULT_OK) {
            //call back from photo gallery activity
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // A non-null picker is the one built in the pick methods and keeps their settings.
                // One rebuilt here after recreation lacks the max-size, metadata and thumbnail
                // settings applied there.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(imagePickerCallback);
                }
                imagePicker.submit(data);
            } //call back from take picture activity
            else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(this);
                    cameraImagePicker.reinitialize(pickerPath);
                    cameraImagePicker.setImagePickerCallback(imagePickerCallback);
                }
                cameraImagePicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_DEVICE) {
                if (videoPicker == null) {
                    videoPicker = new VideoPicker(this);
                    videoPicker.setVideoPickerCallback(videoPickerCallback);
                }
                videoPicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_CAMERA) {
                if (cameraVideoPicker == null) {
                    cameraVideoPicker = new CameraVideoPicker(this);
                    cameraVideoPicker.reinitialize(pickerPath);
                    cameraVideoPicker.setVideoPickerCallback(videoPickerCallback);
                }
                cameraVideoPicker.submit(data);
            }
        } //end Handle Result

        // Checked separately from the picker branches. showInterstitialAd still shows the ad only
        // if it is loaded and no chat target is stored.
        if (requestCode == 1011 && resultCode == RESULT_OK) {
            showInterstitialAd();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the emoticon grid. In a chat it asks for confirmation, which leads to
        // exitChat and finishing the activity. Only in other cases does it fall through to default
        // back handling.
        if (emoticonGrid.getVisibility() == View.VISIBLE) {
            emoticonGrid.setVisibility(View.GONE);
        } else if (getCurrentFragment() instanceof ChatFragment) {
            confirmEndChat();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The app is marked paused before teardown. Exceptions from ending the call and from
        // removing the signaling listener are caught and printed, so the remaining cleanup still
        // runs: the bus, the client session listener, user files and the Backendless account.
        AppLog.logDebug("--------- onDestroy ---------");
        AppPreferences.getInstance(this).setAppPaused(true);
        //unregister connectivity receiver
        if (networkReceiver != null) {
            // Pairs with the registerReceiver in initializeComponents; the receiver is null when
            // onCreate sent the user to SplashActivity.
            unregisterReceiver(networkReceiver);
        }
        try {
            endActiveCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetCallState();
        try{
            QBChatService.getInstance().getVideoChatWebRTCSignalingManager()
                    .removeSignalingManagerListener(signalingListener);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        EventBus.getDefault().unregister(this);
        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(this);
        deleteUserFiles();
        BackendlessUserManager.getInstance(this).removeAccount();
        super.onDestroy();
    }

    private void deleteUserFiles(){
        try {
            UserFilesManager.getInstance().deleteUserFiles(this);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        AppLog.logDebug("--------- onStop ---------");
        super.onStop();
    }

    @Override
    protected void onPause() {
        AppLog.logDebug("--------- onPause ---------");
        // Clearing the flag lets the first keystroke after resuming send a fresh typing notice.
        clearTypingFlag();
        AppPreferences.getInstance(this).setAppPaused(true);
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        // Cancelled so the interstitial cannot pop up while in the background; onResume starts a
        // new five-minute count.
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug("--------- onResume ---------");
        AppPreferences.getInstance(this).setAppPaused(false);
        handleIntentExtras();
        // skipServiceCheck starts true and nothing in this class sets it false, so
        // checkServiceAlive runs only if other code in the package changes it.
        if (!skipServiceCheck) {
            checkServiceAlive();
        }
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        // The idle countdown restarts on every resume, and ads that gave up after their retries
        // get a new attempt.
        startIdleTimer();
        reloadFailedAds();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppLog.logDebug("--------- onDetachedFromWindow ---------");
    }

    /**
     * Other methods.
     * ***************************************************************************************************
     */
    //Binding
    private void bindViews() {
        bannerAdView = (AdView) findViewById(R.id.adView);
        sendMessageLayout = (LinearLayout) findViewById(R.id.ll_send_message);
        emoticonButton = (ImageButton) findViewById(R.id.bt_emoticon);
        messageEditText = (EditText) findViewById(R.id.et_message);
        attachImageButton = (ImageButton) findViewById(R.id.bt_image);
        sendButton = (ImageButton) findViewById(R.id.bt_send);
        emoticonGrid = (GridView) findViewById(R.id.gv_emoticons);
        cancelFindChatButton = (Button) findViewById(R.id.bt_cancel_findchat);
        noticeLayout = (LinearLayout) findViewById(R.id.ll_notice);
        loadingProgressBar = (ProgressBar) findViewById(R.id.pbLoading);
        noticeTextView = (TextView) findViewById(R.id.tv_notice);
        noticeSplitView = findViewById(R.id.v_split);
        noticeActionTextView = (TextView) findViewById(R.id.tv_action);
        messagePanel = (RelativeLayout) findViewById(R.id.rl_message_panel);
    }

    //Initializing
    private void initializeComponents() {
        setupAds();
        EventBus.getDefault().register(this);
        setupRtc();
        setupAudio();

        //Load animations from XML
        noticeShowAnimation = AnimationUtils.loadAnimation(this, R.anim.snackbar_show_animation);
        noticeHideAnimation = AnimationUtils.loadAnimation(this, R.anim.snackbar_hide_animation);
        //setup network listener to post message when network is lost
        networkReceiver = new NetworkReceiver();
        networkReceiver.setListener(new NetworkReceiver.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                onInternetRestored();
            }

            @Override
            public void onNetworkDisconnected() {
                showNoInternet();
            }

        });
        // Connectivity broadcasts drive the no-internet notice and ad reloads until onDestroy
        // unregisters the receiver.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        //by default, disable send button
        sendButton.setEnabled(false);
        EmoticonAdapter adapter = new EmoticonAdapter(this);
        emoticonGrid.setAdapter(adapter);
        // The stored target decides the first screen: none shows find-chat, and a saved one
        // reopens the chat fragment. The app is marked not paused before that choice.
        TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
        AppPreferences.getInstance(this).setAppPaused(false);
        if (targetChat == null) {
            showFindChat();
        } else {
            startChatFromPreferences();
        }
    }

    /**
     * Any exception while registering signaling, the camera error toast, the library settings or
     * the session listener shows a toast and calls exitChat, which notifies the peer and finishes
     * the activity.
     */
    private void setupRtc() {
        try {
            QBRTCClient.getInstance(this);
            QBChatService.getInstance().getVideoChatWebRTCSignalingManager()
                    .addSignalingManagerListener(signalingListener);
            //Show camera errors as a toast
            QBRTCClient.getInstance(this).setCameraErrorHendler(new VideoCapturerAndroid.CameraErrorHandler() {
                @Override
                public void onCameraError(final String s) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, s,
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                }
            });

            // Configure
            //
            QBRTCConfig.setMaxOpponentsCount(6);
            // Settings go to the shared QuickBlox configuration, so they apply to every session
            // the client creates afterwards, including incoming ones.
            QBRTCConfig.setDisconnectTime(30);
            QBRTCConfig.setAnswerTimeInterval(45L);
            QBRTCConfig.setDebugEnabled(true);

            // Add activity as callback to RTCSessionCallbacks
            QBRTCClient.getInstance(this).addSessionCallbacksListener(MainActivity.this);

            // Start mange QBRTCClientSessionCallbacks
            QBRTCClient.getInstance(this).prepareToProcessCalls();
        } catch (Exception e) {
            showToast("Setup chat service error, please try again!");
            exitChat();
        }
    }

    /**
     * Audio routing defaults to the earpiece. Headset plug events update the visible video call
     * fragment's audio toggle and are otherwise only logged.
     */
    private void setupAudio() {
        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioManagerStateListener() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {
                AppLog.logDebug("Audio device swicthed to  " + audioDevice);
            }
        });

        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);

        // Subscribe for changes in the wired headset state.
        audioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {
                AppLog.logDebug("Headset " + (plugged ? "plugged" : "unplugged"));
                VideoCallFragment fragment = getVideoCallFragment();
                if (fragment != null) {
                    fragment.setAudioChecked(plugged);
                }
            }

        });
    }


    //Find random chat Fragment or chat Fragment
    private void startChatFromPreferences() {
        TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
        startChat(targetChat);
    }

    /**
     * The target is saved before the fragment changes because the send, typing and media paths
     * read it from AppPreferences rather than from the fragment. A null target falls back to
     * find-chat, which also clears the stored target.
     */
    public void startChat(TargetChat targetChat) {
        if (targetChat != null) {
            AppLog.logDebug("start chat with " + targetChat.getTargetPUserID());
            AppPreferences.getInstance(this).setCurrentTargetChat(targetChat);
            //show chat message fragment
            showChatFragment();
            cancelFindChatButton.setVisibility(View.GONE);
        } else {
            AppLog.logDebug("targetChat is null startFindRandomChat");
            showFindChat();
        }
    }

    /**
     * The chat fragment goes on the back stack and the find-chat fragment does not, so
     * showFragment calls differ only in that flag.
     */
    private void showChatFragment() {
        Fragment fragment = new ChatFragment();
        showFragment(fragment, true);
    }

    /**
     * Once the target is cleared, later text, typing, media and call actions find no target and
     * skip sending.
     */
    private void showFindChat() {
        AppLog.logDebug("start FindRandomChat");
        //clear Target Chat
        clearTargetChat();
        //show find random chat fragment
        showFindChatFragment();
        cancelFindChatButton.setVisibility(View.VISIBLE);
    }

    private void showFindChatFragment() {
        Fragment fragment = new FindChatFragment();
        showFragment(fragment, false);
    }

    public void showAdView() {
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAdView() {
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /* restart chat service */
    private void restartChatService() {
        // The service is stopped, then started again, so it starts fresh.
        stopService(new Intent(this, ChatService.class));
        startService(new Intent(this, ChatService.class));
    }

    /**
     * Layout for an active chat: the input row is visible and the cancel button and banner are
     * hidden. showFindingPanel is the inverse and also closes the emoticon grid and keyboard.
     */
    public void showChatPanel() {
        findViewById(R.id.rl_message_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_send_message).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_cancel_findchat).setVisibility(View.GONE);
        hideAdView();
    }

    public void showFindingPanel() {
        findViewById(R.id.rl_message_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_send_message).setVisibility(View.GONE);
        findViewById(R.id.bt_cancel_findchat).setVisibility(View.VISIBLE);
        if (emoticonGrid != null) {
            if (emoticonGrid.getVisibility() == View.VISIBLE) {
                emoticonGrid.setVisibility(View.GONE);
            }
        }
        if (messageEditText != null) {
            //hide keyboards too
            AndroidUtils.hideKeyboard(this, messageEditText);
        }
        showAdView();
    }

    public void hideMessagePanel() {
        findViewById(R.id.rl_message_panel).setVisibility(View.GONE);
        showAdView();
    }

    /**
     * Three cases restart ChatService and return false: the stored logout flag, no running service
     * instance, or a service that is not logged in to chat. It returns true only when none of
     * these holds.
     */
    public boolean checkServiceAlive() {
        boolean isAlive = true;
        AppLog.logDebug("checkAccoutnAndChatServiceAlive");
        if (AppPreferences.getInstance(this).isLogout()) {
            AppLog.logDebug("DataManager.getInstance(this).isLogout()");
            restartChatService();
            isAlive = false;
        } else if (ChatService.getInstance() == null) {
            AppLog.logDebug("ChatService.getInstance() == null");
            restartChatService();
            isAlive = false;
        } else if (ChatService.getInstance() != null &&
                !ChatService.getInstance().isChatLoggedIn()) {
            AppLog.logDebug("!ChatService.getInstance().isLogin()");
            restartChatService();
            isAlive = false;
        }
        return isAlive;
    }

    /**
     * Each ad retries up to three times in a row after failures, then marks itself not loaded; any
     * success resets the count. The banner is requested again whenever it is opened, and the
     * interstitial after it is closed, so a fresh one is ready for the next showInterstitialAd.
     */
    private void setupAds() {

        loadBannerAd();
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppLog.logDebug("adview onAdLoaded");
                bannerLoaded = true;
                bannerFailCount = 0;
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLog.logDebug("adview onAdFailedToLoad");
                // Example: counts 0, 1 and 2 each trigger a reload and an increment; the fourth
                // failure finds the count at 3 and sets bannerLoaded to false instead.
                if (bannerFailCount < 3) {
                    AppLog.logDebug("adview reload ads");
                    loadBannerAd();
                    bannerFailCount++;
                } else {
                    bannerLoaded = false;
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                AppLog.logDebug("adview onAdOpened");
                loadBannerAd();
                super.onAdOpened();
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.chat_interstitial_id));
        loadInterstitialAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLog.logDebug("interstitial onAdFailedToLoad");
                if (interstitialFailCount < 3) {
                    AppLog.logDebug("interstitial reload ads");
                    loadInterstitialAd();
                    interstitialFailCount++;
                } else {
                    interstitialLoaded = false;
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                AppLog.logDebug("interstitial onAdLoaded");
                interstitialLoaded = true;
                interstitialFailCount = 0;
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                AppLog.logDebug("interstitial onAdClosed");
                loadInterstitialAd();
            }
        });
    }

    private void loadBannerAd() {
        // A new request is built on every load; it is marked for a registered test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("CDE748F7819A27165711C26D890286F6")
                .build();
        if (bannerAdView != null) {
            bannerAdView.loadAd(adRequest);
        }
    }

    private void loadInterstitialAd() {
        AdRequest adRequest
                = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        if (interstitialAd != null) {
            interstitialAd.loadAd(adRequest);
        }

    }

    /**
     * Example: the banner failed four times, so bannerLoaded is false and bannerFailCount is 3.
     * Here the count returns to 0 and a new request starts, giving three more retries before it
     * gives up again.
     */
    private void reloadFailedAds() {
        bannerFailCount = 0;
        interstitialFailCount = 0;
        if (!bannerLoaded) {
            loadBannerAd();
        }
        if (!interstitialLoaded) {
            loadInterstitialAd();
        }
    }

    /**
     * The ad appears only when it is loaded and no chat target is stored, so it never covers a
     * live chat. endChat clears the target before calling this, so the ad can show there. The idle
     * timer is cancelled either way.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
            if (interstitialAd.isLoaded() && targetChat == null) {
                interstitialAd.show();
            }
        } else {
            AppLog.logDebug("interstitial null");
        }
        if (idleTimer != null) {
            idleTimer.cancel();
        }
    }

    private void startIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        // 5 * 60 * 1000 is 300000 ms, five minutes, with empty one-second ticks. It is restarted
        // only from onResume, and any earlier timer is cancelled first so one countdown runs at a
        // time.
        idleTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                //when 5 minutes pass, show the interstitial ad
                showInterstitialAd();
            }

        }.start();
    }

    private void setupListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The target is read at click time; with no target the click does nothing and the
                // typed text stays.
                TargetChat targetChat = AppPreferences.getInstance(MainActivity.this).getCurrentTargetChat();
                if (targetChat != null) {
                    // Setting the text to empty fires afterTextChanged, which disables the send
                    // button again.
                    String body = messageEditText.getText().toString().trim();
                    //clear edit text value
                    messageEditText.setText("");
                    //create private message content
                    PrivateMessageContent privateMessageContent = new PrivateMessageContent(MainActivity.this, body, MessageContent.MsgType.TEXT, targetChat);
                    // Storing and showing happen in sendMessageListener.onPreSendMessage.
                    // Resetting isTyping afterwards lets the next keystroke send a typing notice
                    // straight away, even while the five-second timer is still running.
                    sendMessage(privateMessageContent);
                    //disable isTyping notice
                    isTyping = false;
                }
            }
        });
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emoticonGrid.setVisibility(View.GONE);
                }
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Any non-blank change calls sendTypingNotice, which itself limits notices through
                // isTyping. Whitespace-only text keeps the button disabled.
                if (messageEditText.getText().toString().trim().length() > 0) {
                    sendTypingNotice();

                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

        });
        emoticonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is used directly as an index into AppConfig.EMOTICONS, and the
                // parsed result is appended at the end of the input.
                messageEditText.append(EmoticonParser.parse(MainActivity.this, AppConfig.EMOTICONS[position]));
            }
        });
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The grid and the soft keyboard are kept exclusive: opening the grid hides the
                // keyboard, and closing it refocuses the input and shows the keyboard.
                if (emoticonGrid.getVisibility() == View.GONE
                        || emoticonGrid.getVisibility() == View.INVISIBLE) {
                    emoticonGrid.setVisibility(View.VISIBLE);
                    AndroidUtils.hideKeyboard(MainActivity.this, messageEditText);
                } //if emoticons grid is visible
                else {
                    emoticonGrid.setVisibility(View.GONE);
                    //focus message input edit text and show keyboard
                    messageEditText.requestFocus();
                    AndroidUtils.showKeyboard(MainActivity.this, messageEditText);
                }
            }
        });
        attachImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseImageDialog();
            }

        });
        cancelFindChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the search finishes the activity instead of returning to another
                // screen.
                finish();
            }

        });
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideNotice();
            }
        });

    }

    /**
     * The END_CHAT message carries the current user's JSON as its content and is sent with a null
     * listener, unlike sendMessage. Nothing is sent when no target is stored.
     */
    private void sendEndChatMessage() {
        TargetChat targetChat = AppPreferences.getInstance(MainActivity.this).getCurrentTargetChat();
        if (targetChat != null) {
            XUser user = AppPreferences.getInstance(MainActivity.this).getCurrentUser();
            PrivateMessageContent privateMessageContent = new PrivateMessageContent(
                    this,
                    user.toJson(),
                    MessageContent.MsgType.END_CHAT,
                    targetChat.getTargetUserID(),
                    targetChat.getTargetPUserID());
            //end this chat with orther person
            ChatService.getInstance().sendPrivateMessage(privateMessageContent, null);
        }
    }

    /**
     * Order matters: the call is ended and the peer notified while the target is still stored, and
     * clearPendingMessages also needs the target. showFindChat then clears it. random.nextBoolean
     * gives a one-in-two chance to try the interstitial, which can now show because the target is
     * gone.
     */
    public void endChat() {
        endActiveCall();
        sendEndChatMessage();
        //cancel all sending messages
        clearPendingMessages();
        showFindChat();
        Random random = new Random();
        if (random.nextBoolean()){
            showInterstitialAd();
        }
    }

    private void clearPendingMessages() {
        // Runs only while a target is stored, so callers must call it before clearTargetChat.
        if (AppPreferences.getInstance(this).getCurrentTargetChat() != null) {
            MessageRepository messageRepository = MessageRepository.getInstance(this);
            messageRepository.clearAll();
        }
    }

    private void clearTargetChat() {
        //after end our chat, target chat is no needed
        AppPreferences.getInstance(this).setCurrentTargetChat(null);
    }

    /**
     * The peer's END_CHAT is handed to the chat fragment like a normal message, then any call is
     * ended. The stored target is left in place here.
     */
    private void onEndChatMessage(MessageContent messageContent) {
        showChatMessage(messageContent);
        endActiveCall();
    }

    /**
     * Outgoing messages use the same fragment path as incoming ones, so they are dropped if the
     * chat fragment is not the visible one.
     */
    protected void showOutgoingMessage(PrivateMessageContent privateMessageContent) {
        showChatMessage(privateMessageContent.getMessageContent());
    }

    /**
     * Builds a DetailedMessage from the target ids and the message content and saves it through
     * MessageRepository.
     */
    protected void saveMessageToDb(PrivateMessageContent privateMessageContent) {
        DetailedMessage message = new DetailedMessage();
        message.setTargetID(privateMessageContent.getTargetUserID());
        message.setTargetPUserID(privateMessageContent.getTargetPUserID());
        message.setMessageContent(privateMessageContent.getMessageContent());
        MessageRepository messageRepository = MessageRepository.getInstance(MainActivity.this);
        messageRepository.saveMessage(message);
    }

    protected void onSendFailed(com.raldenex.randomchatvideo.utils.Error.ErrorCode errorCode, PrivateMessageContent privateMessageContent) {
        // Only CAN_NOT_SEND_MESSAGE hides the notice bar; other codes are ignored.
        switch (errorCode) {
            case CAN_NOT_SEND_MESSAGE:
                hideNotice();
                break;
            default:
                break;
        }
    }


    /**
     * Typing notice
     * ********************************************************************************************
     */
    private void sendTypingNotice() {
        //only send notice if isTyping == false
        if (!isTyping) {
            //set is typing flag
            isTyping = true;
            // The first keystroke sends a SEND_TYPING message with empty content. Later keystrokes
            // are ignored until the five-second timer, a send or onPause clears isTyping. Example:
            // typing without pause for 12 seconds sends notices at about 0, 5 and 10 seconds.
            TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
            if (targetChat != null) {
                PrivateMessageContent privateMessageContent = new PrivateMessageContent(this,
                        "", MessageContent.MsgType.SEND_TYPING, targetChat);
                //send through connection
                ChatService.getInstance().sendPrivateMessage(privateMessageContent, null);
                //wait before another typing notice can be sent
                new CountDownTimer(5 * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        //clear isTyping flag
                        clearTypingFlag();
                    }

                }.start();
            }

        }
    }

    private void clearTypingFlag() {
        if (isTyping) {
            isTyping = false;
        }
    }


    /**
     * NETWORK EVENTS
     * ********************************************************************************************
     */
    private void showNoInternet() {
        AppLog.logDebug("No Internet connection!");
        // Shows the notice with no spinner and a WIFI SETTING action that opens the system Wi-Fi
        // settings.
        showNotice(false, "No Internet Connection!", "WIFI SETTING", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
    }

    /**
     * The ads are reloaded, and the no-internet notice is hidden; other notices stay until they
     * are tapped or another event hides them.
     */
    private void onInternetRestored() {
        AppLog.logDebug("Internet connection successful!");
        // Compares against the literal used in showNoInternet, so only that notice is hidden here;
        // the two strings have to match.
        if ("No Internet Connection!".contentEquals(noticeTextView.getText())) {
            hideNotice();
        }
        reloadFailedAds();
    }


    /**
     * Chat Service events.
     * ********************************************************************************************
     */
    //Show login status on No Internet Notice Layout
    private void showConnectingNotice() {
        showNotice(true, "Connecting to server...", null, null);
    }


    /**
     * A null error only hides the notice. A non-null one replaces it with the error text and a
     * RETRY action that hides the bar and calls retryServerSetup.
     */
    private void showSetupError(String errorText) {
        hideNotice();
        if (errorText != null) {
            showNotice(false, errorText, "RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideNotice();
                    retryServerSetup();
                }
            });
        } else {
            hideNotice();
        }
    }

    /**
     * A missing service instance appears as a NullPointerException from the getInstance call, so
     * the service is restarted instead.
     */
    protected void retryServerSetup() {
        try {
            ChatService.getInstance().setUpServer(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            //when the chat service is not running
            restartChatService();
        }
    }

    //Receive data from chat service
    public void onEventMainThread(MessageContent event) {
        // greenrobot EventBus calls onEventMainThread methods on the main thread, so fragments are
        // updated directly. SAY_HI_REQUEST goes to the find-chat fragment and the other handled
        // types go to the chat fragment, and each event is dropped if its fragment is not the
        // visible one.
        switch (event.getMsgType()) {
            case SAY_HI_REQUEST:
                forwardToFindChat(event);
                break;
            case SEND_TYPING:
                showTypingIndicator();
                break;
            case TEXT:
                showChatMessage(event);
                break;
            case IMAGE:
                showChatMessage(event);
                break;
            case VIDEO:
                showChatMessage(event);
                break;
            case END_CHAT:
                //user has disconnect this chat
                onEndChatMessage(event);
                break;
            default:
                break;
        }
    }

    private void showTypingIndicator() {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.showTyping();
        }
    }

    //Receive data from chat service
    public void onEventMainThread(ServiceCallBackData event) {
        // The event message is used only by FINISHED_SETUP_SERVER; onLogoutFinished receives it
        // but only hides the notice.
        if (event != null) {
            String error = event.getMessage();
            switch (event.getCallBackType()) {
                case PRE_SETUP_SERVER:
                    showConnectingNotice();
                    break;
                case FINISHED_SETUP_SERVER:
                    showSetupError(error);
                    break;
                case CONNECT_ONLINE:
                    onInternetRestored();
                    break;
                case CONNECT_OFFLINE:
                    showNoInternet();
                    break;
                case PRE_LOG_OUT:
                    showLogoutNotice();
                    break;
                case FINISHED_LOG_OUT:
                    onLogoutFinished(error);
                    break;
                default:
                    break;
            }
        }
    }

    private void forwardToFindChat(MessageContent event) {
        FindChatFragment fragment = getFindChatFragment();
        if (fragment != null) {
            fragment.onSayHiReceived(event);
        }
    }

    /**
     * Each of the three getters returns null unless the visible fragment in the container has the
     * matching type, so callers null-check the result.
     */
    public FindChatFragment getFindChatFragment() {
        Fragment fragment = getCurrentFragment();
        return !(fragment instanceof FindChatFragment) ?
                null : (FindChatFragment) fragment;
    }

    public ChatFragment getChatFragment() {
        Fragment fragment = getCurrentFragment();
        return !(fragment instanceof ChatFragment) ?
                null : (ChatFragment) fragment;
    }

    public VideoCallFragment getVideoCallFragment() {
        Fragment fragment = getCurrentFragment();
        return !(fragment instanceof VideoCallFragment) ?
                null : (VideoCallFragment) fragment;
    }

    private void showLogoutNotice() {
        showNotice(true, "Logout...", null, null);
    }

    private void onLogoutFinished(String error) {
        hideNotice();
    }


    private void showChatMessage(MessageContent event) {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.receiveMessage(event);
        }
    }

    /**
     * Sends a message through the chat service without a result listener.
     **/
    public void sendMessageViaService(PrivateMessageContent event) {
        ChatService.getInstance().sendPrivateMessage(event, null);
    }

    /**
     * Show notice bar at the bottom of the screen
     */

    public void showNotice(boolean showLoading, String content, String actionContent, View.OnClickListener onClickAction) {

        // A null content keeps the previous text. The click listener is replaced on every call,
        // and passing null removes the old action.
        if (showLoading) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            loadingProgressBar.setVisibility(View.GONE);
        }
        if (content != null) {
            noticeTextView.setText(content);
        }
        if (actionContent != null) {
            noticeActionTextView.setText(actionContent);
            noticeActionTextView.setVisibility(View.VISIBLE);
            noticeSplitView.setVisibility(View.VISIBLE);
        } else {
            noticeActionTextView.setVisibility(View.GONE);
            noticeSplitView.setVisibility(View.GONE);
        }
        noticeActionTextView.setOnClickListener(onClickAction);
        noticeLayout.setVisibility(View.VISIBLE);
        noticeLayout.startAnimation(noticeShowAnimation);
    }

    /**
     * The layout becomes GONE only in onAnimationEnd, so it stays visible while the hide animation
     * runs. A layout that is already GONE is left alone.
     */
    public void hideNotice() {
        if (noticeLayout.getVisibility() != View.GONE) {
            noticeHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    noticeLayout.setVisibility(View.GONE);
                }
            });
            noticeLayout.startAnimation(noticeHideAnimation);
        }
    }

    /**
     * The dialog is added with commitAllowingStateLoss so it can appear even after state is saved.
     * Any exception is printed and nothing is shown. Each choice maps to a picker method, or to
     * startVideoCall.
     */
    private void showChooseImageDialog() {
        try {
            ChooseImageDialogFragment dialogFragment = new ChooseImageDialogFragment();
            dialogFragment.setListener(new ChooseImageDialogFragment.ImageChoiceListener() {
                @Override
                public void onPhotoGallery() {
                    //pick image from Gallery
                    pickImageFromGallery();
                }

                @Override
                public void onPhotoCamera() {
                    takePicture();
                }

                @Override
                public void onVideoGallery() {
                    pickVideoFromGallery();
                }

                @Override
                public void onVideoCamera() {
                    recordVideo();
                }

                @Override
                public void onVideoCall() {
                    startVideoCall();
                }
            });
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialogFragment, "ChooseImageDialogFragment");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //This function will launch photo gallery then pick one image
    private void pickImageFromGallery() {

        // A new picker is built for each pick so the settings below always apply; onActivityResult
        // submits to this instance.
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(imagePickerCallback);
        imagePicker.shouldGenerateMetadata(true);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.ensureMaxSize(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        imagePicker.pickImage();
    }

    //This function will launch the camera; the output path is kept for the activity result
    private void takePicture() {
        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(imagePickerCallback);
        cameraImagePicker.shouldGenerateMetadata(true);
        cameraImagePicker.shouldGenerateThumbnails(false);
        cameraImagePicker.ensureMaxSize(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        pickerPath = cameraImagePicker.pickImage();
    }

    //This function will launch the video gallery then pick one video
    private void pickVideoFromGallery() {
        videoPicker = new VideoPicker(this);
        videoPicker.setVideoPickerCallback(videoPickerCallback);
        videoPicker.shouldGenerateMetadata(true);
        videoPicker.shouldGeneratePreviewImages(false);
        videoPicker.pickVideo();
    }

    //This function will launch the camera to record a video; the output path is kept for the activity result
    private void recordVideo() {
        cameraVideoPicker = new CameraVideoPicker(this);
        cameraVideoPicker.setVideoPickerCallback(videoPickerCallback);
        cameraVideoPicker.shouldGenerateMetadata(true);
        cameraVideoPicker.shouldGeneratePreviewImages(false);
        pickerPath = cameraVideoPicker.pickVideo();
    }

    /**
     * OK calls exitChat, which notifies the peer and finishes the activity rather than returning
     * to find-chat as endChat does.
     */
    private void confirmEndChat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitChat();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setMessage("Do you want to end this chat?");
        dialog.show();
    }

    //Upload image and video to sever, send message url and notify after upload
    public void uploadFileAndSend(PrivateMessageContent privateMessageContent) {
        // Upper-case JPG or JPEG extensions are lower-cased before the File is built, and replace
        // changes every occurrence. Example: a path ending in IMG.JPG becomes IMG.jpg.
        String filePath = privateMessageContent.getMessageContent().getContent();
        if (filePath.contains(".JPG")) {
            filePath = filePath.replace(".JPG", ".jpg");
        } else if (filePath.contains(".JPEG")) {
            filePath = filePath.replace(".JPEG", ".jpeg");
        }
        AppLog.logDebug("upload file to sever");
        final File file = new File(filePath);
        // Truncating the millisecond clock to int gives each upload its own notification id, so
        // uploads started at different milliseconds update separate notifications.
        final int notificationId = (int) System.currentTimeMillis();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("Sending file to Stranger")
                        .setSmallIcon(R.drawable.ic_launcher);
        builder.setProgress(100, 0, false);
        builder.setContentText("uploaded 0%");
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String userId = AppPreferences.getInstance(MainActivity.this).getCurrentUser().getUserId();
        // The file goes into a folder named after the current user's id. Progress updates rewrite
        // the same notification with the percentage.
        Backendless.Files.upload(file,
                "/" + userId, true, new UploadCallback() {
                    @Override
                    public void onProgressUpdate(Integer progress) {
                        builder.setProgress(100, progress, false);
                        builder.setContentText("uploaded " + progress + "%");
                        try {
                            notificationManager.notify(notificationId, builder.build());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new AsyncCallback() {
                    @Override
                    public void handleResponse(Object o) {
                        onUploaded((BackendlessFile) o);
                    }

                    // A new MessageContent copies the id, type and user ids from the local one but
                    // carries the uploaded file URL as content. The stored and shown copy keeps
                    // the local path. It is sent with a null listener, so sendMessageListener does
                    // not store or show it again.
                    public void onUploaded(BackendlessFile backendlessFile) {
                        MessageContent oldContent = privateMessageContent.getMessageContent();
                        MessageContent messageContent = new MessageContent();
                        messageContent.setContent(backendlessFile.getFileURL());
                        messageContent.setFromUserID(oldContent.getFromUserID());
                        messageContent.setMessageID(oldContent.getMessageID());
                        messageContent.setMsgType(oldContent.getMsgType());
                        messageContent.setFromPUserID(oldContent.getFromPUserID());
                        messageContent.setToPUserID(oldContent.getToPUserID());
                        privateMessageContent.setMessageContent(messageContent);
                        sendMessageViaService(privateMessageContent);
                        try {
                            notificationManager.cancel(notificationId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault backendlessFault) {
                        // On failure the notification text changes and the notification stays. The
                        // message is already stored and shown locally, and nothing is sent.
                        builder.setContentText("upload fail.");
                        try {
                            notificationManager.notify(notificationId, builder.build());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Passing sendMessageListener is what makes text messages appear in the chat and get stored,
     * through onPreSendMessage.
     */
    public void sendMessage(PrivateMessageContent content) {
        ChatService.getInstance().sendPrivateMessage(content, sendMessageListener);
    }

    /**
     * Content containing "http" anywhere, such as an already uploaded file URL, is sent as it is.
     * Anything else is treated as a local path and uploaded first; sendAndShowMedia follows the
     * same rule.
     */
    public void sendAndShowMessage(PrivateMessageContent privateMessageContent) {
        //save into DB
        saveMessageToDb(privateMessageContent);
        //show message
        showOutgoingMessage(privateMessageContent);
        //already uploaded content is sent directly, local files are uploaded first
        if (privateMessageContent.getMessageContent().getContent().contains("http")) {
            sendMessageViaService(privateMessageContent);
        } else {
            uploadFileAndSend(privateMessageContent);
        }
    }

    /**
     * Unlike sendAndShowMedia, the image path is always uploaded with no URL check, and nothing
     * happens without a stored target.
     */
    public void sendImageMessage(String path) {
        TargetChat targetChat = AppPreferences.getInstance(MainActivity.this).getCurrentTargetChat();
        if (targetChat != null) {
            PrivateMessageContent privateMessageContent
                    = new PrivateMessageContent(this, path, MessageContent.MsgType.IMAGE, targetChat);
            //save into DB
            saveMessageToDb(privateMessageContent);
            //show message
            showOutgoingMessage(privateMessageContent);
            uploadFileAndSend(privateMessageContent);
        }
    }

    public void sendAndShowMedia(PrivateMessageContent privateContent) {
        //save into DB
        saveMessageToDb(privateContent);
        //show message
        showOutgoingMessage(privateContent);
        //already uploaded content is sent directly, local files are uploaded first
        if (privateContent.getMessageContent().getContent().contains("http")) {
            sendMessageViaService(privateContent);
        } else {
            uploadFileAndSend(privateContent);
        }
    }

    //End This Chat totally
    public void exitChat() {
        sendEndChatMessage();
        //cancel all sending messages
        clearPendingMessages();
        //after end our chat, target chat is no needed
        clearTargetChat();
        finish();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Only a visible fragment counts, so a fragment that is not yet shown or has been hidden gives
     * null.
     */
    public Fragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        return fragment == null || !fragment.isVisible() ? null : fragment;
    }


    /**
     * The class simple name is both the tag and the back-stack name. commitAllowingStateLoss
     * allows changes after state is saved, for example from service events, but such a change is
     * not kept if the activity is recreated.
     */
    public void showFragment(Fragment fragment, boolean addBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        if (addBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commitAllowingStateLoss();
    }

    public void popFragment() {
        try {
            getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The target is read on the callback thread and the rest runs on the UI thread. The caller id
     * must equal the target user id parsed as an int: with target 1234, a caller 1234 is shown and
     * a caller 5678 is rejected. With no target or a null session the call is neither shown nor
     * rejected.
     */
    @Override
    public void onReceiveNewSession(final QBRTCSession session) {
        final TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (targetChat != null && session != null) {
                    AppLog.logDebug("CallActivity -> onReceiveNewSession from " + session.getCallerID());
                    if (!session.getCallerID().equals(Integer.parseInt(targetChat.getTargetUserID()))) {
                        AppLog.logDebug("CallActivity -> Caller is not targetID -> reject call");
                        session.rejectCall(session.getUserInfo());
                    } else {
                        showIncomingSession(session);
                    }
                }
            }
        });
    }

    /**
     * Like the other end-of-call callbacks, it acts only for the attached session, so events from
     * other sessions are ignored. The toast and reset run on the UI thread.
     */
    @Override
    public void onUserNotAnswer(final QBRTCSession session, Integer integer) {
        AppLog.logDebug("CallActivity -> onUserNotAnswer");
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("User not answer the video call!");
                    onCallEnded();
                }
            });
        }
    }

    @Override
    public void onCallRejectByUser(final QBRTCSession session, Integer integer, Map<String, String> stringStringMap) {
        AppLog.logDebug("CallActivity -> onCallRejectByUser");
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("User has rejected the video call!");
                    onCallEnded();
                }
            });
        }
    }

    @Override
    public void onCallAcceptByUser(final QBRTCSession session, Integer integer, Map<String, String> stringStringMap) {
        AppLog.logDebug("CallActivity -> onCallAcceptByUser");
    }

    @Override
    public void onReceiveHangUpFromUser(final QBRTCSession session, Integer integer, Map<String, String> stringStringMap) {
        AppLog.logDebug("CallActivity -> onReceiveHangUpFromUser");
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("The video call has ended!");
                    onCallEnded();
                }
            });
        }
    }

    @Override
    public void onUserNoActions(final QBRTCSession session, Integer integer) {
        AppLog.logDebug("CallActivity -> onUserNoActions");
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("Video call: User no actions");
                    onCallEnded();
                }
            });
        }

    }

    @Override
    public void onSessionClosed(final QBRTCSession session) {
        AppLog.logDebug("CallActivity -> onSessionClosed");
        // A closed session that is still attached is reset here. After a local hang-up or reject,
        // resetCallState has already run, so isCurrentSession is false and no toast appears.
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("Video call session closed!");
                    onCallEnded();
                }
            });

        }
    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {
        AppLog.logDebug("CallActivity -> onSessionStartClose");

    }

    @Override
    public void onStartConnectToUser(QBRTCSession qbrtcSession, Integer integer) {
        AppLog.logDebug("CallActivity -> onStartConnectToUser");
    }

    /**
     * This callback has no session check. It marks the call connected, hides the chat fragment's
     * call text and tells the video call fragment, whichever of them is visible.
     */
    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, Integer integer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isConnected = true;
                AppLog.logDebug("CallActivity -> onConnectedToUser");
                ChatFragment fragment = getChatFragment();
                if (fragment != null) {
                    fragment.hideVideoCallText();
                }
                VideoCallFragment videoCallFragment = getVideoCallFragment();
                if (videoCallFragment != null) {
                    videoCallFragment.onCallConnected();
                }
            }
        });
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, Integer integer) {
        AppLog.logDebug("CallActivity -> onConnectionClosedForUser");
    }

    @Override
    public void onDisconnectedFromUser(final QBRTCSession session, Integer integer) {
        AppLog.logDebug("CallActivity -> onDisconnectedFromUser");
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("The video call disconnected!");
                    onCallEnded();
                }
            });
        }
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession qbrtcSession, Integer integer) {
        AppLog.logDebug("CallActivity -> onDisconnectedTimeoutFromUser");
    }

    @Override
    public void onConnectionFailedWithUser(final QBRTCSession session, Integer integer) {
        AppLog.logDebug("CallActivity -> onConnectionFailedWithUser");
        if (isCurrentSession(session)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("Video call connection failed!");
                    onCallEnded();
                }
            });
        }
    }

    @Override
    public void onError(QBRTCSession qbrtcSession, QBRTCException e) {
        AppLog.logDebug("CallActivity -> onError");
    }

    @Override
    public void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, Integer integer) {

    }

    @Override
    public void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, Integer integer, QBRTCSignalException e) {

    }

    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack) {
        localVideoTrack = videoTrack;
        AppLog.logDebug("onLocalVideoTrackReceive");
        renderLocalTrack();
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack, Integer integer) {
        remoteVideoTrack = videoTrack;
        AppLog.logDebug("onRemoteVideoTrackReceive");
        renderRemoteTrack();
    }


    /**
     * Any previous session is reset first, so at most one session is attached. callSession is
     * static and so shared by every instance of the activity.
     */
    public void attachSession(QBRTCSession session) {
        resetCallState();
        callSession = session;
        callSession.addSessionCallbacksListener(this);
        callSession.addSignalingCallback(this);
        callSession.addVideoTrackCallbacksListener(this);
    }

    public QBRTCSession getCurrentSession() {
        return callSession;
    }

    /**
     * Tracks are dropped so a view set later cannot render a track from an ended call. Listeners
     * are removed and call audio is released before the session reference is cleared. The chat
     * call UI is then hidden, and the video call fragment is popped if it is the visible one.
     */
    public void resetCallState() {
        isConnected = false;
        if (localVideoTrack != null) {
            localVideoTrack = null;
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack = null;
        }
        if (callSession != null) {
            callSession.removeVideoTrackCallbacksListener(this);
            callSession.removeSessionCallbacksListener(this);
            callSession.removeSignalingCallback(this);
            audioManager.close();
            callSession = null;
        }
        hideChatCallUi();
        closeVideoCallFragment();
    }

    /**
     * The session is attached before it is accepted so its callbacks reach this activity, and call
     * audio is initialised after accepting.
     */
    public void acceptIncomingCall(QBRTCSession session) {
        attachSession(session);
        session.acceptCall(session.getUserInfo());
        audioManager.init();
    }

    /**
     * resetCallState runs after the rejection and resets the activity's call state and call UI.
     */
    public void rejectIncomingCall(QBRTCSession session) {
        session.rejectCall(session.getUserInfo());
        resetCallState();
    }

    /**
     * Both methods act only on an attached session, send an empty info map, then reset the call
     * state.
     */
    public void rejectCurrentCall() {
        if (getCurrentSession() != null) {
            getCurrentSession().rejectCall(new HashMap<String, String>());
            resetCallState();
        }
    }

    public void hangUpCall() {
        if (getCurrentSession() != null) {
            getCurrentSession().hangUp(new HashMap<String, String>());
            resetCallState();
        }
    }

    /**
     * An active session is hung up and a new one that has not been answered is rejected. In any
     * other state the session is left attached.
     */
    public void endActiveCall() {
        if (getCurrentSession() != null) {
            if (getCurrentSession().getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
                hangUpCall();
            } else if (getCurrentSession().getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW) {
                rejectCurrentCall();
            }
        }
    }

    private void onCallEnded() {
        resetCallState();
    }

    private void hideChatCallUi (){
        ChatFragment fragment = getChatFragment();
        if (fragment != null){
            fragment.hideVideoCall();
        }
    }

    /**
     * Pops the back stack only when the visible fragment is the video call fragment, which
     * showVideoCall put on the back stack.
     */
    private void closeVideoCallFragment() {
        if (getVideoCallFragment() != null) {
            popFragment();
        }
    }

    /**
     * With an attached session, only the call UI is shown again. Otherwise a one-to-one video
     * session with the stored target is created, attached, started and given audio. This branch
     * needs a stored target whose user id parses as an int.
     */
    public void startVideoCall() {
        ChatFragment fragment = getChatFragment();
        if (getCurrentSession() != null) {
            if (fragment != null) {
                fragment.showVideoCall();
            }
        } else {
            TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
            AppLog.logDebug("CallActivity -> video call to " + targetChat.getTargetUserID());

            List<Integer> opponents = new ArrayList<>();
            opponents.add(Integer.parseInt(targetChat.getTargetUserID()));
            QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

            Map<String, String> userInfo = new HashMap<>();
            // These fixed key-value pairs go with startCall as the call's user info.
            userInfo.put("any_custom_data", "some data");
            userInfo.put("my_avatar_url", "avatar_reference");

            QBRTCClient qbrtcClient = QBRTCClient.getInstance(this);
            QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponents, conferenceType);

            attachSession(newQbRtcSession);
            getCurrentSession().startCall(userInfo);
            audioManager.init();

            if (fragment != null) {
                fragment.showVideoCall();
            }
        }
    }

    /**
     * A remote track draws to the MAIN surface of the given view and a local track to the SECOND
     * surface. Each call adds another renderer to the track.
     */
    private void renderTrack(RTCGLVideoView glVideoView, QBRTCVideoTrack videoTrack, boolean remoteTrack) {
        videoTrack.addRenderer(new VideoRenderer(remoteTrack
                ? glVideoView.getRenderer(RTCGLVideoView.RendererSurface.MAIN)
                : glVideoView.getRenderer(RTCGLVideoView.RendererSurface.SECOND)));
        Log.d("MainActivity", (remoteTrack ? "remote" : "local") + " Track is rendering");
    }

    private void renderLocalTrack() {
        if (localVideoView != null && localVideoTrack != null) {
            renderTrack(localVideoView, localVideoTrack, false);
        }
    }

    private void renderRemoteTrack() {
        if (remoteVideoView != null && remoteVideoTrack != null) {
            renderTrack(remoteVideoView, remoteVideoTrack, true);
        }
    }

    private void showIncomingSession(QBRTCSession session) {
        ChatFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.showIncomingCall(session);
        }
    }

    /**
     * Renders at once if the remote track has already arrived; otherwise onRemoteVideoTrackReceive
     * renders when it comes, so either order ends with rendering.
     */
    public void setRemoteView(RTCGLVideoView remoteView) {
        remoteVideoView = remoteView;
        renderRemoteTrack();
    }

    public void setLocalView(RTCGLVideoView localView) {
        this.localVideoView = localView;
        renderLocalTrack();
    }

    public void showVideoCall() {
        Fragment fragment = VideoCallFragment.newInstance();
        showFragment(fragment, true);
    }

    public boolean isConnectedToUser() {
        return isConnected;
    }

    /**
     * Matches by session id, and is false when either session is null.
     */
    private boolean isCurrentSession(QBRTCSession session) {
        return session != null && getCurrentSession() != null
                && session.getSessionID().equals(getCurrentSession().getSessionID());
    }

    /**
     * Headset or earpiece switches to the speakerphone, and any other device switches to the
     * earpiece. Example: with a headset plugged in, one toggle selects the speakerphone and a
     * second selects the earpiece, not the headset.
     */
    public void toggleSpeaker() {
        if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET
                || audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        } else {
            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        }
    }

    public void setCameraState(CameraState cameraState) {
        this.cameraState = cameraState;
    }

}
