/*
 * Lists other apps in a full-screen dialog. setupList attaches an adapter over the apps list and
 * starts an async fetch of MoreApp rows. On success, null entries and entries with this app's
 * package are skipped, and the rest are appended and cached in AppPreferences. If the fetch fails,
 * or handling the result throws, the cached list replaces the contents. The info panel shows a
 * message when nothing can be listed and is hidden once items exist.
 */
package com.raldenex.randomchatvideo.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.adapter.MoreAppAdapter;
import com.raldenex.randomchatvideo.object.MoreApp;
import com.raldenex.randomchatvideo.utils.AppLog;
import com.raldenex.randomchatvideo.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class MoreAppDialogFragment extends DialogFragment {
	private Button cancelButton;
	private ListView appList;
	private LinearLayout infoLayout;
	private ProgressBar progressBar;
	private TextView infoText;

	private MoreAppAdapter adapter;
	/**
	 * Passed to the adapter; every change to it is followed by notifyDataSetChanged so the list
	 * view updates.
	 */
	private List<MoreApp> apps = new ArrayList<MoreApp>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_more_app, container);
		findViews(mainView);
		setupList();
		bindCancelButton();
		return mainView;
	}

	private void setupList() {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		adapter = new MoreAppAdapter(getActivity(), apps);
		appList.setAdapter(adapter);
		this.loadApps();
	}

	private void loadApps() {
		Backendless.Persistence
				.of(MoreApp.class).find(new AsyncCallback<BackendlessCollection<MoreApp>>() {

			@Override
			public void handleResponse(BackendlessCollection<MoreApp> response) {
				this.handleCollection(response);
			}

			public void handleCollection(BackendlessCollection<MoreApp> apps) {
				AppLog.logDebug(">>> custom objects: " + apps);
				List<MoreApp> data = apps.getData();
				try {
					// An empty result shows "No apps!" without a spinner and leaves the cache
					// untouched.
					if (data.size() > 0) {
						String appPackage = getActivity()
								.getApplicationContext().getPackageName();
						for (MoreApp app : data) {
							if (app == null) {
								continue;
							}
							// Skipping this app's own package keeps it out of the list. A null
							// package on an entry throws here and sends control to the catch
							// below.
							if (appPackage != null
									&& app.getAppPackage().equals(appPackage)) {
								continue;
							}
							MoreAppDialogFragment.this.apps.add(app);
						}
						// Saves the filtered list so that later failures have something to show.
						AppPreferences.getInstance(getActivity()).setMoreApps(
								MoreAppDialogFragment.this.apps);
						adapter.notifyDataSetChanged();
						hideInfo();
					} else {
						showInfo("No apps!", false);
					}

				} catch (Exception e) {
					// Clearing first drops any entries appended before the error, so the cached
					// list is not mixed with partial results.
					MoreAppDialogFragment.this.apps.clear();
					MoreAppDialogFragment.this.apps
							.addAll(AppPreferences.getInstance(getActivity())
									.getMoreApps());
					if (MoreAppDialogFragment.this.apps.size() > 0) {
						adapter.notifyDataSetChanged();
						hideInfo();
					} else {
						AppLog.logDebug("checkNewApps error ");
						showInfo("Load apps error!", false);
					}
				}
			}

			@Override
			public void handleFault(BackendlessFault fault) {
				// On a fault the cache is used as well; the fault message is logged only when the
				// cache is empty.
				MoreAppDialogFragment.this.apps.clear();
				MoreAppDialogFragment.this.apps
						.addAll(AppPreferences.getInstance(getActivity())
								.getMoreApps());
				if (MoreAppDialogFragment.this.apps.size() > 0) {
					adapter.notifyDataSetChanged();
					hideInfo();
				} else {
					AppLog.logDebug("checkNewApps error "
							+ fault.getMessage());
					showInfo("Load apps error!", false);
				}
			}
		});
	}

	@Override
	public void onStart() {
		// The dialog's window exists only at this point, so the size is set here, filling the
		// screen in both directions.
		super.onStart();
		Dialog dialog = getDialog();
		// safety check
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	private void bindCancelButton() {
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MoreAppDialogFragment.this.dismiss();
			}
		});
	}

	/**
	 * Shows the panel with the message; showProgress decides whether the spinner is visible or
	 * removed from the layout.
	 */
	public void showInfo(String message, boolean showProgress) {
		infoLayout.setVisibility(View.VISIBLE);
		infoText.setText(message);
		if (showProgress) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void hideInfo() {
		infoLayout.setVisibility(View.GONE);
	}

	private void findViews(View mainView) {
		appList = (ListView) mainView.findViewById(R.id.lv_app);
		infoLayout = (LinearLayout) mainView.findViewById(R.id.ll_info);
		progressBar = (ProgressBar) mainView.findViewById(R.id.pb_loading);
		infoText = (TextView) mainView.findViewById(R.id.tv_info);
		cancelButton = (Button) mainView.findViewById(R.id.bt_cancel);
	}
}
