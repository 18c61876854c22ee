/*
 * Shows a dialog with five search choices; each button calls the matching OnMenuItemListener
 * method, if a listener is set, and then dismisses the dialog. The caller supplies the listener
 * through setListener. In onCreateView, findViews must resolve the buttons before bindListeners
 * attaches handlers to them.
 */
package com.raldenex.randomchatvideo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.raldenex.randomchatvideo.R;

public class FindingMenuDialogFragment extends DialogFragment {
	/**
	 * Callbacks for the five buttons; one tap calls exactly one of them.
	 */
	public interface OnMenuItemListener {
		void onFindAll();

		void onSameInterest();

		void onFindMale();

		void onFindFemale();

		void onFindVideo();
	}

	private Button findAllButton;
	private Button sameInterestButton;
	private Button findMaleButton;
	private Button findFemaleButton;
	private Button findVideoButton;
	/**
	 * May stay null; every click handler checks it before calling.
	 */
	private OnMenuItemListener listener;

	public void setListener(OnMenuItemListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_finding_menu,
				container);
		// Find views.
		findViews(mainView);
		// Works through the dialog's window, so getDialog() must be non-null, which holds only
		// when the fragment is shown as a dialog.
		removeTitle();
		bindListeners();
		return mainView;
	}

	private void removeTitle() {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private void bindListeners() {
		findAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener, a tap only closes the dialog.
				if (listener != null) {
					listener.onFindAll();
				}
				FindingMenuDialogFragment.this.dismiss();
			}
		});
		sameInterestButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSameInterest();
				}
				FindingMenuDialogFragment.this.dismiss();
			}
		});
		findMaleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFindMale();
				}
				FindingMenuDialogFragment.this.dismiss();
			}
		});
		findFemaleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFindFemale();
				}
				FindingMenuDialogFragment.this.dismiss();
			}
		});
		findVideoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFindVideo();
				}
				FindingMenuDialogFragment.this.dismiss();
			}
		});
	}

	private void findViews(View mainView) {
		findAllButton = (Button) mainView.findViewById(R.id.bt_find_all);
		sameInterestButton = (Button) mainView
				.findViewById(R.id.bt_same_interest);
		findMaleButton = (Button) mainView.findViewById(R.id.bt_find_male);
		findFemaleButton = (Button) mainView.findViewById(R.id.bt_find_female);
		findVideoButton = (Button) mainView.findViewById(R.id.bt_find_video);
	}

}
