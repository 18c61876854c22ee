/*
 * Shows a menu dialog with no title and five choices: a photo or a video from the gallery, a photo
 * or a video from the camera, and a video call. Each button forwards to the matching
 * ImageChoiceListener method and then dismisses the dialog, so any tap closes it. The listener,
 * set through setListener, is optional; without one a tap only closes the dialog.
 */
package com.raldenex.randomchatvideo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.raldenex.randomchatvideo.R;

public class ChooseImageDialogFragment extends DialogFragment {

    private Button galleryPhotoButton;
    private Button cameraPhotoButton;
    private Button galleryVideoButton;
    private Button cameraVideoButton;
    private Button videoCallButton;

    private ImageChoiceListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_image, container);

        bindViews(view);
        // Runs inside onCreateView, before the dialog shows its content, which is while window
        // features can still be requested.
        removeTitle();
        bindListeners();

        return view;
    }

    private void removeTitle() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindListeners() {
        galleryPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the five buttons skips a null listener and always dismisses afterwards.
                if (listener != null) {
                    listener.onPhotoGallery();
                }

                dismiss();
            }
        });

        cameraPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoCamera();
                }

                dismiss();
            }
        });

        galleryVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoGallery();
                }

                dismiss();
            }
        });

        cameraVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoCamera();
                }

                dismiss();
            }
        });

        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoCall();
                }

                dismiss();
            }
        });
    }

    private void bindViews(View view) {
        galleryPhotoButton = (Button) view.findViewById(R.id.bt_photo_gallery);
        cameraPhotoButton = (Button) view.findViewById(R.id.bt_photo_camera);
        galleryVideoButton = (Button) view.findViewById(R.id.bt_video_gallery);
        cameraVideoButton = (Button) view.findViewById(R.id.bt_video_camera);
        videoCallButton = (Button) view.findViewById(R.id.bt_video_call);
    }

    /**
     * Should be set before the dialog is shown. It lives only in this field, so a fragment the
     * system recreates starts with no listener.
     */
    public void setListener(ImageChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * One callback per menu choice, with no arguments; the dialog calls exactly one per tap, and
     * the caller decides what each action starts.
     */
    public interface ImageChoiceListener {
        void onPhotoGallery();

        void onPhotoCamera();

        void onVideoGallery();

        void onVideoCamera();

        void onVideoCall();
    }
}
