/*
 * Asks the user to rate the app. The rate button opens the store page for this package, marks the
 * app as rated in AppPreferences, calls onRate and dismisses the dialog. The later button only
 * calls onLater and dismisses it. The listener is optional and is set by the caller through
 * setListener.
 */
package com.raldenex.randomchatvideo.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.utils.AppPreferences;

public class RateAppDialogFragment extends DialogFragment {
	public interface OnRateListener {
		public void onRate();

		public void onLater();
	}

	private Button rateButton;
	private Button laterButton;
	/**
	 * May stay null; both click handlers check it.
	 */
	private OnRateListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_rate_app, container);
		// Find views.
		findViews(mainView);
		// Needs a non-null dialog, which exists when the fragment is shown as a dialog.
		removeTitle();
		bindButtons();
		
		return mainView;
	}

	private void removeTitle() {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private void bindButtons() {
		rateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openMarket();
				// Recorded as rated on the tap, whether a store opens or none is installed, and
				// whatever the user then does there.
				AppPreferences.getInstance(getActivity()).setRated(true);
				if (listener != null) {
					listener.onRate();
				}
				RateAppDialogFragment.this.dismiss();
			}
		});
		laterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is stored here, so the app stays unrated and the prompt can be offered
				// again.
				if (listener != null) {
					listener.onLater();
				}
				RateAppDialogFragment.this.dismiss();
			}
		});
	}

	private void findViews(View mainView) {
		rateButton = (Button) mainView.findViewById(R.id.bt_rate);
		laterButton = (Button) mainView.findViewById(R.id.bt_later);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	// Public methods.
	public void openMarket() {
		String applicationPackage = getActivity().getApplicationContext()
				.getPackageName();
		if (applicationPackage != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="
					+ applicationPackage));
			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public void setListener(OnRateListener listener) {
		this.listener = listener;
	}
}
