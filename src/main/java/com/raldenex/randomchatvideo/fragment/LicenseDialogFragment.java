/*
 * Displays the policy text from the policy.txt asset in a scrolling dialog with two buttons, each
 * of which dismisses the dialog and reports through OnLicenseListener. setupContent reads the
 * asset while the view is being built, so the listener must be set with setListener before the
 * dialog is shown if it is to hear the outcome. findViews runs first because both setup steps use
 * the views it resolves.
 */
package com.raldenex.randomchatvideo.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raldenex.randomchatvideo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LicenseDialogFragment extends DialogFragment {
	private Button acceptButton;
	private Button cancelButton;
	private TextView contentView;
	/**
	 * May stay null; every callback site checks it.
	 */
	private OnLicenseListener listener;

	public interface OnLicenseListener {
		public void onAccept();

		public void onDecline();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_license, container);
		findViews(mainView);
		setupContent();
		setupButtons();
		return mainView;
	}

	private void setupContent() {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets long policy text scroll inside the TextView.
		contentView.setMovementMethod(new ScrollingMovementMethod());
		String policyText = this.readPolicyText();
		// A null text reports onDecline and closes the dialog instead of showing content.
		if (policyText == null) {
			if (listener != null) {
				listener.onDecline();
			}
			dismiss();
		} else {
			contentView.setText(policyText);
		}
	}

	private void setupButtons() {
		acceptButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In both handlers the dialog is dismissed before the listener is called.
				LicenseDialogFragment.this.dismiss();
				if (listener != null) {
					listener.onDecline();
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LicenseDialogFragment.this.dismiss();
				if (listener != null) {
					listener.onAccept();
				}
			}
		});
	}

	private void findViews(View mainView) {
		acceptButton = (Button) mainView.findViewById(R.id.bt_accept);
		cancelButton = (Button) mainView.findViewById(R.id.bt_cancel);
		contentView = (TextView) mainView.findViewById(R.id.tv_content);
	}

	/**
	 * Reads policy.txt as UTF-8, line by line, prefixing each line with a newline; a file with
	 * lines "a" and "b" yields "\na\nb". An IOException stops reading and returns whatever was
	 * read so far, and the reader is closed in finally.
	 */
	public String readPolicyText() {
		BufferedReader reader = null;
		StringBuilder text = new StringBuilder();
		String line;
		try {
			reader = new BufferedReader(new InputStreamReader(
					getActivity().getAssets().open("policy.txt"), "UTF-8"));

			// do reading, usually loop until end of file reading
			while ((line = reader.readLine()) != null) {
				text.append("\n" + line);
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return text.toString();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	public void setListener(OnLicenseListener listener) {
		this.listener = listener;
	}
}
