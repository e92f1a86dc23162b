/*
 * Shows a JSONArray of members in the memb_horiz_item layout, one new view per getView call.
 * setData replaces the array and redraws. Each item provides city, nickname and avatar, plus an
 * optional birthdate that is turned into an age. getItem returns the raw JSONObject, or null if
 * the element is not an object.
 */
package com.dorriro.travelsns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorriro.travelsns.R;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembHorizAdapter extends BaseAdapter {

    JSONArray array = new JSONArray();

    private LayoutInflater mInflater;

    public MembHorizAdapter(Context context) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflating against the parent without attaching gives the row the parent's layout params
        // while leaving it to the adapter view to add the row.
        View view = mInflater.inflate(R.layout.memb_horiz_item, parent, false);

        ImageView imgV = (ImageView) view.findViewById(R.id.iconV);
        TextView ageV = (TextView) view.findViewById(R.id.ageV);
        TextView cityV = (TextView) view.findViewById(R.id.cityV);
        TextView nameV = (TextView) view.findViewById(R.id.nameV);

        try {
            JSONObject data = array.getJSONObject(position);
            // getString throws if city, nickname or avatar is missing; the catch only logs it, so
            // later fields of that row stay empty.
            cityV.setText(data.getString("city"));
            nameV.setText(data.getString("nickname"));
            AvatarManager
                    .setHttpAvatar(imgV, data.getString("avatar"));
            // birthdate is optional and read as a long; TimeUtil.getAge turns it into the text
            // shown in the age view.
            if (data.has("birthdate")) {
                ageV.setText(TimeUtil.getAge(data.getLong("birthdate")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject jsonObject=null;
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
}
