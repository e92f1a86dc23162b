/*
 * Feeds a list of conversations to a list view. setData swaps in a list and redraws it. getView
 * builds each row from a ConversationItem, filling its avatar, title, text, a readable time and an
 * unread badge.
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
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount returns 0 before setData; setData keeps the caller's list object
     * itself, so later changes to it show after the next notify.
     */
    List<ConversationItem> array = new ArrayList<ConversationItem>();
    Context context;
    private UserInfo userInfo;

    public ConversationAdapter(Context context, UserInfo userInfo) {
        this.context = context;
        this.userInfo = userInfo;
    }

    public void setData(List<ConversationItem> array) {
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public ConversationItem getItem(int position) {
        return array.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a new row is inflated on every call, so no state from an
        // earlier row carries over.
        convertView = LayoutInflater.from(context).inflate(
                R.layout.conversation_item, null);
        ImageView iconV = (ImageView) convertView.findViewById(R.id.iconV);
        TextView nameV = (TextView) convertView.findViewById(R.id.nameV);
        TextView dateV = (TextView) convertView.findViewById(R.id.timeV);
        TextView textV = (TextView) convertView.findViewById(R.id.textV);
        TextView unreadNum = (TextView) convertView.findViewById(R.id.unreadNum);

        ConversationItem item = array.get(position);
        AvatarManager.setHttpAvatar(iconV, item.icon);
        nameV.setText(item.title);
        textV.setText(item.text);

        // When indate is null the time view keeps its layout default.
        if (item.indate != null) {
            dateV.setText(TimeUtil.getHumanTime(item.indate.getTime()));
        }

        // An unread item shows its unreadNum in the badge; a read item hides the badge as GONE, so
        // it takes no space.
        if (!item.isRead) {
            unreadNum.setText(item.unreadNum + "");
            unreadNum.setVisibility(View.VISIBLE);
        } else {
            unreadNum.setVisibility(View.GONE);
        }

        return convertView;
    }

}
