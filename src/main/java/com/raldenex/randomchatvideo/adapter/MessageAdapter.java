/*
 * Binds chat messages to list rows, each row holding a left bubble for other users, a right bubble
 * for the current user, and an end-of-chat info block with buttons. getView chooses the block from
 * the message type and from a comparison of the sender id with the user id read once in the
 * constructor; bindMessage then fills the bubble for text, image or video. Images come through the
 * shared image loader, and images from others are then blurred on a shared thread pool and posted
 * back to the main thread, with the view tag used to drop results for a recycled row. Long-press
 * menus offer copy and resend, and both the resend paths and the OK button cast the adapter's
 * context to MainActivity.
 */
package com.raldenex.randomchatvideo.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raldenex.randomchatvideo.MainActivity;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.ViewImageActivity;
import com.raldenex.randomchatvideo.ViewVideoActivity;
import com.raldenex.randomchatvideo.object.MessageContent;
import com.raldenex.randomchatvideo.object.MessageContent.MsgType;
import com.raldenex.randomchatvideo.object.PrivateMessageContent;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.utils.AndroidUtils;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;
import com.raldenex.randomchatvideo.utils.EmoticonParser;
import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageAdapter extends ArrayAdapter<MessageContent> {
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private BlurFactor blurFactor;
    private int blurRadius = 3;
    /**
     * The pool is static, so all adapter instances share it; it creates threads on demand and
     * reuses idle ones.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private String currentUserId;

    public MessageAdapter(Context context, List<MessageContent> objects) {
        super(context, 0, objects);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Read once, so the side chosen for each message follows the user who was current when the
        // adapter was built.
        currentUserId = AppPreferences.getInstance(context).getCurrentUser().getUserId();
        // resetViewBeforeLoading clears a recycled view, and the translucent black placeholder
        // shows while loading; EXACTLY scales the decoded bitmap to the view size.
        imageOptions = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.color.black_translucent)
                .cacheOnDisk(true)
                .build();

        // Blur settings shared by every received image: radius 3, sampling 8, and the chat image
        // width and height in pixels taken from dimension resources.
        blurFactor = new BlurFactor();
        blurFactor.radius = blurRadius;
        blurFactor.sampling = 8;
        blurFactor.height = context.getResources().getDimensionPixelSize(R.dimen.chat_image_height_size);
        blurFactor.width = context.getResources().getDimensionPixelSize(R.dimen.chat_image_width_size);
    }

    /**
     * Reuses the row's holder from its tag and picks which of the three blocks to show, so each
     * branch must set every block it touches to a defined visibility.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_chat_room, parent, false);
            viewHolder = MessageViewHolder.bind((LinearLayout) convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageViewHolder) convertView.getTag();
        }

        final MessageContent item = getItem(position);
        String fromUserId = item.getFromPUserID();

        // An end-of-chat row hides both bubbles and shows only the info text and the action
        // buttons.
        if (item.getMsgType() == MsgType.END_CHAT) {
            viewHolder.leftChat.setVisibility(View.GONE);
            viewHolder.rightChat.setVisibility(View.GONE);
            viewHolder.infoText.setVisibility(View.VISIBLE);
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.infoText.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);
            // A message from the stored user id goes to the right bubble and any other sender to
            // the left, with the matching set of views passed to bindMessage.
            if (fromUserId.equals(currentUserId)) {
                viewHolder.leftChat.setVisibility(View.GONE);
                viewHolder.rightChat.setVisibility(View.VISIBLE);
                bindMessage(true, item, viewHolder.rightMessage, viewHolder.rightImage, viewHolder.rightImageLayout, viewHolder.rightLoading,  viewHolder.rightChat);
            } else {
                viewHolder.rightChat.setVisibility(View.GONE);
                viewHolder.leftChat.setVisibility(View.VISIBLE);
                bindMessage(false, item, viewHolder.leftMessage, viewHolder.leftImage, viewHolder.leftImageLayout, viewHolder.leftLoading, viewHolder.leftChat);
            }
        }

        // The listener is attached on every row, but the button can only be tapped where the
        // action block is visible, which is on end-of-chat rows.
        viewHolder.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainPanel();
            }
        });

        return viewHolder.root;
    }

    /**
     * Casts the context to MainActivity and asks it to end the chat.
     */
    private void openMainPanel() {
        ((MainActivity)context).endChat();
    }

    /**
     * Fills one bubble for one message. Images load into the image view, videos show a fixed icon
     * with open and resend actions, and all other types show parsed text with a copy menu. Every
     * branch resets the listeners and visibility it uses, because the same views are reused for
     * other messages.
     */
    private void bindMessage(final boolean isSelf, final MessageContent content, TextView messageView,
                             final ImageView imageView, RelativeLayout imageLayout, final ProgressBar loadingBar, final LinearLayout chatLayout) {
        // Marks which message the image view shows, so a late background result for another
        // message is dropped.
        imageView.setTag(content);

        if (content.getMsgType() == MsgType.IMAGE) {
            // show image
            messageView.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);

            // With no content, the image area and the image long-press menu are turned off.
            if (content.getContent() != null) {
                String imageUrl = content.getContent();
                // This is the same rule as ViewImageActivity: content not starting with "http" is
                // treated as a local file path.
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "file:///" + imageUrl;
                }

                ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                        super.onLoadingComplete(imageUri, view, bitmap);
                        loadingBar.setVisibility(View.GONE);
                        // received images are processed in the background, then shown on the main thread
                        if (!isSelf) {
                            // Only received images are blurred, on the shared pool, because the
                            // blur runs outside the main thread.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // blur() returns null if the library throws.
                                    final Bitmap result = blur();
                                    // Views may only be changed on the main thread, so the result
                                    // is posted to a handler on the main looper.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null result keeps the bitmap the loader already
                                            // set, and a view rebound to another message keeps
                                            // what it shows.
                                            if (result != null && imageView.getTag() == content) {
                                                imageView.setImageBitmap(result);
                                            }
                                        }
                                    });
                                }

                                private Bitmap blur() {
                                    Bitmap bm = null;
                                    try {
                                        bm = Blur.of(context, bitmap, blurFactor);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return bm;
                                }
                            });
                        }

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        loadingBar.setVisibility(View.GONE);
                    }
                });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewImageActivity.class);
                        // The raw content is passed on, because ViewImageActivity adds the same
                        // file prefix itself.
                        intent.putExtra("IMAGE_URL", content.getContent());
                        context.startActivity(intent);
                    }
                });

                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        // A single option, so index 0 is the only case that does anything.
                        final String [] items = new String[] {"Resend"};
                        
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        resendImage(content);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);

                        dialog.show();
                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        return true;
                    }
                });
            } else {
                imageView.setOnLongClickListener(null);
                imageLayout.setVisibility(View.GONE);
            }

            // Clears a bubble long-press that a text message may have left on this recycled row.
            chatLayout.setOnLongClickListener(null);
        } else if (content.getMsgType() == MsgType.VIDEO) {
            messageView.setText("Tap to open video!");
            messageView.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.VISIBLE);
            // A picture still loading for this recycled view must not replace the video icon.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ic_hiden_video);

            if (content.getContent() != null) {

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An empty content string marks a video that is no longer available, so
                        // the toast is shown instead of opening it.
                        if (content.getContent().equals("")) {
                            showToast("This video has expired or has been removed!");
                            return;
                        }
                        AppLog.logDebug("click video");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(content.getContent()), "video/*");
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent2 = new Intent(context, ViewVideoActivity.class);
                            intent2.putExtra("VIDEO_URL", content.getContent());
                            context.startActivity(intent2);
                        }

                    }
                });

                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The same empty-content check guards the resend menu.
                        if (content.getContent().equals("")) {
                            showToast("This video has expired or has been removed!");
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            final String[] items = new String[]{"Resend"};

                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:
                                            resendVideo(content);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(true);

                            dialog.show();
                        }
                        return true;
                    }
                });
            } else {
                imageView.setOnLongClickListener(null);
                imageLayout.setVisibility(View.GONE);
            }
            chatLayout.setOnLongClickListener(null);
        } else {
            messageView.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);

            if (content.getContent() != null) {
                // The text goes through EmoticonParser before it is shown.
                messageView.setText(EmoticonParser.parse(context, content.getContent()));
                chatLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        // Own messages offer Copy and Resend; received ones offer only Copy, so
                        // case 1 below can only be reached for own messages.
                        final String[] items = isSelf ?
                                new String[]{"Copy message", "Resend"} : new String[]{"Copy message"};

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        AndroidUtils.copyToClipboard(context, content.getContent());
                                        break;
                                    case 1:
                                        resendText(content);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);

                        dialog.show();
                        return true;
                    }
                });
            } else {
                // Clearing the text and the menu keeps the previous message's content from showing
                // on a recycled row.
                messageView.setText("");
                chatLayout.setOnLongClickListener(null);
            }
        }
    }

    /**
     * Builds a new text message with the same content for the current target chat and hands it to
     * MainActivity. With no target chat nothing is sent, and any exception is only printed.
     */
    private void resendText(MessageContent content) {
        try {
            TargetChat targetChat = AppPreferences.getInstance(context).getCurrentTargetChat();

            if (targetChat != null) {
                PrivateMessageContent msgContent = new PrivateMessageContent(context, content.getContent(),
                        MessageContent.MsgType.TEXT, targetChat);

                ((MainActivity) context).sendMessageViaService(msgContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as resendText for an image, but sent through sendAndShowMedia.
     */
    private void resendImage(MessageContent content) {
        try {
            TargetChat targetChat = AppPreferences.getInstance(context).getCurrentTargetChat();

            if (targetChat != null) {
                PrivateMessageContent msgContent = new PrivateMessageContent(context, content.getContent(),
                        MessageContent.MsgType.IMAGE, targetChat);

                ((MainActivity) context).sendAndShowMedia(msgContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as resendText for a video, but sent through sendAndShowMessage.
     */
    private void resendVideo(MessageContent content) {
        try {
            TargetChat targetChat = AppPreferences.getInstance(context).getCurrentTargetChat();

            if (targetChat != null) {
                PrivateMessageContent msgContent = new PrivateMessageContent(context, content.getContent(),
                        MessageContent.MsgType.VIDEO, targetChat);

                ((MainActivity) context).sendAndShowMessage(msgContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Caches every view a row uses, so findViewById runs only once per inflated row.
     */
    private static class MessageViewHolder {
        public final LinearLayout root;

        public final LinearLayout leftChat;
        public final TextView leftMessage;
        public final RelativeLayout leftImageLayout;
        public final ProgressBar leftLoading;
        public final RoundedImageView leftImage;

        public final LinearLayout rightChat;
        public final TextView rightMessage;
        public final RelativeLayout rightImageLayout;
        public final ProgressBar rightLoading;
        public final RoundedImageView rightImage;

        public final LinearLayout infoLayout;
        public final TextView infoText;
        public final LinearLayout actionLayout;
        public final TextView okButton;
        public final TextView cancelButton;

        private MessageViewHolder(LinearLayout rootView,
                                  LinearLayout leftChat, TextView leftMessage, RelativeLayout leftImageLayout,ProgressBar leftLoading,
                                  RoundedImageView leftImage, LinearLayout rightChat, TextView rightMessage,
                                  RelativeLayout rightImageLayout ,ProgressBar rightLoading, RoundedImageView rightImage,
                                  LinearLayout infoLayout, TextView infoText, LinearLayout actionLayout,
                                  TextView okButton, TextView cancelButton
        ) {
            this.root = rootView;

            this.leftChat = leftChat;
            this.leftMessage = leftMessage;
            this.leftImageLayout = leftImageLayout;
            this.leftLoading = leftLoading;
            this.leftImage = leftImage;

            this.rightChat = rightChat;
            this.rightMessage = rightMessage;
            this.rightImageLayout = rightImageLayout;
            this.rightLoading = rightLoading;
            this.rightImage = rightImage;

            this.infoLayout = infoLayout;
            this.infoText = infoText;
            this.actionLayout = actionLayout;
            this.okButton = okButton;
            this.cancelButton = cancelButton;
        }

        /**
         * Looks up each child view by id under the row root; the ids must exist in
         * item_lv_chat_room.
         */
        public static MessageViewHolder bind(LinearLayout rootView) {

            LinearLayout leftChat = (LinearLayout) rootView.findViewById(R.id.ll_left_chat);
            TextView leftMessage = (TextView) rootView.findViewById(R.id.tv_left_message);
            RelativeLayout leftImageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_left_image);
            ProgressBar leftLoading = (ProgressBar) rootView.findViewById(R.id.pb_left_loading);
            RoundedImageView leftImage = (RoundedImageView) rootView.findViewById(R.id.iv_left_image);

            LinearLayout rightChat = (LinearLayout) rootView.findViewById(R.id.ll_right_chat);
            TextView rightMessage = (TextView) rootView.findViewById(R.id.tv_right_message);
            RelativeLayout rightImageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_right_image);
            ProgressBar rightLoading = (ProgressBar) rootView.findViewById(R.id.pb_right_loading);
            RoundedImageView rightImage = (RoundedImageView) rootView.findViewById(R.id.iv_right_image);

            LinearLayout infoLayout = (LinearLayout) rootView.findViewById(R.id.ll_info);
            TextView infoText = (TextView) rootView.findViewById(R.id.tv_info);
            LinearLayout actionLayout = (LinearLayout) rootView.findViewById(R.id.ll_action);
            TextView okButton = (TextView) rootView.findViewById(R.id.tv_action_ok);
            TextView cancelButton = (TextView) rootView.findViewById(R.id.tv_action_cancel);


            return new MessageViewHolder(rootView, leftChat, leftMessage, leftImageLayout, leftLoading, leftImage,
                    rightChat, rightMessage, rightImageLayout, rightLoading, rightImage,
                    infoLayout, infoText, actionLayout, okButton, cancelButton);

        }
    }
}
