/*
 * Supplies image cells for a grid of photo names. Each cell is a center-cropped ImageView whose
 * height depends on how many photos there are, and it loads a thumbnail under
 * RequestFactory.URL_IMG. Tapping a cell opens ImageActivity_ with the full name array and the
 * tapped index.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.ImageActivity_;

public class GridImgAdapter extends BaseAdapter {

    String[] data;
    Context context;

    public GridImgAdapter(Context context, String[] data) {
        this.data = data;
        this.context = context;
    }


    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int height = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_height);
        // Height is picked from the count: one photo uses the large dimension, two the medium, and
        // three or more the default thumb height.
        if (getCount() == 1) {
            height = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_large_height);
        } else if (getCount() == 2) {
            height = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_medium_height);
        }
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height);
        ImageView imgV = new ImageView(context);
        imgV.setLayoutParams(lp);
        imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageActivity_.class);
                // Passes the whole name array plus the tapped position, not only the one name.
                intent.putExtra("imgUrl", data);
                intent.putExtra("index", position);
                context.startActivity(intent);
            }
        });

        // Replaces the extension with _thumb.jpg, e.g. a/b.png becomes a/b_thumb.jpg; a name
        // without a dot makes lastIndexOf return -1 and substring throw.
        String thumbName = (data[position].substring(0, data[position].lastIndexOf(".")))
                + "_thumb" + ".jpg";
        ImageLoader.getInstance().displayImage(RequestFactory.URL_IMG + thumbName, imgV);

        return imgV;
    }
}
