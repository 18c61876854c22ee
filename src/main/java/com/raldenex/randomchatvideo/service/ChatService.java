/*
 * Runs a sticky Android service that picks a QuickBlox backend, signs this device's account in,
 * and keeps a private-chat session that sends and receives JSON chat messages. On create it
 * prepares notifications and a device id, then setUpServer gets the server list from Backendless,
 * or uses the built-in credentials. loginWithServer picks one server at random and drives
 * createSession, then signIn or signUpAndSignIn, then loginToChatService and setUpChatConnection.
 * Progress reaches the UI as ServiceCallBackData events on the EventBus: one PRE_SETUP_SERVER when
 * a setup starts and one FINISHED_SETUP_SERVER, with an error text or null, when it ends. The
 * static canSetupServer flag and a 60-second timeout guard these events. Incoming messages are
 * filtered, stored through MessageRepository, optionally shown as notifications and reposted on
 * the EventBus.
 */
package com.raldenex.randomchatvideo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.quickblox.auth.QBAuth;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.BaseService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.raldenex.randomchatvideo.App;
import com.raldenex.randomchatvideo.MainActivity;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.storage.MessageRepository;
import com.raldenex.randomchatvideo.object.DetailedMessage;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.MessageContent.MsgType;
import com.raldenex.randomchatvideo.object.OnSendPrivateMessageListener;
import com.raldenex.randomchatvideo.object.PrivateMessageContent;
import com.raldenex.randomchatvideo.object.ReportServer;
import com.raldenex.randomchatvideo.object.ServerInfo;
import com.raldenex.randomchatvideo.object.ServiceCallBackData;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.object.XUser;
import com.raldenex.randomchatvideo.utils.AppConfig;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.AndroidUtils;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.Error.ErrorCode;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;

public class ChatService extends Service {

	/**
	 * Set in onCreate and never cleared in this class, so getInstance returns the most recently
	 * created service, or null before the first onCreate.
	 */
	private static ChatService instance;
	
	/**
	 * Static, so it is shared across service instances. It is false while a setup is in flight and
	 * set back to true by sendSetupFinished or the connect timeout. setUpServer returns early
	 * while it is false, so only one setup runs at a time.
	 */
	private static boolean canSetupServer = true;

	/**
	 * The server used for the current login. Null means loginWithServer must pick a new one at
	 * random from serverList; a limit error from the server also clears it.
	 */
	private ServerInfo currentServer;
	/**
	 * These four credentials belong to the built-in server and are filled by setUpServerInfo from
	 * the test or production set, depending on useTestServer.
	 */
	private String appId;
	private String authKey;
	private String authSecret;
	private String accountKey;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
	/**
	 * When true, setUpServer skips the remote server list and logs in with the built-in test
	 * credentials.
	 */
	private boolean useTestServer = AppConfig.isDebug;
	/**
	 * Servers still eligible for login; it never holds an app id from blockedAppIds. It is
	 * refilled either by setUpServerInfo or from the remote list.
	 */
	private List<ServerInfo> serverList = new ArrayList<ServerInfo>();
	
	// Accounts made before each install got its own password keep signing in with this one.
	private final String defaultPassword = "abcd123456";
	/**
	 * Matched against QuickBlox error texts: unauthorizedError must match exactly, while
	 * alreadyLoggedError and badTimestampError only need to be contained.
	 */
	private final String loginTakenError = "login has already been taken";
	private final String unauthorizedError = "Unauthorized";
	private final String alreadyLoggedError = "already logged";
	private final String noResponseError = "NoResponseException";
	private final String registrationRequiredError = "registration-required";
	private final String sessionMissingError = "session does not exist";
	private final String badTimestampError = "Bad timestamp";
	private final String fixedUuid = "YOUR_SERVICE_KEY";
	
	/**
	 * Created on the thread that constructs the service, so chat-login results and the connect
	 * timeout posted here run on the main thread.
	 */
	private Handler mainHandler = new Handler();
	
	/**
	 * When false, beginServerSetup and sendSetupFinished skip their EventBus posts; every
	 * setUpServer call overwrites it.
	 */
	private boolean callbacksEnabled = true;
	/**
	 * Reset to 0 on sign-in success, on limit or timestamp errors, and when there is no network;
	 * incremented on other login failures while online.
	 */
	private int retryCount = 0;
	
	/**
	 * App ids of servers that rejected login with a limit error. They are kept for the service's
	 * lifetime, filtered out of every server list and sent by reportDeadServers.
	 */
	private Set<String> blockedAppIds = new HashSet<String>();
	
	public static ChatService getInstance() {
		return instance;
	}

	public static QBPrivateChat privateChat = null;

	public ChatService() {
	}
	
    /**
     * Must run before showNotification, which uses notificationBuilder and notificationManager
     * without null checks. It also makes sure a device id and password exist before any login
     * builds a QBUser from them.
     */
    private void initNotifications() {
		AppLog.logDebug("setUpChatService");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		ensureDeviceUserId();
    }

	/**
	 * The order matters: instance and notification state come first, then the built-in server
	 * credentials, then a setup that reports progress on the EventBus.
	 */
	@Override
	public void onCreate() {
	    AppLog.logDebug("----------- ChatService onCreate() ------------");
		super.onCreate();
		instance = this;
		initNotifications();
		setUpServerInfo();
		setUpServer(true);
	}
	
	/**
	 * Rebuilds serverList with only the built-in server. If that server's app id is blocked, the
	 * list stays empty and loginWithServer reports that all servers are down.
	 */
	private void setUpServerInfo() {
		if (useTestServer) {
			appId = "YOUR_TEST_APP_ID";
			authKey = "YOUR_TEST_AUTH_KEY";
			authSecret = "YOUR_TEST_AUTH_SECRET";
		    accountKey = "YOUR_TEST_ACCOUNT_KEY";
		} else {
			appId = "YOUR_APP_ID";
			authKey = "YOUR_AUTH_KEY";
			authSecret = "YOUR_AUTH_SECRET";
		    accountKey = "YOUR_ACCOUNT_KEY";
		}
		
		serverList.clear();
		if (!blockedAppIds.contains(appId)) {
			serverList.add(new ServerInfo(appId, authKey, authSecret, accountKey));
		}
	}

	/**
	 * START_STICKY makes the system recreate the service after it is killed, which runs onCreate
	 * and a fresh setup again; the start intent itself is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Returning null means the service cannot be bound; other code reaches it through getInstance.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * On first run, creates a random UUID-based device id with an xapp suffix and a separate
	 * random UUID password, and stores both in AppPreferences. Later runs keep the stored values,
	 * so the same account is reused.
	 */
	private void ensureDeviceUserId() {
		String deviceId = AppPreferences.getInstance(this).getDeviceId();
		if (deviceId == null) {
			// random
			deviceId = UUID.randomUUID().toString() + "xapp";
			AppPreferences.getInstance(this).savePassword(UUID.randomUUID().toString());
			if (deviceId != null) {
				AppPreferences.getInstance(this).saveDeviceId(deviceId);
			} else {
				// make a fake id
				String fakeDeviceId = "noid" + "xapp";
				AppPreferences.getInstance(this).saveDeviceId(fakeDeviceId);
			}
		}
	}

	/**
	 * Returns the stored per-install password, falling back to defaultPassword when none is
	 * stored.
	 */
	private String password() {
		return AppPreferences.getInstance(this).getPassword(defaultPassword);
	}

	/**
	 * The "none" result is the sentinel that isChatLoggedIn checks to tell that no server has been
	 * chosen.
	 */
	public String getCurrentAppId() {
		return currentServer != null ? currentServer.getAppId() : "none";
	}

	/**
	 * Entry point for a full reconnect; sendPrivateMessage also calls it when the chat is not
	 * logged in. It stops the service instead if the user has logged out, and ignores the call
	 * while another setup is running. Otherwise it tears down any existing chat connection, marks
	 * setup as started, and asks Backendless for the server list. The built-in server is used when
	 * that query fails, returns nothing, or every returned app id is blocked.
	 */
	public void setUpServer(boolean needCallBack) {
	    AppLog.logDebug("new version!");
		this.callbacksEnabled = needCallBack;
		
		if (AppPreferences.getInstance(this).isLogout()) {
			stopSelf();
			return;
		}
		
		if (!canSetupServer) {
			AppLog.logDebug("Server is setup..., cant resetup server!");
			return;
		}
		
		// Runs at the start of every setup, before QBSettings is initialised again for the chosen
		// server.
		resetConnection();
		// Must come before any login step, so that canSetupServer is false and the timeout is
		// armed before an asynchronous callback can call sendSetupFinished.
		beginServerSetup();
		if (useTestServer) {
			setUpServerInfo();
			loginWithServer();
		} else {
			Backendless.Persistence.of(ServerInfo.class).find(new AsyncCallback<BackendlessCollection<ServerInfo>>() {
                
                @Override
                public void handleResponse(BackendlessCollection<ServerInfo> response) {
                    AppLog.logDebug(">>> ServerInfo parseObjects: " + response);
                    List<ServerInfo> xServerList = response.getData();
                    // An empty remote list falls through to the built-in server below.
                    if (xServerList.size() > 0) {
                        serverList.clear();
                        for (ServerInfo xServerInfo : xServerList) {
                            String appId = xServerInfo.getAppId();
                            if (!blockedAppIds.contains(appId)) {
                                serverList.add(xServerInfo);
                            }
                        }
                        
                        // Every remote server was blocked, so fall back to the built-in one, which
                        // setUpServerInfo also leaves out if it is blocked.
                        if (serverList.size() == 0) {
                            //backupServer
                            setUpServerInfo();
                        }
                        
                        loginWithServer();
                        return;
                    }
                    //backupServer
                    setUpServerInfo();
                    loginWithServer();
                }
                
                @Override
                public void handleFault(BackendlessFault fault) {
                    AppLog.logDebug("getServerInfo failed " + fault.getMessage());
                    //backupServer
                    setUpServerInfo();
                    loginWithServer();
                }
			});
		}
	}

	private void loginWithServer() {
		// A server chosen by an earlier setup is kept, so reconnects stay on the same app id until
		// a limit error clears currentServer.
		if (currentServer == null) {
			if (serverList.size() == 0) {
				AppLog.logDebug("ALL SERVER DIE");
				// Ends the setup with an error and saves the blocked app ids to Backendless
				// through reportDeadServers.
				sendSetupFinished("The server is temporarily maintenance, please try again later!");
				currentServer = null;
				reportDeadServers();
				return;
			} else {
				// pick random server from live servers
				int serverIndex = new Random().nextInt(serverList.size());
				currentServer = serverList.get(serverIndex);
			}
		}
		
		AppLog.logDebug("login with server " + currentServer.getAppId());
		// QBSettings gets the chosen server's keys again on every attempt, so the following
		// session and login target that app.
		QBSettings.getInstance().init(ChatService.this, currentServer.getAppId(), currentServer.getAuthKey(), currentServer.getAuthSecret());
		QBSettings.getInstance().setAccountKey(currentServer.getAccountKey());
		
		if (!QBChatService.isInitialized()) {
			QBChatService.init(this);
		}

		QBChatService.setDebugEnabled(true); // Enable xmpp debugging
		// The device id serves as the login name, paired with the per-install password.
		final QBUser user = new QBUser(AppPreferences.getInstance(this).getDeviceId(), password());
		// A session must exist before signIn; a failure here goes through the same handling as a
		// sign-in failure.
		QBAuth.createSession(new QBEntityCallback() {
			public void onSuccess(Object result, Bundle args) {
                AppLog.logDebug("QBAuth.createSession success!");
                signIn(user);
            }

			@Override
			public void onError(QBResponseException exc) {
				AppLog.logError("QBAuth.createSession fail! " + exc);
				handleLoginError(exc);
			}
		});
	}

    //-------------------------------------------------------------------------------------
    // Handle Login
    //-------------------------------------------------------------------------------------
	
	private void handleLoginError(QBResponseException exc) {
		if (exc != null) {
			List<String> errors = exc.getErrors();
			if (errors != null && errors.size() > 0) {
				String error = errors.get(0);
				if (error.contains("limit")) {
					// server rejected us: stop using it
					sendSetupFinished("Can't connect to server. Please try again!");
					blockedAppIds.add(currentServer.getAppId());
					currentServer = null;
					this.retryCount = 0; // reset
					return;
				} else if (error.contains(badTimestampError)) {
					sendSetupFinished("Can't connect to server. Please try again!");
					AndroidUtils.showToast(this, "Invalid device time: You should set tick 2 checkboxes in Settings in your device: Automatic date & time and Automatic time zone!");
					this.retryCount = 0; // reset
					return;
				} else if (error.equals(unauthorizedError)) {
					AppLog.logDebug("User not exist... Register now! ");
					// No sendSetupFinished here: the setup stays in progress, and the sign-up
					// callbacks finish it.
					signUpAndSignIn();
					return;
				}
			}
		}

		sendSetupFinished("Can't connect to server. Please try again!");
		if (AndroidUtils.isNetworkConnected(this)) {
			this.retryCount++;
		} else {
			this.retryCount = 0; // if error & no internet then reset
		}
	}
	
	/**
	 * On success, stores the QuickBlox user id and current app id in the cached XUser. It then
	 * puts the per-install password back on the returned user, which the chat login uses, and
	 * publishes that user to App before logging in to chat.
	 */
	private void signIn(final QBUser user) {
		QBUsers.signIn(user, new QBEntityCallback() {
			public void onSuccess(Object result, Bundle args) {
                QBUser qbuser = (QBUser) result;
                AppLog.logDebug("QBUsers.signIn success!");
                retryCount = 0;
                XUser currentUser = AppPreferences.getInstance(ChatService.this).getCurrentUser();
                if (currentUser == null) {
                    currentUser = new XUser();
                }
                // The XUser's own id comes from AndroidUtils.generateDeviceId, not from the stored
                // device id used as the QuickBlox login.
                currentUser.setUserId(AndroidUtils.generateDeviceId(ChatService.this));
                currentUser.setQbUserId(qbuser.getId());
                currentUser.setQbServerId(getCurrentAppId());
                AppPreferences.getInstance(ChatService.this).setCurrentUser(currentUser);
                
                qbuser.setPassword(password());
                qbuser.setOldPassword(password());
                ((App) getApplication()).setUser(qbuser);
                
                loginToChatService(qbuser);
            }

			@Override
			public void onError(QBResponseException exc) {
				AppLog.logDebug("QBUsers.signIn error! " + exc);
				handleLoginError(exc);
			}
		});
	}
	
	// MARK : Close
    //-------------------------------------------------------------------------------------

    private void reportDeadServers() {
		String triedAppIds = TextUtils.join(",", blockedAppIds);
		Backendless.Persistence.save(new ReportServer(triedAppIds), new AsyncCallback<ReportServer>() {
            @Override
            public void handleResponse(ReportServer response) {
                
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                
            }
        });
	}

	/**
	 * Does nothing on the first setup, when QBChatService has not been initialised yet;
	 * reconnection is switched off before the instance is destroyed.
	 */
	private void resetConnection() {
		AppLog.logDebug("ChatService -> resetConnection");
		if (QBChatService.isInitialized()) {
			QBChatService.getInstance().setReconnectionAllowed(false);
			QBChatService.getInstance().destroy();
		}
	}
	
	/**
	 * Results are moved onto the main thread with mainHandler before touching service state. An
	 * error whose first text contains alreadyLoggedError is treated as success and continues to
	 * setUpChatConnection. Any other error, or a null exception, ends the setup with that error
	 * text.
	 */
	private void loginToChatService(final QBUser qbuser) {
		AppLog.logDebug("loginToChatService...");
		
		QBChatService.getInstance().login(qbuser, new QBEntityCallback() {

			@Override
			public void onError(QBResponseException exception) {
				if (exception != null) {
					// Captured in a final local so the posted runnable can read it later on the
					// main thread.
					final List<String> errors = exception.getErrors();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (errors.size() > 0 && errors.get(0).contains(alreadyLoggedError)) {
								setUpChatConnection();
							} else {
								AppLog.logError("qbChatService.login error " + errors);
								sendSetupFinished("Login chat service Error: " + errors.toString());
							}
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							sendSetupFinished("Login chat service Error!");
						}
					});
				}
			}

			@Override
			public void onSuccess(Object arg0, Bundle arg1) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						AppLog.logDebug("qbChatService.login success!");
						setUpChatConnection();
					}
				});
			}
		});
	}

	/**
	 * Registers the device account with the same login and password that signIn uses, and signs in
	 * within one call. On success it follows the same steps as signIn; on failure it returns to
	 * handleLoginError.
	 */
	protected void signUpAndSignIn() {
		final QBUser user = new QBUser(AppPreferences.getInstance(this).getDeviceId(), password());
		user.setFullName("name");
		QBUsers.signUpSignInTask(user, new QBEntityCallback() {
			public void onSuccess(Object result, Bundle args) {
                QBUser qbuser = (QBUser) result;
                AppLog.logDebug("SignUpSignInTask success! " + qbuser);
                
                XUser currentUser = AppPreferences.getInstance(ChatService.this).getCurrentUser();
                if (currentUser == null) {
                    currentUser = new XUser();
                }
                currentUser.setUserId(AndroidUtils.generateDeviceId(ChatService.this));
                currentUser.setQbUserId(qbuser.getId());
                currentUser.setQbServerId(getCurrentAppId());
                AppPreferences.getInstance(ChatService.this).setCurrentUser(currentUser);
                
                qbuser.setPassword(password());
                qbuser.setOldPassword(password());
                ((App) getApplication()).setUser(qbuser);
                
                loginToChatService(qbuser);
            }

			@Override
			public void onError(QBResponseException exc) {
			    AppLog.logError("SignUpSignInTask fail " + exc.getErrors());
				handleLoginError(exc);
			}
		});
	}

	/**
	 * Last step of a successful setup. It sends presence automatically with an interval of 30 and
	 * leaves automatic reconnection off, so a dropped connection only comes back when a caller
	 * runs setUpServer again, as sendPrivateMessage does. It then registers the connection and
	 * incoming-chat listeners and reports success with a null error.
	 */
	private void setUpChatConnection() {
	    AppLog.logDebug("setUpChatConnection");
		QBChatService.getInstance().startAutoSendPresence(30);
		QBChatService.getInstance().setReconnectionAllowed(false);
		QBChatService.getInstance().addConnectionListener(connectionListener);
		addPrivateChatListener();
		sendSetupFinished(null);
	}

	private void addPrivateChatListener() {
		QBChatService.getInstance().getPrivateChatManager().addPrivateChatManagerListener(privateChatManagerListener);
	}

	/**
	 * Only logs connection events; none of them changes state or starts a new setup.
	 */
	ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void reconnectionSuccessful() { AppLog.logDebug("connectionListener reconnectionSuccessful"); }
		
		@Override
		public void reconnectionFailed(Exception exc) { AppLog.logDebug("connectionListener reconnectionFailed");}
		
		@Override
		public void reconnectingIn(int count) { AppLog.logDebug("connectionListener reconnectingIn"); }
		
		@Override
		public void connectionClosedOnError(Exception exc) { AppLog.logDebug("connectionListener connectionClosedOnError"); }
		
		@Override
		public void connectionClosed() { AppLog.logDebug("connectionListener connectionClosed"); }
		
		@Override
		public void connected(XMPPConnection arg0) { AppLog.logDebug("connectionListener connected"); }
		
		@Override
		public void authenticated(XMPPConnection arg0, boolean arg1) { AppLog.logDebug("connectionListener authenticated " + arg1); }

	};

	/**
	 * Attaches messageListener only to chats the other side opened; chats created in
	 * sendPrivateMessage get the same listener through createChat.
	 */
	QBPrivateChatManagerListener privateChatManagerListener = new QBPrivateChatManagerListener() {
		@Override
		public void chatCreated(final QBPrivateChat privateChat, final boolean createdLocally) {
			if (!createdLocally) { // if incoming
				privateChat.addMessageListener(messageListener);
			}
		}
	};

	QBMessageListener<QBPrivateChat> messageListener = new QBMessageListener<QBPrivateChat>() {
		@Override
		public void processMessage(QBPrivateChat chat, QBChatMessage chatMessage) {
			handleMessage(chat, chatMessage);
		}

		@Override
		public void processError(QBPrivateChat chat, QBChatException exc, QBChatMessage message) {
			handleError(chat, exc, message);
		}
		
		// Drops the message unless four things hold: its body parses as MessageContent; it is
		// addressed to this user or names no target; the sender id is non-null; and the sender is
		// neither this user nor blocked. Say-hi requests are posted at once, while everything else
		// must come from the current chat target. Image, text, video and end-chat messages are
		// timestamped and saved, and shown as a notification while the app is paused. Every
		// message that gets this far is posted on the EventBus.
		public void handleMessage(QBPrivateChat chat, QBChatMessage chatMessage) {
			MessageContent message = MessageContent.fromJsonToMessageContent(chatMessage.getBody());
			if (message == null) {
				return;
			}
			
			XUser currentUser = AppPreferences.getInstance(ChatService.this).getCurrentUser();
			String serverToPUserId = message.getToPUserID();
			String currentUserId = currentUser.getUserId();
			
			// A null target id is accepted, so only a message naming a different user is dropped;
			// a target of X while the current user is Y is ignored.
			if(currentUserId == null || (serverToPUserId != null && !serverToPUserId.equals(currentUserId))) {
				return;
			}
			
			// parse message
			String fromUserId = String.valueOf(message.getFromUserID());
			String fromPUserId = message.getFromPUserID();

			if (fromPUserId == null) {
				return;
			}
			
			Set<String> blockedUsers = AppPreferences.getInstance(ChatService.this).getBlockedUsers();
			if (currentUserId.equals(fromPUserId) || blockedUsers.contains(fromPUserId)) {
				// Ignore
				return;
			}
			
			// Say-hi requests skip the current-target check and are never saved.
			if (message.getMsgType() == MsgType.SAY_HI_REQUEST) {
				postMessageEvent(message);
				return;
			}
			
			// process message:
			TargetChat currentTargetChat = AppPreferences.getInstance(ChatService.this).getCurrentTargetChat();
			
			if (currentTargetChat == null) {
				return;
			}
			
			String currentTargetPId = currentTargetChat.getTargetPUserID();
			if (currentTargetPId == null || !currentTargetPId.equals(fromPUserId)) {
				return;
			}
			
			// save to history
			if (message.getMsgType() == MsgType.IMAGE 
					|| message.getMsgType() == MsgType.TEXT 
					|| message.getMsgType() == MsgType.VIDEO 
					|| message.getMsgType() == MsgType.END_CHAT) {
				// Received messages are stamped with the local receive time, replacing any
				// creation time in the payload, and the same value goes on both the message and
				// the stored DetailedMessage.
				long date = new Date().getTime();
				message.setCreateAt(date);
				
				DetailedMessage uiMessage = new DetailedMessage();
				uiMessage.setTargetID(fromUserId);
				uiMessage.setTargetPUserID(fromPUserId);
				uiMessage.setMessageContent(message);
				
				uiMessage.setCreateAt(date);

				// save
				MessageRepository messageRepository = MessageRepository.getInstance(ChatService.this);
				messageRepository.saveMessage(uiMessage);

				// While the app is in front, the EventBus post below is the only delivery.
				if (AppPreferences.getInstance(ChatService.this).isAppPaused()) {
					showMessageNotification(message);
				}
			}

			postMessageEvent(message);
		}
		
		// Chat errors reported by the listener are ignored.
		public void handleError(QBPrivateChat chat, QBChatException exc, QBChatMessage chatMessage) {
		}
	};
	
	/**
	 * When the chat is not logged in, starts a new setup and returns without calling any callback,
	 * so the message is not sent. Otherwise it calls onPreSendMessage, reuses or creates the
	 * private chat for the numeric target id, sends the content as JSON and reports success. If
	 * the connection is down, it reports CAN_NOT_SEND_MESSAGE instead.
	 */
	public void sendPrivateMessage(PrivateMessageContent privateMsg, OnSendPrivateMessageListener callback) {
		if (!isChatLoggedIn()) {
			setUpServer(true);
			AppLog.logDebug("sendMessagePrivate error : not login");
			return;
		}
		
		if (callback != null) {
			callback.onPreSendMessage(privateMsg);
		}
		
		// The target id must be a decimal integer string; parseInt throws NumberFormatException
		// otherwise, and only NotConnectedException is caught below.
		Integer targetUserID = Integer.parseInt(privateMsg.getTargetUserID());
		
		try {
			QBPrivateChat privateChat = QBChatService.getInstance().getPrivateChatManager().getChat(targetUserID);
			if (privateChat == null) {
				// A chat created here gets messageListener directly, since chatCreated skips
				// locally created chats.
				privateChat = QBChatService.getInstance().getPrivateChatManager().createChat(targetUserID, messageListener);
			}
			MessageContent targetMsg = privateMsg.getMessageContent();
			QBChatMessage chatMessage = new QBChatMessage();
			chatMessage.setBody(targetMsg.toJson());
			
			privateChat.sendMessage(chatMessage);
			
			if (callback != null) {
				callback.onSendMessageSuccessed(privateMsg);
			}
			AppLog.logDebug("sendMessagePrivate success " + privateMsg.toJson());
		} catch (NotConnectedException e) {
			AppLog.logDebug("sendMessagePrivate error ");
			e.printStackTrace();
			if (callback != null) {
				callback.onSendMessageFailed(ErrorCode.CAN_NOT_SEND_MESSAGE, privateMsg);
			}
		}
	}
	
	/**
	 * Exceptions are only printed, so this can be called in any connection state.
	 */
	public void removePrivateChatListener() {
		try {
			QBChatService.getInstance().getPrivateChatManager().removePrivateChatManagerListener(privateChatManagerListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When logged in, stops presence, removes both listeners and logs out; on success and on error
	 * alike, the chat service is destroyed and the service stops itself. When not logged in, or if
	 * any step throws, it only stops the service.
	 */
	public void logout() {
		try {
			if (isChatLoggedIn()) {
				QBChatService.getInstance().stopAutoSendPresence();
				QBChatService.getInstance().removeConnectionListener(connectionListener);
				removePrivateChatListener();
				
				QBChatService.getInstance().logout(new QBEntityCallback() {
					@Override
					public void onSuccess(Object arg0, Bundle arg1) {
						QBChatService.getInstance().setReconnectionAllowed(false);
						QBChatService.getInstance().destroy();
						stopSelf();
					}

					@Override
					public void onError(QBResponseException exception) {
						if (exception != null) {
							AppLog.logDebug("Log out error: " + exception.getErrors());
						}

						QBChatService.getInstance().setReconnectionAllowed(false);
						QBChatService.getInstance().destroy();
						stopSelf();
					}
				});

			} else {
				stopSelf();
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}

	/**
	 * Cancels a pending connect timeout so it cannot fire after the service is gone.
	 */
	@Override
	public void onDestroy() {
	    AppLog.logDebug("----------- ChatService onDestroy() ------------");
		mainHandler.removeCallbacks(connectTimeoutRunnable);
		super.onDestroy();
	}
	
	// Message Event
	protected void postMessageEvent(MessageContent message) {
		EventBus.getDefault().post(message);
	}
	
	// Server callBack event
	private void beginServerSetup() {
		canSetupServer = false;
		mainHandler.removeCallbacks(connectTimeoutRunnable);
		mainHandler.postDelayed(connectTimeoutRunnable, 60 * 1000);
		if (callbacksEnabled) {
			ServiceCallBackData callBackData = new ServiceCallBackData(ServiceCallBackData.CallBackType.PRE_SETUP_SERVER, null);
			EventBus.getDefault().post(callBackData);
		}
	}
	
	/**
	 * Always reopens setup through canSetupServer, even when callbacks are off; a null error means
	 * success. The timeout is not removed here, but if it fires later it does nothing, because the
	 * flag is already true.
	 */
	private void sendSetupFinished(String error) {
		canSetupServer = true;
		if (callbacksEnabled) {
			ServiceCallBackData callBackData = new ServiceCallBackData(ServiceCallBackData.CallBackType.FINISHED_SETUP_SERVER, error);
			EventBus.getDefault().post(callBackData);
		}
	}
	
	/**
	 * Fires 60 seconds after beginServerSetup. If setup has not finished by then, it ends the
	 * setup with a generic error so a new setUpServer call is allowed.
	 */
	private Runnable connectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.logDebug("mCheckConnectTimeOut");
			if (!canSetupServer) {
				canSetupServer = true;
				sendSetupFinished("Can't connect to server. Please try again!");
			}
		}
	};

	/**
	 * Does nothing when notifications are off. The body is the text itself for TEXT, a fixed
	 * phrase for IMAGE or VIDEO, and empty for other types such as END_CHAT. Each sender gets one
	 * notification: its id is the hash of the sender's PUserID, or the numeric sender id when that
	 * is null, so a newer message from the same sender replaces the older one.
	 */
	private synchronized void showMessageNotification(MessageContent msg) {
		if (!AppPreferences.getInstance(this).isNotificationEnabled()) {
			return;
		}

		try {
			String messageBody = "";
			if (msg.getMsgType() == MsgType.TEXT) {
				messageBody = msg.getContent();
			} else if (msg.getMsgType() == MsgType.IMAGE) {
				messageBody = "receive an image!";
			} else if (msg.getMsgType() == MsgType.VIDEO) {
				messageBody = "receive a video!";
			}
			long when = System.currentTimeMillis();
			String title = "XRandomChat";

			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.putExtra("USER_ID", Integer.toString(msg.getFromUserID()));
			resultIntent.putExtra("PUSER_ID", msg.getFromPUserID());
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// A time-based request code gives each PendingIntent its own slot, so
			// FLAG_UPDATE_CURRENT does not overwrite the sender extras of another pending
			// notification.
			int requestCode = (int) System.currentTimeMillis();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			int notificationId = msg.getFromUserID();
			String fromPUserId = msg.getFromPUserID();
			if (fromPUserId != null) {
				notificationId = fromPUserId.hashCode();
			}
			showNotification(messageBody, title, when, pendingIntent, notificationId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reuses the single notificationBuilder, so settings carry over between calls; a title or
	 * intent set earlier stays in place when null is passed. Synchronized because that builder is
	 * shared.
	 */
	public synchronized void showNotification(String message, String title, long when, PendingIntent pendingIntent, int notificationId) {
		AppLog.logDebug(String.format("show notication message: %s, title: %s", message, title));

		notificationBuilder.setContentText(message);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		// The light blinks 200 ms on and 200 ms off.
		notificationBuilder.setLights(0xff009cf6, 200, 200);
		notificationBuilder.setWhen(when);

		if (title != null) {
			notificationBuilder.setContentTitle(title);
		}

		if (pendingIntent != null) {
			notificationBuilder.setContentIntent(pendingIntent);
		}

		if (AppPreferences.getInstance(this).isVibrationEnabled()) {
			// Pattern: wait 0 ms, then vibrate 100 ms.
			notificationBuilder.setVibrate(new long[] { 0, 100 });
		}

		if (AppPreferences.getInstance(this).isSoundEnabled()) {
			notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		} else {
			notificationBuilder.setSound(null);
		}

		notificationBuilder.setAutoCancel(true);
		Notification notification = notificationBuilder.build();

		notificationManager.notify(notificationId, notification);
	}

	/**
	 * True only when all of these hold: QBChatService is initialised, a session token exists and
	 * stays valid for at least one more hour, a server has been chosen, and the chat reports
	 * logged in. Example: a token expiring in 30 minutes gives a delta of 1,800,000 ms, below
	 * 3,600,000, so the result is false and sendPrivateMessage starts a new setup. Any exception
	 * while reading the token or its date also counts as not logged in.
	 */
	public boolean isChatLoggedIn() {
		if (QBChatService.isInitialized()) {
			try {
				String token = BaseService.getBaseService().getToken();
				if (token == null) {
					AppLog.logDebug("lost session!");
					return false;
				} 
				try {
					long date = BaseService.getBaseService().getTokenExpirationDate().getTime();
					Date nowDate = new Date();
					long delta = date - nowDate.getTime();
					if (delta < 1000 * 60 * 60) {
						// Expiration
						AppLog.logDebug("Session Expiration " );
						return false;
					}
				} catch (Exception ex) {
					AppLog.logDebug("Session Expiration " );
					ex.printStackTrace();
					return false;
				}
			} catch (Exception ex) {
				AppLog.logDebug("lost session!");
				ex.printStackTrace();
				return false;
			}
			String currentAppId = getCurrentAppId();
			if (!currentAppId.equals("none")) {
				return QBChatService.getInstance().isLoggedIn();
			}
		}
		return false;
	}
	
}
