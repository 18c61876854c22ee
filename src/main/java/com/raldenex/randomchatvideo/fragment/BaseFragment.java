/*
 * Keeps the host activity as a MainActivity on attach so subclasses can call it; any other host
 * fails the cast.
 */
package com.raldenex.randomchatvideo.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.raldenex.randomchatvideo.MainActivity;

public class BaseFragment extends Fragment {

    protected MainActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (MainActivity) activity;
    }
}
