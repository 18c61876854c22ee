/*
 * Feeds a grid with the drawable resource ids in AppConfig.emoticons, one image per cell. A new
 * cell is inflated and its ImageView is cached in a holder stored as the view tag; a recycled cell
 * reuses that holder and only gets its image and background reset. The position doubles as the
 * item id.
 */
package com.raldenex.randomchatvideo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raldenex.randomchatvideo.R;
import com.raldenex.randomchatvideo.utils.AppConfig;

public class EmoticonAdapter extends BaseAdapter {
    
    LayoutInflater inflater;
    Context context;

    public EmoticonAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count and every lookup by position come from the same array, so positions run from 0
        // to length minus 1.
        return AppConfig.emoticons.length;
    }

    @Override
    public Object getItem(int position) {
        return AppConfig.emoticons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmoticonViewHolder holder = null;

        if (convertView == null) {
            holder = new EmoticonViewHolder();    

            // Inflating with a null parent drops the layout params set on the item's root element.
            convertView = inflater.inflate(R.layout.item_gv_emoticon, null);
            holder.emoticonImage = (ImageView) convertView.findViewById(R.id.iv_emoticon);

            convertView.setTag(holder);
        } else {
            holder = (EmoticonViewHolder) convertView.getTag();
        }

        // A transparent background clears any background left on a recycled cell.
        holder.emoticonImage.setBackgroundColor(Color.TRANSPARENT);
        // The array entry is a drawable resource id, so it is set as a resource rather than
        // loaded.
        holder.emoticonImage.setImageResource(AppConfig.emoticons[position]);

        return convertView;
    }

    class EmoticonViewHolder {
        ImageView emoticonImage;
    }
}
