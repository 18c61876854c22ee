/*
 * Checks the search for a random partner on MainActivity. The tests cover when the user's XUser
 * row is registered, which saved rows get a SAY_HI_REQUEST and which incoming say-hi messages open
 * a ChatFragment. They also cover how the countdown ends and what leaving deletes. Each test
 * starts from openSearching, moves the clock with idleFor, and reads what the peers received and
 * which XUser rows exist. registered is the shared probe: the search counts as running only while
 * a row with both the user's userId and QuickBlox id exists.
 */
package com.raldenex.randomchatvideo;

import com.backendless.Backendless;
import com.backendless.BackendlessServer;
import com.quickblox.core.StandInServer.Peer;
import com.raldenex.randomchatvideo.fragment.ChatFragment;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.MessageContent.MsgType;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.object.XUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 11 (find a random chat) with the say-hi filters of job 12, and job 24 (leaving). */
public class FindChatJobsTest extends PartnerTestCase {

    /**
     * True only when one row matches both ids; a row that shares only the QuickBlox id, like
     * own-old-device below, does not count.
     */
    private boolean registered(XUser user) {
        for (XUser row : rows(XUser.class)) {
            if (row.getUserId().equals(user.getUserId()) && row.getQbUserId().equals(user.getQbUserId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchRegistersAndGreetsEachRecentUserOfTheServerOnce() {
        openSearching();
        Peer old = peer("old");
        Peer first = peer("first");
        Peer blocked = peer("blocked");
        Peer elsewhere = peer("elsewhere");
        Peer second = peer("second");
        save(user(old, "old-user"));
        // Ageing the rows saved so far by 121 s makes old-user too old to be greeted; the rows
        // saved after this call stay recent.
        BackendlessServer.age(XUser.class, 121 * 1000);
        save(user(first, "first-user"));
        save(user(blocked, "blocked-user"));
        XUser otherServer = user(elsewhere, "elsewhere-user");
        // This row is recent but belongs to another server id, so it must be skipped.
        otherServer.setQbServerId("another-app");
        save(otherServer);
        // A row with the user's own QuickBlox id is no candidate: the search pages on past it.
        XUser ownOldRow = user(first, "own-old-device");
        ownOldRow.setQbUserId(me().getQbUserId());
        save(ownOldRow);
        save(user(second, "second-user"));
        // Blocking after the row is saved still keeps blocked-user from being greeted.
        prefs().blockUser("blocked-user");

        // At 9 s the search has not begun: there is no own row and no greeting yet.
        idleFor(Duration.ofSeconds(9));
        assertFalse(registered(me()));
        assertTrue(first.getReceivedMessages().isEmpty());

        // The search begins 10-14 s in, then asks one user per page every 5 s.
        idleFor(Duration.ofSeconds(6));
        assertTrue(registered(me()));
        // 25 s more at one user every 5 s is enough to reach both first and second, and each must
        // get exactly one say-hi in that time, never a second one.
        idleFor(Duration.ofSeconds(25));
        for (Peer asked : new Peer[] {first, second}) {
            assertEquals(1, asked.getReceivedMessages().size());
            MessageContent hi = last(asked);
            assertEquals(MsgType.SAY_HI_REQUEST, hi.getMsgType());
            assertEquals(asked == first ? "first-user" : "second-user", hi.getToPUserID());
            // The say-hi content is the sender's own XUser as JSON, so the userId inside it must
            // be ours.
            assertEquals(me().getUserId(), XUser.fromJsonToUser(hi.getContent()).getUserId());
        }
        for (Peer skipped : new Peer[] {old, blocked, elsewhere}) {
            assertTrue(skipped.getReceivedMessages().isEmpty());
        }
    }

    @Test
    public void sayHiFromAValidSenderWhileSearchingOpensTheChatAndIsAnswered() {
        openSearching();
        partner = peer("partner");
        String hi = user(partner, PARTNER).toJson();
        send(partner, PARTNER, MsgType.SAY_HI_REQUEST, hi);
        assertNotNull("a say-hi before the search began opened a chat", main.getFindChatFragment());

        idleFor(Duration.ofSeconds(15));
        // Each of these is refused: the one that gives our own userId as its sender, the one
        // addressed to someone-else, and the one from a userId blocked just before.
        send(partner, me().getUserId(), MsgType.SAY_HI_REQUEST, hi);
        send(partner, PARTNER, "someone-else", MsgType.SAY_HI_REQUEST, hi);
        prefs().blockUser("blocked-user");
        send(partner, "blocked-user", MsgType.SAY_HI_REQUEST, hi);
        assertNotNull("a say-hi from self, to another or from a blocked user opened a chat",
                main.getFindChatFragment());
        // No refused say-hi gets an answer.
        assertTrue(partner.getReceivedMessages().isEmpty());

        // The same say-hi as at the start, now sent during the search, opens the chat. The target
        // chat takes the peer's QuickBlox id as targetUserID and PARTNER as targetPUserID.
        send(partner, PARTNER, MsgType.SAY_HI_REQUEST, hi);
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        TargetChat target = prefs().getCurrentTargetChat();
        assertEquals(String.valueOf(partner.getId()), target.getTargetUserID());
        assertEquals(PARTNER, target.getTargetPUserID());
        // The answer is a SAY_HI_REQUEST back to PARTNER carrying our own XUser, and the own row
        // is deleted, which ends the search.
        MessageContent answer = last(partner);
        assertEquals(MsgType.SAY_HI_REQUEST, answer.getMsgType());
        assertEquals(PARTNER, answer.getToPUserID());
        assertEquals(me().getQbUserId(), XUser.fromJsonToUser(answer.getContent()).getQbUserId());
        assertFalse("the search did not stop", registered(me()));
    }

    @Test
    public void countdownEndShowsAllUsersBusyAndCancels() {
        openSearching();
        // At 49 s the search is still running. By 60 s the countdown has ended: it has shown the
        // toast, finished the activity and removed the own row.
        idleFor(Duration.ofSeconds(49));
        assertTrue(registered(me()));
        assertFalse(main.isFinishing());

        idleFor(Duration.ofSeconds(11));
        assertEquals("All users are busy, Please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(registered(me()));
    }

    @Test
    public void cancelLeavesAndLeavingDeletesTheUploadsAndUserRow() throws Exception {
        openSearching();
        idleFor(Duration.ofSeconds(15));
        // An empty file uploaded to the user's folder creates a directory under backendless-files,
        // which leaving must then remove.
        File photo = new File(main.getCacheDir(), "photo.jpg");
        new FileOutputStream(photo).close();
        Backendless.Files.upload(photo, "/" + me().getUserId(), true, null, null);
        File uploads = new File(main.getFilesDir(), "backendless-files/" + me().getUserId());
        assertTrue(uploads.isDirectory());
        assertTrue(registered(me()));

        // Cancel only starts finishing the activity; the folder and the own row are checked only
        // after pause, stop, destroy and host() have run.
        main.findViewById(R.id.bt_cancel_findchat).performClick();
        assertTrue(main.isFinishing());
        mainController.pause().stop().destroy();
        host();
        assertFalse(uploads.exists());
        assertFalse(registered(me()));
    }
}
