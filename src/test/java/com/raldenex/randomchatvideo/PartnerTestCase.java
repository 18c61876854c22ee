/*
 * Gives the chat tests two starting points and the helpers to talk to the app as a peer.
 * openSearching goes from the splash through join to a MainActivity built from the splash's
 * started intent, and keeps its controller. chatWithPartner builds on it by waiting until the
 * search has begun and then sending a say-hi. send builds a MessageContent in the app's JSON
 * format, sends it from a peer to the current user's QuickBlox id and calls host(); received and
 * last decode what a peer got back. The fields main, mainController and partner are set by these
 * steps and read by subclasses.
 */
package com.raldenex.randomchatvideo;

import android.view.View;
import android.widget.ListView;

import com.quickblox.core.StandInServer;
import com.quickblox.core.StandInServer.Peer;
import com.raldenex.randomchatvideo.fragment.ChatFragment;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.MessageContent.MsgType;
import com.raldenex.randomchatvideo.object.XUser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the chat tests: the main screen searching, and a chat with a partner peer. */
abstract class PartnerTestCase extends AppTestCase {

    /**
     * The userId every partner uses in its messages and in its XUser.
     */
    protected static final String PARTNER = "partner-user";

    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;
    protected Peer partner;

    /** Splash, join and the main screen the splash opens, searching (openMain, keeping the controller). */
    protected MainActivity openSearching() {
        SplashActivity splash = startSplash();
        join(splash);
        // The MainActivity is built from the intent the splash started rather than from a new one,
        // so that intent is the one whose launch is tested.
        mainController = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        host();
        main = mainController.get();
        return main;
    }

    /** The partner says hi once the search has begun: the chat with it opens. */
    protected MainActivity chatWithPartner() {
        openSearching();
        // 15 s puts the clock past the start of the search; a say-hi sent earlier does not open a
        // chat.
        idleFor(Duration.ofSeconds(15));
        partner = peer("partner");
        send(partner, PARTNER, MsgType.SAY_HI_REQUEST, user(partner, PARTNER).toJson());
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        return main;
    }

    protected static Peer peer(String login) {
        // Every peer connects to BUILT_IN_APP_ID with the same password, so peers differ only by
        // login.
        return StandInServer.connectPeer(BUILT_IN_APP_ID, login, "secret");
    }

    /**
     * Ties the app-level userId to the peer's QuickBlox id on the built-in server.
     */
    protected static XUser user(Peer peer, String userId) {
        XUser user = new XUser();
        user.setUserId(userId);
        user.setQbUserId(peer.getId());
        user.setQbServerId(BUILT_IN_APP_ID);
        return user;
    }

    protected XUser me() {
        return prefs().getCurrentUser();
    }

    protected void send(Peer from, String fromUserId, MsgType type, String content) {
        // Addressed to the current user's userId.
        send(from, fromUserId, me().getUserId(), type, content);
    }

    /** from sends a message in the app's own format to the app's user; the host delivers it. */
    protected void send(Peer from, String fromUserId, String toUserId, MsgType type, String content) {
        MessageContent message = new MessageContent(from.getId(), fromUserId, toUserId);
        message.setMsgType(type);
        message.setContent(content);
        // Sent to the current user's QuickBlox id; host() follows so the app has handled the
        // message before the caller asserts.
        from.sendMessage(me().getQbUserId(), message.toJson());
        host();
    }

    /**
     * Decodes every body the peer received and keeps those of the given type, in the order they
     * arrived.
     */
    protected static List<MessageContent> received(Peer peer, MsgType type) {
        List<MessageContent> messages = new ArrayList<MessageContent>();
        for (String body : peer.getReceivedMessages()) {
            MessageContent message = MessageContent.fromJsonToMessageContent(body);
            if (message.getMsgType() == type) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Throws an index error if the peer has received nothing.
     */
    protected static MessageContent last(Peer peer) {
        List<String> bodies = peer.getReceivedMessages();
        return MessageContent.fromJsonToMessageContent(bodies.get(bodies.size() - 1));
    }

    protected ListView chatList() {
        return (ListView) main.findViewById(R.id.lv_chat);
    }

    /** A view of the chat list's row for message i (0 = the oldest shown). */
    protected View row(int i) {
        ListView list = chatList();
        // A null convertView builds a fresh view on each call; the index is offset past the header
        // views.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    protected int rowCount() {
        ListView list = chatList();
        // Counts only message rows, not header views.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** Runs the main looper until the condition holds; other threads' work gets up to 10 s. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep followed by idle, about 10 s; the final check fails
        // with the message what.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
