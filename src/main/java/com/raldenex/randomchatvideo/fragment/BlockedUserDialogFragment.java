/*
 * Shows a dialog with no title and a single exit button. A click calls the registered
 * OnExitListener, if one was set, and then dismisses the dialog. The listener is held only in a
 * field and set through setListener, so it must be set before the user can click; with none set,
 * the click only closes the dialog.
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

public class BlockedUserDialogFragment extends DialogFragment {

    private Button exitButton;

    private OnExitListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked_user, container);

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
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExit();
                }

                // Dismisses whether or not a listener was set.
                dismiss();
            }
        });
    }

    private void bindViews(View view) {
        exitButton = (Button) view.findViewById(R.id.bt_exit);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public void setListener(OnExitListener listener) {
        this.listener = listener;
    }

    public interface OnExitListener {
        void onExit();
    }
}
