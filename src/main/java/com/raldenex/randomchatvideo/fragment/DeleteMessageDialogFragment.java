/*
 * Asks the user to confirm a delete with an OK/Cancel dialog that has no title. OK calls the
 * registered ConfirmListener, if any, and then dismisses. Cancel only dismisses, so the listener
 * hears nothing when the user backs out.
 */
package com.raldenex.randomchatvideo.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.raldenex.randomchatvideo.R;

public class DeleteMessageDialogFragment extends DialogFragment {

    private Button okButton;
    private Button cancelButton;

    private ConfirmListener listener;

    /**
     * Set this before showing the dialog; with no listener, OK merely closes it.
     */
    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_message, container);

        bindViews(view);
        removeTitle();
        bindListeners();

        return view;
    }

    private void removeTitle() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback here, since ConfirmListener has only a confirm method.
                dismiss();
            }
        });
    }

    private void bindViews(View view) {
        okButton = (Button) view.findViewById(R.id.bt_ok);
        cancelButton = (Button) view.findViewById(R.id.bt_cancel);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
