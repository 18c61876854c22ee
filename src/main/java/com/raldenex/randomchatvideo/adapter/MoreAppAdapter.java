/*
 * Lists other apps: each row shows a name, a description, an icon loaded from a URL, and a button
 * that opens the store page for the app's package. Rows are recycled through a holder stored in
 * the view tag, and the button listener is reattached on every call so it captures the app at that
 * position.
 */
package com.raldenex.randomchatvideo.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.object.MoreApp;

import java.util.List;

public class MoreAppAdapter extends ArrayAdapter<MoreApp> {
    private LayoutInflater inflater;
    private Context context;


    public MoreAppAdapter(Context context, List<MoreApp> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MoreAppViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_app, parent, false);
            viewHolder = MoreAppViewHolder.bind((LinearLayout) convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MoreAppViewHolder) convertView.getTag();
        }

        final MoreApp app = getItem(position);
        viewHolder.appDescription.setText(app.getAppDes());
        viewHolder.appName.setText(app.getAppName());

        if (app.getIconUrl() != null) {
            // The icon is decoded for a 48 by 48 target size.
            ImageLoader.getInstance().displayImage(app.getIconUrl(), viewHolder.icon, new ImageSize(48, 48));
        } else {
            // A pending load for a recycled row is cancelled and the image cleared, so an earlier
            // app's icon does not appear here.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
            viewHolder.icon.setImageDrawable(null);
        }

        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row with no package name does nothing when tapped.
                if (app.getAppPackage() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + app.getAppPackage()));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app can open market links, the exception is printed and the tap
                        // has no visible effect.
                        e.printStackTrace();
                    }
                }
            }
        });

        return viewHolder.root;
    }


    private static class MoreAppViewHolder {
        public final LinearLayout root;
        public final ImageView icon;
        public final TextView appName;
        public final TextView appDescription;
        public final Button downloadButton;

        private MoreAppViewHolder(LinearLayout rootView, ImageView icon, TextView appName, TextView appDescription,
                                  Button downloadButton) {
            this.root = rootView;
            this.icon = icon;
            this.appName = appName;
            this.appDescription = appDescription;
            this.downloadButton = downloadButton;
        }

        /**
         * Looks up the four child views by id in item_lv_app; the root must be a LinearLayout for
         * the cast in getView.
         */
        public static MoreAppViewHolder bind(LinearLayout rootView) {

            ImageView icon = (ImageView) rootView.findViewById(R.id.iv_icon);
            TextView appName = (TextView) rootView.findViewById(R.id.tv_name);
            TextView appDescription = (TextView) rootView.findViewById(R.id.tv_des);
            Button downloadButton = (Button) rootView.findViewById(R.id.bt_download);

            return new MoreAppViewHolder(rootView, icon, appName, appDescription, downloadButton);
        }
    }
}
