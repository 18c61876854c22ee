/*
 * Runs a timed search for a chat partner: once the view exists it checks the network, waits a
 * random 10–14 s, then queries the user table one row at a time for users created in the last two
 * minutes on the same chat app id and sends a say-hi request to each acceptable match. A 50–60 s
 * countdown drives the donut progress and closes the activity if the search is still running when
 * it ends. The searching flag, the searchRound counter and skippedUserIds are shared by the
 * timers, the async query callbacks and onSayHiReceived. Callbacks from an older round are
 * ignored, and stopSearch or onDestroy cancel the timers.
 */
package com.raldenex.randomchatvideo.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.PrivateMessageContent;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.object.XUser;
import com.raldenex.randomchatvideo.service.ChatService;
import com.raldenex.randomchatvideo.utils.AndroidUtils;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.BackendlessUserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FindChatFragment extends BaseFragment {
	private CountDownTimer searchTimer;
	private CountDownTimer nextPageTimer;
	/**
	 * Set in onDestroy so that timer and query callbacks arriving after the fragment is gone
	 * return early.
	 */
	private boolean destroyed = false;
	private DonutProgress donutProgress;
	/**
	 * True from the moment timeoutTask fires until stopSearch; it gates every query, every page
	 * timer and incoming say-hi messages.
	 */
	private boolean searching = false;
	/**
	 * Incremented when each round starts; each query captures the round it was issued in, and
	 * callbacks whose round is lower than this value are dropped.
	 */
	private int searchRound = 0;
	/**
	 * Users already sent a request in the current round; they are excluded both from later queries
	 * and by isCandidate, and the set is cleared when a round starts or the search stops.
	 */
	private Set<String> skippedUserIds = new HashSet<String>();
	private Handler handler = new Handler();

	// Starts querying users page by page after the random waiting delay.
	Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			// Must be set before the first query, because searchPage returns at once while
			// searching is false.
			searching = true;
			BackendlessUserManager.getInstance(activity).createUser();
			// Each round starts at page 1 and carries its round number, so replies to an older
			// round can be recognised and ignored.
			searchPage(1, searchRound);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_chat_waiting,
				container, false);
		// Must run before startSearch, because startSearchRound sets the donut's maximum and
		// suffix.
		findViews(mainView);
		startSearch();
		initState();
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.showFindingPanel();
	}

	private void initState() {

	}

	private void startSearch() {
		startSearchRound();
	}

	private void findViews(View mainView) {
		donutProgress = (DonutProgress) mainView
				.findViewById(R.id.donut_progress);
	}

	@Override
	public void onDestroy() {
		// Set before teardown so any callback delivered during or after it returns early.
		destroyed = true;
		super.onDestroy();
		// Removes the pending start task, so no query is sent if the fragment is destroyed during
		// the initial 10–14 s wait.
		handler.removeCallbacks(timeoutTask);
		if (searchTimer != null) {
			searchTimer.cancel();
		}
		if (nextPageTimer != null) {
			nextPageTimer.cancel();
		}
	}

	private void showToast(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * If there is no network, or the check throws, the host activity is closed instead of
	 * searching. A new round begins only when no search is running.
	 */
	protected void startSearchRound() {
		boolean isNetworkConnected = false;
		try {
			isNetworkConnected = AndroidUtils.isNetworkConnected(activity);
			if (!isNetworkConnected) {
				activity.finish();
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.finish();
			return;
		}
		if (!searching) {
			searchRound++;
			skippedUserIds.clear();

			// nextInt(5) yields 0 to 4, so the delay is 10,000 to 14,000 ms.
			int waiting = (10 + new Random().nextInt(5)) * 1000;
			handler.postDelayed(timeoutTask, waiting);

			// Duration is 50,000 to 59,999 ms, and the donut counts in tenths of a second. For
			// 55,000 ms the maximum is 550, and after 11 s have passed the progress is (55000 −
			// 44000) / 100 = 110.
			final int duration = 50 * 1000 + new Random().nextInt(10000);
			donutProgress.setMax(duration / 100);
			donutProgress.setSuffixText("/" + donutProgress.getMax());
			searchTimer = new CountDownTimer(duration, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					int progress = (int) ((duration - millisUntilFinished) / 100);
					donutProgress.setProgress(progress);
				}

				@Override
				public void onFinish() {
					// A finish that arrives after destruction, or after the search has stopped, is
					// ignored.
					if (destroyed || !searching) {
						return;
					}
					stopSearch();
					showToast("All users are busy, Please try again!");
					activity.finish();
				}
			};
			searchTimer.start();
		}
	}

	/**
	 * Builds a where clause for users created in the last 120 s on the current app id who have a
	 * chat id, excluding blocked users, the current user and this round's skipped users. It then
	 * fetches one row, sorted by updated, at offset page − 1.
	 */
	private void searchPage(final int page, final int round) {
		if (!searching) {
			return;
		}
		AppLog.logDebug("findFriendChatWithSetting page " + page);
		// Get current user.
		final XUser currentUser = AppPreferences.getInstance(activity)
				.getCurrentUser();
		Date ago = new Date();
		ago.setTime(ago.getTime() - 120 * 1000);
		String whereClause = "created after " + ago.getTime();
		whereClause += " and qbServerId = '"
				+ ChatService.getInstance().getCurrentAppId() + "'";
		whereClause += " and qbUserId is not null";
		// Get blocked users.
		Set<String> blockedUsers = AppPreferences.getInstance(activity)
				.getBlockedUsers();
		Set<String> excludedUserIds = new HashSet<String>();
		excludedUserIds.addAll(blockedUsers);
		// The current user is always excluded, so a query never returns oneself.
		excludedUserIds.add(currentUser.getUserId());
		excludedUserIds.addAll(skippedUserIds);
		if (excludedUserIds.size() > 0) {
			whereClause += " and userId not in " + formatIdList(excludedUserIds);
		}
		// Create query.
		final BackendlessDataQuery query = new BackendlessDataQuery();
		query.setWhereClause(whereClause);
		QueryOptions options = new QueryOptions();
		List<String> sortKeys = new ArrayList<String>();
		sortKeys.add("updated");
		options.setSortBy(sortKeys);
		query.setQueryOptions(options);
		// With a page size of 1, page n is the n-th row; for example, page 3 uses offset 2.
		int pageSize = 1;
		query.setPageSize(pageSize);
		query.setOffset(query.getPageSize() * (page - 1));
		// Query collection.
		Backendless.Data.of(XUser.class).find(query,
				new AsyncCallback<BackendlessCollection<XUser>>() {

					@Override
					public void handleResponse(
							BackendlessCollection<XUser> response) {
						handleCollection(response);
					}

					public void handleCollection(
							BackendlessCollection<XUser> users) {
						// Results that arrive after the search stopped or the fragment was
						// destroyed, or that belong to an older round, are discarded.
						if (!searching || destroyed) {
							return;
						}
						List<XUser> friends = users.getCurrentPage();
						if (round < searchRound) {
							return;
						}
						// An empty page ends querying for this round; the search then waits for an
						// incoming say-hi or for the timeout.
						if (friends.size() == 0) {
							AppLog.logDebug("findFriendChatWithSetting size = 0, after 30s will findlv2");
							return;
						} else {
							AppLog.logDebug("findFriendChatWithSetting size "
									+ friends.size() + " in page " + page);
						}
						boolean foundCandidate = false;
						for (XUser friend : friends) {
							Integer qbUserId = friend.getQbUserId();
							if (isCandidate(friend)) {
								if (friend.getUserId() != null) {
									// Recording the user excludes them from the next query, which
									// shifts the following row into the same offset.
									skippedUserIds.add(friend.getUserId());
								}
								AppLog.logDebug("send hi request to "
										+ qbUserId);
								PrivateMessageContent messageContent = new PrivateMessageContent(
										activity,
										currentUser.toJson(),
										MessageContent.MsgType.SAY_HI_REQUEST, Integer
												.toString(qbUserId),
										friend.getUserId());
								ChatService.getInstance()
										.sendPrivateMessage(messageContent,
												null);
								foundCandidate = true;
							}

						}

						// Fewer rows than the page size means the list is exhausted, so no further
						// page is scheduled.
						if (friends.size() < query.getPageSize()) {
							// End page.
							AppLog.logDebug("findFriendChatWithSetting end page, after 30s will findlv2");
							return;
						}
						AppLog.logDebug("findFriendChatWithSetting next page");
						final boolean foundCandidate2 = foundCandidate;
						// After 5 s the same page is queried again if a request was sent, because
						// that user is now excluded and the next row has moved into this offset.
						// Otherwise the next page is tried.
						nextPageTimer = new CountDownTimer(5 * 1000, 1000) {

							@Override
							public void onTick(long millisUntilFinished) {
								// Stops ticking once the search ends, so onFinish does not fire a
								// further query.
								if (!searching) {
									this.cancel();
								}
							}

							@Override
							public void onFinish() {
								if (searching) {
									if (foundCandidate2) {
										searchPage(page, round);
									} else {
										searchPage(page + 1, round);
									}
								}
							}
						}.start();
					}

					@Override
					public void handleFault(BackendlessFault fault) {
						// Faults from older rounds are ignored; a fault in the current round is
						// only logged, and no further page is scheduled.
						if (round < searchRound) {
							return;
						}
						AppLog.logDebug("findFriendChatWithSetting error "
								+ fault.getMessage());
					}
				});
	}

	/**
	 * Wraps each id in single quotes and joins them inside parentheses; for example, {a, b} gives
	 * ('a','b'), in the set's iteration order.
	 */
	private String formatIdList(Set<String> ids) {
		Set<String> quotedIds = new HashSet<String>();
		for (String id : ids) {
			quotedIds.add("'" + id + "'");
		}
		String result = "(" + TextUtils.join(",", quotedIds);
		return result + ")";
	}

	/**
	 * Rejects a match whose chat id equals the current user's, a user already contacted in this
	 * round, and a blocked user. It relies on the query's "qbUserId is not null" filter for the
	 * friend's chat id.
	 */
	private boolean isCandidate(XUser friend) {
		boolean isCandidate = true;
		XUser currentUser = AppPreferences.getInstance(activity)
				.getCurrentUser();
		Integer qbCurrentUserId = currentUser.getQbUserId();
		Integer qbFriendId = friend.getQbUserId();
		if (qbFriendId.equals(qbCurrentUserId)) {
			isCandidate = false;
		}
		String userId = friend.getUserId();
		if (skippedUserIds.contains(userId)) {
			isCandidate = false;
		}
		Set<String> blockedUsers = AppPreferences.getInstance(activity)
				.getBlockedUsers();
		if (userId != null && blockedUsers.contains(userId)) {
			isCandidate = false;
		}
		return isCandidate;
	}

	/**
	 * Cancels both timers, removes the account, clears the searching flag and empties the skipped
	 * set, so any later callbacks return early.
	 */
	private void stopSearch() {
		if (searchTimer != null) {
			searchTimer.cancel();
		}
		if (nextPageTimer != null) {
			nextPageTimer.cancel();
		}
		BackendlessUserManager.getInstance(activity).removeAccount();
		searching = false;
		skippedUserIds.clear();
	}

	private void openChat(TargetChat chat) {
		activity.startChat(chat);
	}

	/**
	 * Handles an incoming say-hi. If its content parses as a user and a search is running, the
	 * chat opens, the search stops, and a say-hi request built from the target chat is sent back
	 * carrying the current user's JSON.
	 */
	public void onSayHiReceived(MessageContent messageContent) {
		// Create target user.
		XUser targetUser = null;
		try {
			targetUser = XUser.fromJsonToUser(messageContent.getContent());
		} catch (Exception e) {
			// A parse failure leaves targetUser null, so the message is ignored.
			e.printStackTrace();
		}
		
		if (targetUser != null && searching) {
			TargetChat targetChat = new TargetChat(messageContent);
			openChat(targetChat);
			stopSearch();
			// Say hi user.
			XUser currentUser = AppPreferences.getInstance(activity)
					.getCurrentUser();
			PrivateMessageContent messageContent2 = new PrivateMessageContent(activity,
					currentUser.toJson(), MessageContent.MsgType.SAY_HI_REQUEST, targetChat);
			ChatService.getInstance().sendPrivateMessage(messageContent2, null);
		}
	}
}
