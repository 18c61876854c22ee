/*
 * Drives the chat screen's video-call flow against StandInServer, with a peer named partner on the
 * other side. Each test opens a chat, then places or receives calls and checks the call events the
 * peer recorded, the server's call state, toasts and which views show. openChat must run first,
 * because main, partner and myId are set only there and every view helper reads them.
 */
package com.raldenex.randomchatvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ToggleButton;

import com.quickblox.core.StandInServer;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.XUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 21: video calls with the chat partner, the incoming-call prompt and VideoCallFragment. */
public class VideoCallJobsTest extends AppTestCase {

    /**
     * Set only by openChat, which each test calls first; the view and call helpers dereference
     * them.
     */
    private MainActivity main;
    private StandInServer.Peer partner;
    private int myId;

    /** Joins, and lets the partner say hi while the search runs, which opens the chat. */
    private void openChat() {
        SplashActivity splash = startSplash();
        join(splash);
        main = openMain(splash);
        partner = StandInServer.connectPeer(BUILT_IN_APP_ID, "partner", "pw");
        idleFor(Duration.ofSeconds(15));
        XUser me = prefs().getCurrentUser();
        myId = me.getQbUserId();
        XUser them = new XUser();
        them.setUserId("partnerP");
        them.setQbUserId(partner.getId());
        // The hello goes from the partner's id to this user's userId and carries an XUser whose
        // userId, partnerP, is the id the report at the end of the last test expects to find
        // blocked.
        MessageContent hi = new MessageContent(partner.getId(), "partnerP", me.getUserId());
        hi.setMsgType(MessageContent.MsgType.SAY_HI_REQUEST);
        hi.setContent(them.toJson());
        partner.sendMessage(myId, hi.toJson());
        host();
        assertNotNull("the chat did not open", main.getChatFragment());
    }

    private View chatView(int id) {
        return main.getChatFragment().getView().findViewById(id);
    }

    private View callView(int id) {
        return main.getVideoCallFragment().getView().findViewById(id);
    }

    /**
     * Gives null when the peer has recorded nothing, so an assertEquals against it fails with a
     * message instead of throwing.
     */
    private String lastCallEvent(StandInServer.Peer peer) {
        List<String> events = peer.getCallEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Starts a call from the chat's video button; returns its session id. */
    private String call() {
        chatView(R.id.ib_video_call).performClick();
        idle();
        // The id comes from the partner's side, so if the click placed no call this still returns
        // whatever the partner was offered before.
        return partner.getLastCallId();
    }

    @Test
    public void startingACallOffersItToThePartnerWhoseAcceptConnectsIt() {
        openChat();
        // bt_image opens a dialog whose bt_video_call button is a second way to place a call,
        // besides the ib_video_call button that call() uses.
        main.findViewById(R.id.bt_image).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.bt_video_call).performClick();
        idle();

        String sessionId = partner.getLastCallId();
        // Each event reads kind, session id and the acting user's id; in every assertion here,
        // that id is this app user's.
        assertEquals("CALL " + sessionId + " " + myId, lastCallEvent(partner));
        assertEquals(sessionId, main.getCurrentSession().getSessionID());
        // While the call rings, rl_videocall and its tv_videocall label both show; accepting hides
        // only the label.
        assertEquals(View.VISIBLE, chatView(R.id.rl_videocall).getVisibility());
        assertEquals(View.VISIBLE, chatView(R.id.tv_videocall).getVisibility());

        partner.acceptCall(sessionId);
        idle();
        assertEquals("ACTIVE", StandInServer.getCallState(sessionId));
        assertEquals(View.GONE, chatView(R.id.tv_videocall).getVisibility());
    }

    @Test
    public void rejectHangUpAndNoAnswerToastAndResetTheCall() {
        openChat();
        // Each ending below (reject, hang-up and no answer) must clear the current session and
        // hide rl_videocall, so the next call() starts fresh.
        call();
        partner.rejectCall(partner.getLastCallId());
        idle();
        assertEquals("User has rejected the video call!", ShadowToast.getTextOfLatestToast());
        assertNull(main.getCurrentSession());
        assertEquals(View.GONE, chatView(R.id.rl_videocall).getVisibility());

        partner.acceptCall(call());
        idle();
        partner.hangUp(partner.getLastCallId());
        idle();
        assertEquals("The video call has ended!", ShadowToast.getTextOfLatestToast());
        assertNull(main.getCurrentSession());
        assertEquals(View.GONE, chatView(R.id.rl_videocall).getVisibility());

        call();
        // Nothing answers or rejects this call, so the toast can only come from the app's own
        // no-answer timer within these 46 seconds.
        idleFor(Duration.ofSeconds(46));
        assertEquals("User not answer the video call!", ShadowToast.getTextOfLatestToast());
        assertNull(main.getCurrentSession());
        assertEquals(View.GONE, chatView(R.id.rl_videocall).getVisibility());
    }

    @Test
    public void partnersCallPromptsAndAnyoneElsesIsRejected() {
        openChat();
        String first = partner.startCall(myId, null);
        idle();
        assertEquals(View.VISIBLE, chatView(R.id.ll_video_request).getVisibility());
        chatView(R.id.tv_action_cancel).performClick();
        idle();
        assertEquals("REJECT " + first + " " + myId, lastCallEvent(partner));
        assertEquals(View.GONE, chatView(R.id.ll_video_request).getVisibility());

        // Timing: the first prompt appeared at 0 s, the second appears at 20 s and is checked at
        // 35 s. A timer left over from the first prompt that fired in that window would hide the
        // second prompt.
        idleFor(Duration.ofSeconds(20));
        String second = partner.startCall(myId, null);
        idle();
        idleFor(Duration.ofSeconds(15));
        assertEquals("the first prompt's timer hid the second", View.VISIBLE,
                chatView(R.id.ll_video_request).getVisibility());
        // Accepting from the prompt leaves the same layout as an accepted outgoing call:
        // rl_videocall shown and tv_videocall hidden.
        chatView(R.id.tv_action_ok).performClick();
        idle();
        assertEquals("ACCEPT " + second + " " + myId, lastCallEvent(partner));
        assertEquals("ACTIVE", StandInServer.getCallState(second));
        assertEquals(View.VISIBLE, chatView(R.id.rl_videocall).getVisibility());
        assertEquals(View.GONE, chatView(R.id.tv_videocall).getVisibility());

        // A caller other than the chat partner is rejected without a prompt, and the active call
        // with the partner stays current.
        StandInServer.Peer stranger = StandInServer.connectPeer(BUILT_IN_APP_ID, "stranger", "pw");
        String third = stranger.startCall(myId, null);
        idle();
        assertEquals("REJECT " + third + " " + myId, lastCallEvent(stranger));
        assertEquals(View.GONE, chatView(R.id.ll_video_request).getVisibility());
        assertEquals(second, main.getCurrentSession().getSessionID());
        assertEquals(View.VISIBLE, chatView(R.id.rl_videocall).getVisibility());
    }

    @Test
    public void videoCallScreenControlsReachTheCall() {
        openChat();
        String sessionId = call();
        // ib_zoom_out opens the VideoCallFragment while the call still rings, so the controls are
        // first checked in their waiting state.
        chatView(R.id.ib_zoom_out).performClick();
        idle();
        assertNotNull(main.getVideoCallFragment());
        assertFalse(callView(R.id.tb_mic).isEnabled());
        assertEquals(View.VISIBLE, callView(R.id.tv_status).getVisibility());

        partner.acceptCall(sessionId);
        idle();
        assertTrue(callView(R.id.tb_mic).isEnabled());
        assertEquals(View.GONE, callView(R.id.tv_status).getVisibility());

        QBMediaStreamManager media = main.getCurrentSession().getMediaStreamManager();
        // Each toggle acts on the session's media stream manager directly; the camera is clicked
        // twice to check both directions.
        callView(R.id.tb_mic).performClick();
        assertFalse(media.isAudioEnabled());
        callView(R.id.tb_camera).performClick();
        assertFalse(media.isVideoEnabled());
        callView(R.id.tb_camera).performClick();
        assertTrue(media.isVideoEnabled());
        callView(R.id.ib_switch_camera).performClick();
        idle();
        assertEquals(1, media.getCurrentCameraId());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        callView(R.id.tb_audio).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        ToggleButton speaker = (ToggleButton) callView(R.id.tb_audio);
        // In this broadcast, state 0 leaves tb_audio unchecked and state 1 leaves it checked,
        // regardless of the speaker click above.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(speaker.isChecked());
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(speaker.isChecked());

        // Ending from the call screen also returns the audio mode to MODE_NORMAL, which placing
        // the next call raises again.
        callView(R.id.bt_endcall).performClick();
        idle();
        assertEquals("HANG_UP " + sessionId + " " + myId, lastCallEvent(partner));
        assertNull(main.getVideoCallFragment());
        assertNull(main.getCurrentSession());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        String unanswered = call();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        chatView(R.id.ib_zoom_out).performClick();
        idle();
        // Reporting a call that was never accepted blocks partnerP and ends the call with a REJECT
        // event, not the HANG_UP that the end button sent above.
        callView(R.id.bt_report).performClick();
        idle();
        assertTrue(prefs().getBlockedUsers().contains("partnerP"));
        assertEquals("Thanks for this report!", ShadowToast.getTextOfLatestToast());
        assertEquals("REJECT " + unanswered + " " + myId, lastCallEvent(partner));
        assertNull(main.getCurrentSession());
    }
}
