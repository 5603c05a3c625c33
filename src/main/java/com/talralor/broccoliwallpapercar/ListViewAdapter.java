/*
 * Feeds a list with one row per delimited entry, each row an ImageView into which Glide loads the
 * entry's small URL (field 1), cropped to the center. The row size is derived from the size passed
 * in, and the context must be a SwipeActivity because getView casts it to one for Glide.
 */
package com.talralor.broccoliwallpapercar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

public class ListViewAdapter extends BaseAdapter {

    LayoutInflater inflater ;
    String[] strUrl ;
    Context context;
    /**
     * Run of consecutive getView calls for position 0, used to decide when convertView is returned
     * as is.
     */
    int zeroPositionCount = 0;
    int size;

    public ListViewAdapter(Context context, String[] strUrl, int size){
        this.context = context;
        this.size = size;
        this.strUrl = strUrl;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return strUrl.length;
    }

    @Override
    public Object getItem(int position) {
        return strUrl[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Counts consecutive requests for position 0, and any other position resets it. From the
        // second consecutive one, no view is built and convertView is returned as passed, unless
        // none was passed.
        if(position == 0)zeroPositionCount++;
        else zeroPositionCount = 0;

        if(zeroPositionCount < 2 || convertView == null){
            convertView = inflater.inflate(R.layout.listview_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

            // Width is twice size and height is 1.1 times size, for example a size of 100 gives
            // 200 by 110.
            LinearLayout.LayoutParams newLp = new LinearLayout.LayoutParams(size * 2, (int)(size * 1.1));
            imageView.setLayoutParams(newLp);

            String[] split = strUrl[position].split("\\|\\|7\\|7\\|\\|");
            String strSmallUrl = split[1];

            // Throws ClassCastException if the adapter was built with any other kind of context.
            SwipeActivity sa = (SwipeActivity)context;
            Glide.with(sa).load(strSmallUrl).centerCrop().crossFade().into(imageView);
        }

        return convertView;
    }

}
