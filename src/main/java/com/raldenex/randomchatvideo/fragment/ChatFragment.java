/*
 * Runs the text-chat screen with the current partner, plus an inline video-call panel, for the
 * hosting MainActivity. On view creation it binds the views and builds the list with a hidden
 * loading header. It then loads the newest 30 stored messages through MessageRepository and starts
 * a banner ad; scrolling to the top pulls older 30-message pages one at a time. The activity
 * pushes live events in through the public methods: new messages, the typing indicator, incoming
 * calls and video-panel visibility. The shared messages list and the fields canLoadMore,
 * hasMorePages and page carry paging state between loadNextPage and loadPage.
 */
package com.raldenex.randomchatvideo.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.adapter.MessageAdapter;
import com.raldenex.randomchatvideo.libs.RTCGLVideoView;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.storage.MessageRepository;
import com.raldenex.randomchatvideo.utils.AndroidUtils;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.BackendlessUserManager;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment {

    private Button reportButton;
    private ImageButton videoCallButton;
    private Button nextUserButton;
    private TextView messageTipText;
    private ListView chatList;
    /**
     * Backing list for the adapter, kept oldest first: loaded pages are inserted at the front and
     * live messages are appended at the end.
     */
    private List<MessageContent> messages = new ArrayList<>();
    private View loadMoreView;
    private MessageAdapter adapter;

    /**
     * Blocks overlapping page loads. It is cleared when a chat starts or a load is scheduled, and
     * set again only when loadPage finishes with a non-null target.
     */
    private boolean canLoadMore = true;
    /**
     * True only when the last loaded page came back full (30 items), so a short page ends paging.
     */
    private boolean hasMorePages = false;
    /**
     * Zero-based index of the oldest page loaded so far; page 0 holds the most recent messages.
     */
    private int page = 0;
    /**
     * Kept from onCreateView because bindViews needs it to inflate the load-more header.
     */
    private LayoutInflater inflater;
    private TextView typingText;
    private CountDownTimer typingTimer;
    private LinearLayout videoRequestLayout;

    private TextView infoText;
    private TextView actionOkText;
    private TextView actionCancelText;
    private CountDownTimer videoRequestTimer;
    private RTCGLVideoView partnerVideoView;
    private TextView videoCallText;
    private RelativeLayout videoCallLayout;
    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private ImageButton endCallButton;
    private Vibrator vibrator;

    private RelativeLayout adContainer;
    private AdView adView;
    private LinearLayout videoCallContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.logDebug("ChatFragment -> onCreateView");

        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Order matters: setupChatList uses the views and header found by bindViews, and
        // bindListeners attaches to those same views.
        bindViews(view);
        setupChatList();
        bindListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the panel only if the activity has a current session, so the screen matches the
        // call state each time it resumes.
        refreshVideoCall();

        activity.showChatPanel();
    }

    private void bindListeners() {
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startVideoCall();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });

        nextUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextUserDialog();
            }
        });

        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires on every scroll callback, including repeatedly while the top row
                // stays visible, and canLoadMore in loadNextPage keeps it to one load at a time.
                // Example: with 45 stored messages, page 0 returns 30, so hasMorePages is true.
                // Reaching the top then loads page 1 with 15, which sets it false and stops
                // further loads.
                if (view.getFirstVisiblePosition() <= 0 && hasMorePages) {
                    loadNextPage();
                }
            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall();
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom-in button only hides the embedded panel; it does not end the call.
                hideVideoCall();
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
    }

    private void setupChatList() {
        // Fetched once here; receiveMessage uses it to buzz when a partner's message arrives.
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // The header is added before setAdapter and stays hidden until a page load starts.
        chatList.addHeaderView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);
        // Normal transcript mode with stack-from-bottom keeps the newest messages at the bottom.
        // The list follows new rows only when the user is already at the end.
        chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatList.setStackFromBottom(true);
        adapter = new MessageAdapter(activity, messages);
        chatList.setAdapter(adapter);

        // The partner comes from saved preferences. If none is stored, loadPage skips everything,
        // so the list stays empty and canLoadMore stays false.
        TargetChat targetChat = AppPreferences.getInstance(activity).getCurrentTargetChat();
        startChat(targetChat);
        setupAd();
    }

    private void setupAd() {
        // Any earlier banner is destroyed before a new one replaces the field.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(activity, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("Ads", "onError " + adError.toString());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("Ads", "onAdLoaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A click on the banner starts a fresh load of it.
                adView.loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        adContainer.addView(adView);
        adView.loadAd();
    }

    private void showNextUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Confirming hands off to the activity to end this chat; Cancel only closes the
                // dialog.
                activity.endChat();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setMessage("Do you want to find new chat?");
        alert.show();
    }

    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Report")
                .setItems(R.array.report, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        try {
                            TargetChat currentTargetChat = AppPreferences.getInstance(activity).getCurrentTargetChat();

                            if (currentTargetChat != null) {
                                // Only the item at index 3 calls
                                // BackendlessUserManager.reportUser, and only when the partner ID
                                // is non-null. Every other item just shows the thanks toast.
                                // Nothing happens if there is no current target, and any exception
                                // is printed and swallowed.
                                if (which == 3) {
                                    if (currentTargetChat.getTargetPUserID() != null) {
                                        BackendlessUserManager.getInstance(activity)
                                                .reportUser(currentTargetChat.getTargetPUserID());
                                    }
                                } else {
                                    showReportThanks();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        builder.create().show();
    }

    private void showReportThanks() {
        AndroidUtils.showToast(activity, "Thanks for this report!");
    }

    private void refreshVideoCall() {
        // The panel is visible exactly when the activity has a current session.
        if (activity.getCurrentSession() != null) {
            showVideoCall();
        } else {
            hideVideoCall();
        }
    }

    private void bindViews(View view) {
        reportButton = (Button) view.findViewById(R.id.bt_report);
        videoCallButton = (ImageButton) view.findViewById(R.id.ib_video_call);
        nextUserButton = (Button) view.findViewById(R.id.ib_next_user);
        messageTipText = (TextView) view.findViewById(R.id.tv_message_tip);
        chatList = (ListView) view.findViewById(R.id.lv_chat);
        typingText = (TextView) view.findViewById(R.id.tv_typing);
        videoRequestLayout = (LinearLayout) view.findViewById(R.id.ll_video_request);
        infoText = (TextView) view.findViewById(R.id.tv_info);
        actionOkText = (TextView) view.findViewById(R.id.tv_action_ok);
        actionCancelText = (TextView) view.findViewById(R.id.tv_action_cancel);
        partnerVideoView = (RTCGLVideoView) view.findViewById(R.id.vv_partner);
        videoCallText = (TextView) view.findViewById(R.id.tv_videocall);
        videoCallLayout = (RelativeLayout) view.findViewById(R.id.rl_videocall);
        videoCallContainer = (LinearLayout) view.findViewById(R.id.ll_videocall);
        zoomOutButton = (ImageButton) view.findViewById(R.id.ib_zoom_out);
        zoomInButton = (ImageButton) view.findViewById(R.id.ib_zoom_in);
        endCallButton = (ImageButton) view.findViewById(R.id.ib_end_call);

        // Inflated without a parent because it becomes a ListView header, not a child of this
        // layout.
        loadMoreView = inflater.inflate(R.layout.view_item_load_more, null);

        adContainer = (RelativeLayout) view.findViewById(R.id.adViewContainer);
    }

    @Override
    public void onDestroy() {
        // Stops a pending typing timer so its onFinish does not run against this fragment's views
        // after destruction.
        if (typingTimer != null) {
            typingTimer.cancel();
        }

        cancelNotifications();

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

        AppLog.logDebug("ChatFragment -> onDestroy");
    }

    private void cancelNotifications() {
        // Cancels all notifications the app has posted. Any exception is printed and ignored so
        // that onDestroy still completes.
        try {
            NotificationManager nm = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveMessage(MessageContent messageContent) {
        // The sender ID decides below whether the phone vibrates.
        Integer qbUserId = messageContent.getFromUserID();

        // A new message removes the typing indicator at once instead of waiting for its timer.
        hideTyping();

        // Appended at the end, so the list stays oldest first.
        messages.add(messageContent);

        refreshMessages();

        // not vibrate when send chat.
        if (!qbUserId.equals(AppPreferences.getInstance(activity).getCurrentUser().getQbUserId())) {
            if (AppPreferences.getInstance(activity).isVibrationEnabled()) {
                // Pattern {0, 100} means no initial delay, then one 100 ms buzz; repeat index -1
                // plays it once.
                long pattern[] = new long[]{0, 100};
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    private void clearMessages() {
        messages.clear();
        adapter.notifyDataSetChanged();
    }

    protected void refreshMessages() {
        adapter.notifyDataSetChanged();
        // The count includes the load-more header, so count - 1 is the last message row. For
        // example, 10 messages plus the header give 11 rows and selection 10.
        chatList.setSelection(chatList.getCount() - 1);

        // The tip is only hidden here; loadPage decides when it is shown.
        if (messages.size() > 0) {
            messageTipText.setVisibility(View.GONE);
        }
    }

    private void startChat(TargetChat targetChat) {
        // Resets paging for a fresh chat. canLoadMore is turned back on only by a loadPage call
        // that has a target, so a null target leaves paging off.
        page = 0;

        canLoadMore = false;
        hasMorePages = false;

        clearMessages();

        loadPage(targetChat, page);
    }

    private void loadNextPage() {
        if (canLoadMore) {
            final TargetChat targetChat = AppPreferences.getInstance(activity).getCurrentTargetChat();

            if (targetChat != null) {
                // Cleared before the delayed load, so further scroll callbacks during the 1 s wait
                // do nothing; loadPage sets it back.
                canLoadMore = false;
                // Incremented now, while the runnable reads the field when it runs one second
                // later.
                page++;

                showLoadingMore();

                // A Handler created in the scroll callback posts to the UI thread, so the delayed
                // load and its view updates run on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug("load more with page " + page);

                        loadPage(targetChat, page);
                    }
                }, 1000);
            }
        }
    }

    private void loadPage(TargetChat targetChat, int page) {
        if (targetChat != null) {
            String targetUserId = targetChat.getTargetPUserID();

            // Requests 30 rows at offset page * 30, counted from the newest message, and gets them
            // back oldest first. For example, page 2 covers the 61st to the 90th newest messages.
            List<MessageContent> pageMessages = MessageRepository.getInstance(activity).loadMessages(targetUserId, page, 30);

            // Older messages go in front of those already shown.
            messages.addAll(0, pageMessages);
            adapter.notifyDataSetChanged();
            // With the header at position 0, selecting the position equal to the number of
            // inserted rows keeps the view near the join between the newly loaded rows and those
            // already shown, rather than jumping to the top.
            chatList.setSelection(pageMessages.size());

            canLoadMore = true;

            hideLoadingMore();

            // A short page, including an empty one, means nothing older remains.
            if (pageMessages.size() < 30) {
                hasMorePages = false;
            } else {
                hasMorePages = true;
            }

            // The greeting appears only when the chat has no messages at all.
            if (this.messages.size() == 0) {
                messageTipText.setVisibility(View.VISIBLE);
                messageTipText.setText("You're now chatting with Stranger. Let's say hi!");
            } else {
                messageTipText.setVisibility(View.GONE);
            }
        }
    }

    private void hideTyping() {
        typingText.setVisibility(View.GONE);
    }

    public void showTyping() {
        typingText.setVisibility(View.VISIBLE);
        typingText.setText("Stranger is typing...");

        // Hides the indicator after 5 s. Each call restarts the timer.
        if (typingTimer != null) {
            typingTimer.cancel();
        }
        typingTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                hideTyping();
            }
        };
        typingTimer.start();
    }

    public void showVideoRequest() {
        videoRequestLayout.setVisibility(View.VISIBLE);

        // The prompt hides itself after 30 s if it is still visible. Each prompt restarts the timer.
        if (videoRequestTimer != null) {
            videoRequestTimer.cancel();
        }
        videoRequestTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (videoRequestLayout.getVisibility() != View.GONE) {
                    hideVideoRequest();
                }
            }
        };
        videoRequestTimer.start();
    }

    public void hideVideoRequest() {
        videoRequestLayout.setVisibility(View.GONE);
    }

    private void showLoadingMore() {
        loadMoreView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMore() {
        loadMoreView.setVisibility(View.GONE);
    }

    public void showIncomingCall(final QBRTCSession session) {
        showVideoRequest();

        // The listeners are rebound on each incoming call, so both buttons act on the latest
        // session.
        actionOkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(session);
            }
        });
        actionCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVideoRequest();

                activity.rejectIncomingCall(session);
            }
        });
    }

    private void acceptCall(QBRTCSession session) {
        // Hides the prompt, lets the activity accept the call, then opens the panel with the
        // partner view attached.
        hideVideoRequest();

        activity.acceptIncomingCall(session);

        showVideoCall();
    }

    private void endCall() {
        // Ends the call through the activity first, then hides the panel.
        activity.endActiveCall();
        hideVideoCall();
    }

    public void showVideoCall() {
        // The waiting text stays visible until the activity reports a connection;
        // hideVideoCallText clears it later.
        if (activity.isConnectedToUser()) {
            videoCallText.setVisibility(View.GONE);
        } else {
            videoCallText.setVisibility(View.VISIBLE);
        }

        videoCallLayout.setVisibility(View.VISIBLE);

        // Passes partnerVideoView to the activity through setRemoteView each time the panel is
        // shown.
        activity.setRemoteView(partnerVideoView);

        // The greeting is hidden whenever the panel opens, even for an empty chat.
        messageTipText.setVisibility(View.GONE);
    }

    private void zoomOut() {
        activity.showVideoCall();
    }

    public void hideVideoCall() {
        videoCallLayout.setVisibility(View.GONE);
    }

    public void hideVideoCallText() {
        videoCallText.setVisibility(View.GONE);
    }
}
