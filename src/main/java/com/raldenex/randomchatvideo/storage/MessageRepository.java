/*
 * Reads and writes chat messages stored as DetailedMessage rows through ActiveAndroid queries.
 * loadMessages returns one partner's messages in pages, with the newest page first but each page
 * ordered oldest to newest. saveMessage fills in a missing creation time before saving, and
 * clearAll deletes both message tables. One lazily created instance is shared through getInstance.
 */
package com.raldenex.randomchatvideo.storage;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.raldenex.randomchatvideo.object.DetailedMessage;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.utils.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessageRepository {

    private static MessageRepository instance;

    public static MessageRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MessageRepository(context);
        }

        return instance;
    }

    public MessageRepository(Context context) {

    }

    /**
     * A page size of zero or less returns every stored message for the partner. Otherwise page n
     * skips n * suggestPerPage rows; for example, page 1 with size 30 returns rows 31 to 60 by
     * descending createAt.
     */
    public List<MessageContent> loadMessages(String targetUserId, int page, int suggestPerPage) {
        Select select = new Select();

        List<MessageContent> messages = new ArrayList<>();
        List<DetailedMessage> result;

        if (suggestPerPage <= 0) {
            result = select.from(DetailedMessage.class)
                    .where("targetPUserID = ?", targetUserId)
                    .orderBy("createAt DESC")
                    .execute();
        } else {
            result = select.from(DetailedMessage.class)
                    .where("targetPUserID = ?", targetUserId)
                    .orderBy("createAt DESC")
                    .limit(suggestPerPage)
                    .offset(page * suggestPerPage)
                    .execute();
        }

        if (result != null && result.size() > 0) {
            for (DetailedMessage detailedMessage : result) {
                MessageContent messageContent = detailedMessage.getMessageContent();

                AppLog.logDebug(detailedMessage.toJson());

                // Rows with null content are dropped, so a page can hold fewer items than the
                // limit.
                if (messageContent != null) {
                    messages.add(messageContent);
                }
            }
        }

        // Reversed so callers get the page oldest first.
        Collections.reverse(messages);

        return messages;
    }

    public void saveMessage(DetailedMessage detailedMessage) {
        long createAt = detailedMessage.getCreateAt();
        MessageContent messageContent = detailedMessage.getMessageContent();

        // A zero createAt is replaced with the current time in milliseconds on both objects, so
        // the row takes part in the createAt ordering used by loadMessages.
        if (createAt == 0) {
            createAt = new Date().getTime();
            messageContent.setCreateAt(createAt);
            detailedMessage.setCreateAt(createAt);
            detailedMessage.setMessageContent(messageContent);
        }

        messageContent.save();
        detailedMessage.save();
    }

    public void clearAll() {
        new Delete().from(DetailedMessage.class).execute();
        new Delete().from(MessageContent.class).execute();
    }
}
