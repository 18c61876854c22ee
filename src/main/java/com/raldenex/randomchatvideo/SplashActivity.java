/*
 * Runs the entry screen that gates chat and drives the chat service connection. The join button
 * leads through an 18+ birthday check and the terms checkbox. startChat then opens MainActivity if
 * ChatService is already logged in, or restarts the service; the service's progress returns as
 * ServiceCallBackData events on the EventBus. Those events drive the notice bar and, once setup
 * succeeds while chatStarted is set, open MainActivity. A saved TargetChat found in onResume takes
 * the same path automatically. Meanwhile banner and interstitial ads load with bounded retries,
 * connectivity is watched, and Backendless is queried for an app update and for report counts that
 * can block the user.
 */
package com.raldenex.randomchatvideo;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.quickblox.chat.QBChatService;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.raldenex.randomchatvideo.fragment.BlockedUserDialogFragment;
import com.raldenex.randomchatvideo.fragment.LicenseDialogFragment;
import com.raldenex.randomchatvideo.fragment.MoreAppDialogFragment;
import com.raldenex.randomchatvideo.fragment.RateAppDialogFragment;
import com.raldenex.randomchatvideo.object.AppInfo;
import com.raldenex.randomchatvideo.object.ReportUser;
import com.raldenex.randomchatvideo.object.ServiceCallBackData;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.object.XUser;
import com.raldenex.randomchatvideo.service.ChatService;
import com.raldenex.randomchatvideo.service.NetworkReceiver;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.NotificationAlarm;
import com.raldenex.randomchatvideo.utils.UserFilesManager;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class SplashActivity extends AppCompatActivity {
    private LinearLayout loginLayout;
    private LinearLayout joinLayout;
    private Button joinChatButton;
    private CheckBox termCheckBox;
    private TextView termText;

    private LinearLayout noticeLayout;
    private ProgressBar loadingBar;
    private TextView noticeText;
    private TextView actionText;
    private View splitView;

    /**
     * Counters for reloads after failed ad loads; each listener reloads at most three times before
     * giving up, and reloadAds sets both back to zero.
     */
    private int adLoadRetries = 0;
    private int interstitialRetries = 0;
    /**
     * Start as true so reloadAds does nothing until an ad has used up its retries; false marks an
     * ad that must be reloaded on resume or when the network returns.
     */
    private boolean adLoaded = true;
    private boolean interstitialLoaded = true;
    private CountDownTimer adTimer;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private NetworkReceiver networkReceiver;
    private boolean noInternet;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Set when the user asks to join; handleServerResult opens MainActivity after a successful
     * setup only while this is true, and openMainActivity clears it.
     */
    private boolean chatStarted;
    private DatePickerDialog datePickerDialog;
    private RelativeLayout moreAppLayout;
    private TextView moreAppText;
    private LinearLayout updateLayout;
    /**
     * Package id taken from the update record; the update banner opens its market page only once
     * this has been set.
     */
    private String marketPackageName;
    private int pendingState = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        AppLog.logDebug("-------SplashActivity onCreate-------");

        bindViews();
        setListeners();
        initialize();
    }

    /**
     * Restarts the 30-second interstitial countdown and retries ads that gave up. A TargetChat
     * saved in preferences means a chat was left unfinished, so the terms box is ticked and chat
     * is re-entered the way startChat does it, without the age and terms checks.
     */
    @Override
    protected void onResume() {
        AppLog.logDebug("-------SplashActivity onResume-------");
        super.onResume();
        if (adView!=null) {
            adView.resume();
        }
        startAdTimer();
        reloadAds();
        TargetChat targetChat = AppPreferences.getInstance(this).getCurrentTargetChat();
        if (targetChat != null) {
            AppPreferences.getInstance(this).setLogout(false);
            chatStarted = true;
            if (termCheckBox!=null)
                termCheckBox.setChecked(true);
            if (ChatService.getInstance()!=null && ChatService.getInstance().isChatLoggedIn()) {
                openMainActivity();
            } else {
                // The spinner notice stays up until the service reports back; chatStarted, set
                // above, makes a successful setup open MainActivity.
                restartChatService();
                updateNotice(true, "Resume current chat...", null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebug("requestCode " + requestCode + " resultCode " + resultCode);
        // 1010 is the request code used by openMainActivity, so coming back from MainActivity
        // shows an interstitial if one has loaded.
        if (requestCode==1010){
            showInterstitialAd();
        }
    }

    @Override
    protected void onPause() {
        if (adView!=null) {
            adView.pause();
        }
        // Cancelling here keeps an interstitial from appearing while the activity is in the
        // background; onResume starts a fresh countdown.
        if (adTimer!=null)
            adTimer.cancel();
        super.onPause();
    }

    private void setListeners() {
        termText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseDialog();
            }
        });
        joinChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The age flag is stored once passed, so the birthday picker appears only until a
                // qualifying date has been entered.
                if (!AppPreferences.getInstance(SplashActivity.this).isValidAge()) {
                    showBirthdayPicker();
                } else {
                    startChat();
                }
            }
        });
        moreAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreAppDialog();
            }
        });
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While this is still null, clicks do nothing; a device with no app for market
                // links throws ActivityNotFoundException, which is only logged.
                if (marketPackageName!=null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + marketPackageName));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showBirthdayPicker() {
        // No second picker is created while one is already showing; the picker opens on today's
        // date.
        if (datePickerDialog==null || !datePickerDialog.isShowing()) {
            Calendar c = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(this, android.app.AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The chosen date is used only while the picker view is still shown.
                    if (view.isShown()) {
                        GregorianCalendar today = new GregorianCalendar();
                        int todayYear = today.get(Calendar.YEAR);
                        int todayMonth = today.get(Calendar.MONTH);
                        int todayDay = today.get(Calendar.DAY_OF_MONTH);
                        GregorianCalendar birthDate = new GregorianCalendar();
                        birthDate.set(year, month, day);
                        // Age is the year difference, minus one if this year's birthday has not
                        // come yet. Example: a birthday in a later month of the year 18 years back
                        // gives 18 - 1 = 17 and is refused; the same month with an earlier day
                        // gives 18 and passes.
                        todayYear = todayYear - birthDate.get(Calendar.YEAR);
                        if ((todayMonth < birthDate.get(Calendar.MONTH)) || ((todayMonth == birthDate.get(Calendar.MONTH)) && (todayDay < birthDate.get(Calendar.DAY_OF_MONTH)))) {
                            todayYear--;
                        }
                        if (todayYear<18) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                            dialogBuilder.setMessage("Thank you for your interest, we're sorry you are not eligible to use Random Chat due to an age restriction!");
                            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogBuilder.show();
                        } else {
                            // The flag is stored before startChat, so later joins skip the picker
                            // even if startChat stops on an unticked terms box.
                            AppPreferences.getInstance(SplashActivity.this).setValidAge(true);
                            startChat();
                        }
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle("Enter your birthday");
            datePickerDialog.show();
        }
    }

    /**
     * Needs the ticked terms box. Otherwise it clears the logout flag and marks chatStarted so
     * handleServerResult opens MainActivity after setup. It then opens MainActivity directly if
     * the service is logged in, or restarts the service.
     */
    private void startChat() {
        if (!termCheckBox.isChecked()){
            showToast("You must accept the Term of Service");
            return;
        }
        AppPreferences.getInstance(this).setLogout(false);
        chatStarted = true;
        if (ChatService.getInstance()!=null && ChatService.getInstance().isChatLoggedIn()) {
            openMainActivity();
        } else {
            restartChatService();
        }
    }

    /**
     * Tears down chat in this order: destroys the WebRTC client only when QBChatService was
     * initialized, clears the saved TargetChat so the next onResume does not resume it, marks
     * logout in preferences, then logs out through ChatService and finishes.
     */
    private void exitApp() {
        if (QBChatService.isInitialized()) {
            try {
                QBRTCClient.getInstance(this).destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        clearTargetChat();
        AppPreferences.getInstance(this).setLogout(true);
        try {
            ChatService.getInstance().logout();
        }catch (Exception e) {
            e.printStackTrace();
            stopService(new Intent(this, ChatService.class));
        }
        finish();
    }

    private void openMainActivity() {
        startActivityForResult(new Intent(this, MainActivity.class), 1010);
        // Clearing the flag right after launch keeps a later successful setup from opening
        // MainActivity a second time.
        chatStarted = false;
    }

    /**
     * Runs once from onCreate after the views are bound; the receiver and EventBus registrations
     * made here are undone in onDestroy.
     */
    private void initialize() {
        initAds();
        networkReceiver = new NetworkReceiver();
        networkReceiver.setListener(new NetworkReceiver.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                onInternetConnected();
            }

            @Override
            public void onNetworkDisconnected() {
                showNoInternet();
            }
        });
        registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.snackbar_show_animation);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.snackbar_hide_animation);
        EventBus.getDefault().register(this);
        checkAppUpdate();
        // A failure while building the report query is only logged, so the notification below is
        // still scheduled.
        try {
            checkBlockedUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationAlarm.getInstance(this).scheduleNotification(48, "Someone want to chat with you!");
    }

    /**
     * Both ad listeners follow one retry pattern. On failure an ad reloads up to three times, four
     * attempts in all, and is then marked not loaded so reloadAds tries again later; success
     * resets its counter.
     */
    private void initAds() {
        loadBannerAd();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppLog.logDebug("adview onAdLoaded");
                adLoaded = true;
                adLoadRetries = 0;
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLog.logDebug("adview onAdFailedToLoad");
                if (adLoadRetries<3) {
                    AppLog.logDebug("adview reload ads");
                    loadBannerAd();
                    adLoadRetries++;
                } else {
                    adLoaded = false;
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                AppLog.logDebug("adview onAdOpened");
                // Opening the banner starts a new load so a fresh ad is ready when the user comes
                // back.
                loadBannerAd();
                super.onAdOpened();
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.splash_interstitial_id));
        loadInterstitialAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLog.logDebug("interstitial onAdFailedToLoad");
                if (interstitialRetries<3) {
                    AppLog.logDebug("interstitial reload ads");
                    loadInterstitialAd();
                    interstitialRetries++;
                } else {
                    interstitialLoaded = false;
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                AppLog.logDebug("interstitial onAdLoaded");
                interstitialLoaded = true;
                interstitialRetries = 0;
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                AppLog.logDebug("interstitial onAdClosed");
                // A shown interstitial cannot be shown again, so closing one starts loading the
                // next.
                loadInterstitialAd();
            }
        });
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("CD264E05315B94F0D5FAA8B040D45FED").build();
        if (adView!=null)
            adView.loadAd(adRequest);
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        if (interstitialAd!=null)
            interstitialAd.loadAd(adRequest);
    }

    /**
     * Called from onResume and on reconnect. It restores the retry budgets and reloads only ads
     * that used up their retries, leaving loaded ones alone.
     */
    private void reloadAds() {
        adLoadRetries = 0;
        interstitialRetries = 0;
        if (!adLoaded) {
            loadBannerAd();
        }
        if (!interstitialLoaded) {
            loadInterstitialAd();
        }
    }

    private void startAdTimer() {
        if (adTimer!=null)
            adTimer.cancel();
        // Fires once, 30 s after starting; the one-second ticks do nothing.
        adTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                showInterstitialAd();
            }
        }.start();
    }

    /**
     * Never shows over the birthday picker, and only shows once an ad has finished loading, so a
     * call made while an ad is still loading does nothing.
     */
    public void showInterstitialAd() {
        if (datePickerDialog==null || !datePickerDialog.isShowing()) {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded())
                    interstitialAd.show();
            } else {
                AppLog.logDebug("interstitial null");
            }
        }
    }

    private void bindViews() {
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        joinLayout = (LinearLayout) findViewById(R.id.ll_join);
        joinChatButton = (Button) findViewById(R.id.bt_joinchat);
        adView = (AdView) findViewById(R.id.adView);
        termCheckBox = (CheckBox) findViewById(R.id.ck_term);
        termText = (TextView) findViewById(R.id.tv_term);
        noticeLayout = (LinearLayout) findViewById(R.id.ll_notice);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        noticeText = (TextView) findViewById(R.id.tv_notice);
        splitView = findViewById(R.id.v_split);
        actionText = (TextView) findViewById(R.id.tv_action);
        moreAppLayout = (RelativeLayout) findViewById(R.id.rl_more_app);
        moreAppText = (TextView) findViewById(R.id.tv_more_app);
        updateLayout = (LinearLayout) findViewById(R.id.ll_update);
    }


    /**
     * Stops any running ChatService before starting it again; results then reach this activity as
     * ServiceCallBackData events.
     */
    private void restartChatService() {
        stopService(new Intent(this, ChatService.class));
        startService(new Intent(this, ChatService.class));
    }

    /**
     * greenrobot EventBus calls this on the main thread for every posted ServiceCallBackData.
     * PRE_SETUP_SERVER and FINISHED_SETUP_SERVER bracket a server setup, the online and offline
     * types reuse the network receiver's handlers, and other types are ignored.
     */
    public void onEventMainThread(ServiceCallBackData callBack) {
        if (callBack!=null) {
            String message = callBack.getMessage();
            switch (callBack.getCallBackType()) {
                case PRE_SETUP_SERVER:
                    showConnecting();
                    break;
                case FINISHED_SETUP_SERVER:
                    handleServerResult(message);
                    break;
                case CONNECT_ONLINE:
                    onInternetConnected();
                    break;
                case CONNECT_OFFLINE:
                    showNoInternet();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both registrations come from initialize; removing them here stops callbacks into a
        // destroyed activity.
        if (networkReceiver!=null)
            unregisterReceiver(networkReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showNoInternet() {
        AppLog.logDebug("No Internet connection!");
        updateNotice(false, "No Internet Connection!", "WIFI SETTING");
        // Lets onInternetConnected know this notice must be hidden; the action opens the system
        // Wi-Fi settings.
        noInternet = true;
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wifiSettingIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // nextInt(10) == 5 gives a one-in-ten chance to ask for a rating, and only while the app
        // is not marked as rated; both dialog choices still exit.
        if (new Random().nextInt(10)==5 && !AppPreferences.getInstance(this).isRated()) {
            showRateAppDialog();
        } else
            exitApp();
    }

    private void onInternetConnected() {
        // The notice is hidden only if it was showing the offline message, so a connecting or
        // retry notice stays up.
        if (noInternet) {
            hideNotice();
            noInternet = false;
        }
        AppLog.logDebug("Internet connection successful!");
        reloadAds();
    }

    private void showConnecting() {
        updateNotice(true, "Connecting to server...", null);
    }

    /**
     * A null message means setup succeeded: MainActivity opens if the user asked to join, and the
     * server event is tracked. Any other message is an error and is shown with a RETRY action.
     */
    private void handleServerResult(String message) {
        hideNotice();
        if (message!=null) {
            updateNotice(false, message, "RETRY");
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideNotice();
                    retryServerSetup();
                }
            });
        } else {
            if (chatStarted) {
                openMainActivity();
            }
            trackServerEvent();
        }
    }

    /**
     * Labels the event with ChatService's current app id; a missing service or tracker only logs
     * the exception, and user files are deleted in either case.
     */
    private void trackServerEvent() {
        try {
            ((App) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Server").setAction("click").setLabel(String.valueOf(ChatService.getInstance().getCurrentAppId())).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteUserFiles();
    }

    private void deleteUserFiles() {
        try {
            UserFilesManager.getInstance().deleteUserFiles(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the version code of the first AppInfo record with the installed one. Example:
     * installed 5 and record 6 shows the update banner instead of the more-apps link. An equal or
     * lower code, no record, or a failed query shows the more-apps link. An exception while
     * reading leaves both layouts unchanged.
     */
    private void checkAppUpdate() {
        Backendless.Persistence.of(AppInfo.class).find(new AsyncCallback<BackendlessCollection<AppInfo>>() {
            @Override
            public void handleResponse(
                    BackendlessCollection<AppInfo> response) {
                AppLog.logDebug(">>> checkUpdate parseObjects: " + response);
                List<AppInfo> objectList = response.getData();
                if (objectList.size()>0) {
                    try {
                        AppInfo appInfo = objectList.get(0);
                        int newVersion = appInfo.getVersionCode();
                        marketPackageName = appInfo.getPakageName();
                        int currentVersion = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode;
                        if (currentVersion < newVersion) {
                            updateLayout.setVisibility(View.VISIBLE);
                            moreAppLayout.setVisibility(View.GONE);
                        } else {
                            updateLayout.setVisibility(View.GONE);
                            moreAppLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    updateLayout.setVisibility(View.GONE);
                    moreAppLayout.setVisibility(View.VISIBLE);
                }
            }

            public void handleFault( BackendlessFault fault )
            {
                AppLog.logDebug("checkUpdate failed "+fault.getMessage());
                updateLayout.setVisibility(View.GONE);
                moreAppLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * With no ChatService instance the call throws NullPointerException, and the service is
     * restarted instead.
     */
    protected void retryServerSetup() {
        try {
            ChatService.getInstance().setUpServer(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            restartChatService();
        }
    }

    /**
     * showLoading toggles the spinner, a null text keeps the previous message, and a null action
     * hides both the action and its divider; every call replays the show animation.
     */
    private void updateNotice(boolean showLoading, String text, String action) {
        if (showLoading) {
            loadingBar.setVisibility(View.VISIBLE);
        } else
            loadingBar.setVisibility(View.GONE);
        if (text!=null)
            noticeText.setText(text);
        if (action!=null) {
            actionText.setText(action);
            actionText.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
        } else {
            actionText.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }
        noticeLayout.setVisibility(View.VISIBLE);
        noticeLayout.startAnimation(showAnimation);
    }

    private void hideNotice() {
        // Skipped when already GONE so the hide animation is not replayed; the layout becomes GONE
        // only when the animation ends.
        if (noticeLayout.getVisibility()!=View.GONE) {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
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
            noticeLayout.startAnimation(hideAnimation);
        }
    }

    /**
     * The license dialog cannot be cancelled; its accept and decline callbacks set the terms box
     * that startChat checks. commitAllowingStateLoss lets the dialog be added even after the
     * activity state has been saved.
     */
    private void showLicenseDialog() {
        try {
            LicenseDialogFragment dialog = new LicenseDialogFragment();
            dialog.setCancelable(false);
            dialog.setListener(new LicenseDialogFragment.OnLicenseListener() {
                @Override
                public void onAccept() {
                    termCheckBox.setChecked(false);
                }

                @Override
                public void onDecline() {
                    termCheckBox.setChecked(true);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "LicenseDialogFragment");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Queries reports made against the saved user's id and uses only the first ReportUser record
     * that matches; with no saved user or id, nothing is queried.
     */
    private void checkBlockedUser() {
        XUser user = AppPreferences.getInstance(this).getCurrentUser();
        if (user!=null) {
            if (user.getUserId() != null) {
                String whereClause = "violatorUserID = '" + user.getUserId() + "'";
                BackendlessDataQuery dataQuery = new BackendlessDataQuery();
                dataQuery.setWhereClause(whereClause);
                Backendless.Persistence.of(ReportUser.class).find(dataQuery, new AsyncCallback<BackendlessCollection<ReportUser>>() {
                    @Override
                    public void handleResponse(
                            BackendlessCollection<ReportUser> response) {
                        AppLog.logDebug(">>> Report parseObjects: " + response);
                        List<ReportUser> objectList = response.getData();
                        if (objectList.size() > 0) {
                            ReportUser info = objectList.get(0);
                            int num = info.getNum();
                            long thisTime = System.currentTimeMillis();
                            // A record with no updated time is left as it is, whatever its count.
                            if (info.getUpdated()!=null) {
                                long updatedTime = info.getUpdated().getTime();
                                // more than 10 reports within the last day block the user; older reports are reset
                                if (num > 10) {
                                    // 24*60*60*1000 = 86,400,000 ms. Example: 12 reports last
                                    // updated 5 hours ago block the user, while the same 12
                                    // updated 30 hours ago are reset to zero.
                                    if (thisTime-updatedTime<24*60*60*1000) {
                                        showBlockedDialog();
                                    } else {
                                        resetReportCount(info);
                                    }
                                } else if (thisTime-updatedTime>24*60*60*1000){
                                    resetReportCount(info);
                                }
                            }
                        }
                    }

                    public void handleFault(BackendlessFault fault) {
                        AppLog.logDebug("checkBlockedUser failed " + fault.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Zeroes the count and saves the record to Backendless; neither a success nor a fault is acted
     * on.
     */
    private void resetReportCount(ReportUser info) {
        info.setNum(0);
        Backendless.Persistence.save(info, new AsyncCallback<ReportUser>() {
            @Override
            public void handleResponse( ReportUser response ) {

            }

            @Override
            public void handleFault( BackendlessFault fault ) {

            }
        });
    }

    private void showBlockedDialog() {
        // The string event blockuser is posted before a dialog that cannot be cancelled; its only
        // way out is onExit, which runs exitApp.
        EventBus.getDefault().post("blockuser");
        try {
            BlockedUserDialogFragment dialog = new BlockedUserDialogFragment();
            dialog.setCancelable(false);
            dialog.setListener(new BlockedUserDialogFragment.OnExitListener() {
                @Override
                public void onExit() {
                    exitApp();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "BlockedUserDialogFragment");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMoreAppDialog() {
        try {
            MoreAppDialogFragment dialog = new MoreAppDialogFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "MoreAppDialogFragment");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearTargetChat() {
        // With no saved TargetChat, the next onResume does not resume a chat.
        AppPreferences.getInstance(this).setCurrentTargetChat(null);
    }

    /**
     * Both choices end in exitApp, so the dialog only delays leaving; it cannot be cancelled, and
     * add errors are only logged.
     */
    private void showRateAppDialog() {
        try {
            RateAppDialogFragment dialog = new RateAppDialogFragment();
            dialog.setCancelable(false);
            dialog.setListener(new RateAppDialogFragment.OnRateListener() {
                @Override
                public void onRate() {
                    exitApp();
                }

                @Override
                public void onLater() {
                    exitApp();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "RateAppDialogFragment");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
