/*
 * Shows a list of articles from a JSON array. setData stores the array, and getView inflates a new
 * row for each position, filling it with the nickname, the text, the first picture and the
 * favorite and reply counts from that position's object. JSON errors are printed and leave the row
 * partly filled.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotArticleAdapter extends BaseAdapter {

    private JSONArray array;
    Context context;
    public HotArticleAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only stores the array and does not notify. getCount reads array.length(), so the array has
     * to be set before the list asks for a count.
     */
    public void setData(JSONArray array) {
        this.array = array;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public JSONObject getItem(int position) {

        // Returns null, after printing the exception, when the position does not hold an object in
        // the array.
        JSONObject jsonObject = null;
        try {
            jsonObject = array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        convertView = LayoutInflater.from(context).inflate(R.layout.hot_article_item, null);
        ImageView iconV = (ImageView) convertView.findViewById(R.id.icon);
        TextView titleV = (TextView) convertView.findViewById(R.id.titleV);
        TextView nameV = (TextView) convertView.findViewById(R.id.nameV);
        TextView readV = (TextView) convertView.findViewById(R.id.readV);
        TextView replyV = (TextView) convertView.findViewById(R.id.replyV);
        try {
            JSONObject data = array.getJSONObject(position);
            nameV.setText(data.getString("nickname"));
            titleV.setText(data.getString("text"));
            // pics holds names separated by ';', e.g. "a.jpg;b.jpg" gives a.jpg as the icon; only
            // the first is shown.
            if (data.has("pics")) {
                String[] pic = data.getString("pics").split(";");
                ImageLoader.getInstance().displayImage(RequestFactory.URL_IMG + pic[0], iconV);
            }

            // Each count is optional; a missing key leaves the view with its layout text.
            if (data.has("favCount")) {
                readV.setText(data.getInt("favCount") + "");
            }

            if (data.has("replyCount")) {
                replyV.setText(data.getInt("replyCount") + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
