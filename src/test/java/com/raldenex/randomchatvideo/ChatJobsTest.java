/*
 * Robolectric tests of the chat screen once a partner is connected. Each test starts from
 * chatWithPartner and drives MainActivity through clicks, typing and messages sent from the
 * partner's side. It then checks list rows, the history stored in MessageRepository, what the
 * partner received, notifications, dialogs and Backendless report rows. Helpers that change state
 * call host() afterwards so ChatService and the looper have settled before the assertions run.
 */
package com.raldenex.randomchatvideo;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.raldenex.randomchatvideo.fragment.FindChatFragment;
import com.raldenex.randomchatvideo.object.DetailedMessage;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.MessageContent.MsgType;
import com.raldenex.randomchatvideo.object.ReportUser;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.storage.MessageRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-16, 19 and 20: receiving, text, emoticons, history, long press, ending and reports. */
public class ChatJobsTest extends PartnerTestCase {

    /**
     * Reads storage rather than the screen, so storage and display are checked separately. The 30
     * matches the first page the screen shows.
     */
    private List<MessageContent> history() {
        return MessageRepository.getInstance(app()).loadMessages(PARTNER, 0, 30);
    }

    /**
     * The user's own messages sit in the right-hand text view of a row and the partner's in the
     * left one.
     */
    private CharSequence text(View row, boolean own) {
        return ((TextView) row.findViewById(own ? R.id.tv_right_message : R.id.tv_left_message)).getText();
    }

    private EditText input() {
        return (EditText) main.findViewById(R.id.et_message);
    }

    private void type(String text) {
        // setText fires the input's text watchers, so typing notices and the send button react as
        // if the user had typed.
        input().setText(text);
        host();
    }

    private void clickLatestDialog(int which) {
        // which takes a DialogInterface button constant such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        host();
    }

    @Test
    public void receivedMessagesAreFilteredStoredShownAndNotifiedWhilePaused() {
        chatWithPartner();
        // A sender other than the partner, and a partner message addressed to another user, must
        // both be dropped: nothing is stored and no row appears.
        send(peer("stranger"), "stranger-user", MsgType.TEXT, "not the partner");
        send(partner, PARTNER, "someone-else", MsgType.TEXT, "for another user");
        assertTrue(history().isEmpty());
        assertEquals(0, rowCount());

        send(partner, PARTNER, MsgType.TEXT, "hello");
        assertEquals("hello", history().get(0).getContent());
        assertEquals(1, rowCount());
        // Row 0 holds the message in the partner's left-hand view.
        assertEquals("hello", text(row(0), false).toString());
        // Laying the window out at 480x800 gives the list real child views. The test can then
        // check that the row is on screen and not only in the adapter.
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        assertTrue(chatList().getHeight() > 0);
        // Children after the header views are data rows, so this is the first message's view.
        View shownRow = chatList().getChildAt(chatList().getHeaderViewsCount());
        assertEquals("hello", text(shownRow, false).toString());
        int[] at = new int[2];
        shownRow.getLocationInWindow(at);
        // The row's top and bottom fall within the 800-pixel window height.
        assertTrue(at[1] >= 0 && at[1] + shownRow.getHeight() <= 800);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted while the chat screen is in front.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Once the screen is paused, a received text posts a notification showing that text. Its
        // tap intent carries the sender under PUSER_ID.
        mainController.pause();
        send(partner, PARTNER, MsgType.TEXT, "are you there?");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("are you there?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PARTNER, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("PUSER_ID"));
        // A video message shows fixed wording instead of its URL.
        send(partner, PARTNER, MsgType.VIDEO, "http://127.0.0.1/clip.mp4");
        shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("receive a video!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        mainController.resume();
        // After blocking, the count stays at 3: hello, the question and the video. A blocked
        // user's message is therefore neither stored nor shown.
        prefs().blockUser(PARTNER);
        send(partner, PARTNER, MsgType.TEXT, "blocked now");
        assertEquals(3, history().size());
        assertEquals(3, rowCount());
    }

    @Test
    public void typingNoticesAtMostEvery5sAndSendDeliversTheText() {
        chatWithPartner();
        View sendButton = main.findViewById(R.id.bt_send);
        // Whitespace-only text leaves send disabled and sends no typing notice.
        type("   ");
        assertFalse(sendButton.isEnabled());
        assertTrue(received(partner, MsgType.SEND_TYPING).isEmpty());

        // "hi" enables send and sends the first notice. "hi there" right after sends none, so the
        // count stays at 1.
        type("hi");
        assertTrue(sendButton.isEnabled());
        type("hi there");
        assertEquals(1, received(partner, MsgType.SEND_TYPING).size());
        // Five seconds of looper time later the next change sends a second notice, which limits
        // notices to one per 5 seconds.
        idleFor(Duration.ofSeconds(5));
        type("hi there!");
        assertEquals(2, received(partner, MsgType.SEND_TYPING).size());

        // Sending delivers a TEXT message, clears the input, disables send, stores the text and
        // shows it as the user's own row 0.
        sendButton.performClick();
        host();
        assertEquals("hi there!", last(partner).getContent());
        assertEquals(MsgType.TEXT, last(partner).getMsgType());
        assertEquals("", input().getText().toString());
        assertFalse(sendButton.isEnabled());
        assertEquals("hi there!", history().get(0).getContent());
        assertEquals("hi there!", text(row(0), true).toString());

        TextView typing = (TextView) main.findViewById(R.id.tv_typing);
        // A typing notice from the partner shows the typing line, and the partner's next text
        // hides it.
        send(partner, PARTNER, MsgType.SEND_TYPING, "");
        assertEquals(View.VISIBLE, typing.getVisibility());
        assertEquals("Stranger is typing...", typing.getText().toString());
        send(partner, PARTNER, MsgType.TEXT, "yo");
        assertEquals(View.GONE, typing.getVisibility());
    }

    @Test
    public void emoticonGridAppendsCodesAndCodesShowAsImages() {
        chatWithPartner();
        GridView grid = (GridView) main.findViewById(R.id.gv_emoticons);
        main.findViewById(R.id.bt_emoticon).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Position 2 is the third grid item, which the assert expects to be :D, as in AppConfig's
        // order.
        grid.performItemClick(null, 2, 2);
        assertEquals(":D", input().getText().toString());
        // The code appended to the input also gets one ImageSpan over its two characters.
        assertEquals(1, input().getText().getSpans(0, 2, ImageSpan.class).length);
        main.findViewById(R.id.bt_emoticon).performClick();
        assertEquals(View.GONE, grid.getVisibility());

        // A received text keeps its characters, and each of its two codes gets one image span.
        send(partner, PARTNER, MsgType.TEXT, "hi :) <3");
        Spanned shown = (Spanned) text(row(0), false);
        assertEquals("hi :) <3", shown.toString());
        assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void historyShowsTheNewest30ThenOlderOnScrollingUp() {
        // Stores 31 messages before the chat opens, with times rising from 1000 to 1030. The
        // stored wrapper and the content carry the same time.
        for (int i = 0; i < 31; i++) {
            MessageContent message = new MessageContent(7, PARTNER, "me");
            message.setMsgType(MsgType.TEXT);
            message.setContent("m" + i);
            DetailedMessage stored = new DetailedMessage();
            stored.setTargetPUserID(PARTNER);
            stored.setMessageContent(message);
            stored.setCreateAt(1000 + i);
            message.setCreateAt(1000 + i);
            MessageRepository.getInstance(app()).saveMessage(stored);
        }
        chatWithPartner();
        // The first page holds the newest 30, m1 through m30, oldest on top. m0 is left out.
        assertEquals(30, rowCount());
        assertEquals("m1", text(row(0), false).toString());
        assertEquals("m30", text(row(29), false).toString());

        // Scrolling to the top asks for older messages. The extra second of looper time lets
        // delayed work run, after which m0 is row 0 and the count is 31.
        chatList().setSelection(0);
        idle();
        idleFor(Duration.ofSeconds(1));
        assertEquals(31, rowCount());
        assertEquals("m0", text(row(0), false).toString());
    }

    @Test
    public void longPressCopiesAndResendsOwnText() {
        chatWithPartner();
        type("copy me");
        main.findViewById(R.id.bt_send).performClick();
        host();
        View own = row(0).findViewById(R.id.ll_right_chat);

        // Item 0 of the long-press menu copies the text to the clipboard.
        own.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 1 sends the text again, so the partner has two TEXT messages with the same text.
        own.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host();
        assertEquals(2, received(partner, MsgType.TEXT).size());
        assertEquals("copy me", last(partner).getContent());

        // The partner's own message offers a menu with only one item.
        send(partner, PARTNER, MsgType.TEXT, "theirs");
        row(1).findViewById(R.id.ll_left_chat).performLongClick();
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void nextAsksThenEndsTheChatClearsHistoryAndSearchesAgain() {
        chatWithPartner();
        send(partner, PARTNER, MsgType.TEXT, "hello");
        main.findViewById(R.id.ib_next_user).performClick();
        assertEquals("Do you want to find new chat?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining the dialog sends no END_CHAT.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(received(partner, MsgType.END_CHAT).isEmpty());

        main.findViewById(R.id.ib_next_user).performClick();
        // Accepting sends END_CHAT, deletes the stored history, clears the current target and
        // switches to the search fragment.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MsgType.END_CHAT, last(partner).getMsgType());
        assertTrue(history().isEmpty());
        assertNull(prefs().getCurrentTargetChat());
        assertTrue(main.getCurrentFragment() instanceof FindChatFragment);
    }

    @Test
    public void backInAChatAsksAndExits() {
        chatWithPartner();
        main.onBackPressed();
        assertEquals("Do you want to end this chat?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining keeps the activity open.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        // Accepting sends END_CHAT and finishes the activity.
        main.onBackPressed();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MsgType.END_CHAT, last(partner).getMsgType());
        assertTrue(main.isFinishing());
    }

    @Test
    public void partnersEndChatShowsTheEndRowWhoseOkEndsTheChat() {
        chatWithPartner();
        // The partner's END_CHAT carries the partner's user as JSON and is stored as an END_CHAT
        // entry.
        send(partner, PARTNER, MsgType.END_CHAT, user(partner, PARTNER).toJson());
        assertEquals(MsgType.END_CHAT, history().get(0).getMsgType());
        // The end row shows its info and action parts and hides the normal left bubble.
        View end = row(0);
        assertEquals(View.VISIBLE, end.findViewById(R.id.ll_info).getVisibility());
        assertEquals(View.VISIBLE, end.findViewById(R.id.ll_action).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.ll_left_chat).getVisibility());

        // OK on that row sends END_CHAT back and returns to searching.
        end.findViewById(R.id.tv_action_ok).performClick();
        host();
        assertEquals(MsgType.END_CHAT, last(partner).getMsgType());
        assertTrue(main.getCurrentFragment() instanceof FindChatFragment);
    }

    /**
     * Opens the report dialog, picks an item by position and lets host() finish the work that
     * follows.
     */
    private void report(int item) {
        main.findViewById(R.id.bt_report).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        host();
    }

    @Test
    public void reportAndBlockCountsEachNewReporterOnceOtherItemsThank() {
        chatWithPartner();
        // Item 0 only thanks the user: it writes no report row and blocks no one.
        report(0);
        assertEquals("Thanks for this report!", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(ReportUser.class).isEmpty());
        assertFalse(prefs().getBlockedUsers().contains(PARTNER));

        // Item 3 blocks the partner locally and creates one ReportUser row with num 1 and the
        // current user as last reporter.
        report(3);
        assertTrue(prefs().getBlockedUsers().contains(PARTNER));
        ReportUser row = rows(ReportUser.class).get(0);
        assertEquals(PARTNER, row.getViolatorUserID());
        assertEquals(me().getUserId(), row.getLastReporter());
        assertEquals(1, row.getNum());
        // A repeat report by the same reporter leaves num at 1.
        report(3);
        assertEquals(1, rows(ReportUser.class).get(0).getNum());

        // Once the row names another last reporter, a new report raises num to 2 and restores the
        // current user as last reporter. Each change of reporter therefore counts once.
        row.setLastReporter("another-reporter");
        save(row);
        report(3);
        row = rows(ReportUser.class).get(0);
        assertEquals(2, row.getNum());
        assertEquals(me().getUserId(), row.getLastReporter());

        // A report against one's own id blocks that id locally but writes no row, so the table
        // still holds one row.
        prefs().setCurrentTargetChat(new TargetChat(String.valueOf(me().getQbUserId()), me().getUserId()));
        report(3);
        assertTrue(prefs().getBlockedUsers().contains(me().getUserId()));
        assertEquals(1, rows(ReportUser.class).size());
    }
}
