/*
 * Shows travel posts from a JSON array as full rows: route with a travel-way icon, departure time,
 * wanted companions, publish time, avatar, an optional remark and picture, and read and reply
 * counts. setData replaces the data, addData puts new items ahead of the current ones and
 * appendData adds them after, each followed by a refresh. getView fills each row from the element
 * at its position.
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
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.ResourceUtil;
import com.dorriro.travelsns.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旅行信息
 *
 */
public class TravelInfoAdapter extends BaseAdapter{
	
	private JSONArray array = new JSONArray();
	Context context;
	
	public TravelInfoAdapter(Context context){
		this.context = context;
	}
	
	public void setData(JSONArray array){
		this.array = array;
		notifyDataSetChanged();
	}
	
	/**
	 * Copies the current items onto the end of the passed array and adopts it, so new items lead.
	 * For current [a, b] and passed [c, d], the result is [c, d, a, b]. The caller's array is
	 * changed.
	 */
	public void addData(JSONArray array){
		try {
			for (int i = 0; i < this.array.length(); i++) {
				array.put(this.array.getJSONObject(i));
			}
			this.array = array;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Adds items after the current ones. An element that is not an object is printed and skipped.
	 */
	public void appendData(JSONArray array){
		for (int i = 0; i < array.length(); i++) {
			try {
				this.array.put(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int arg0) {
		// Stays null when the position holds no JSON object.
		JSONObject jsonObject = null;
		try {
			jsonObject = array.getJSONObject(arg0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		// A new row is inflated with no parent on every call, and the holder is local to this
		// call.
		View view = LayoutInflater.from(context).inflate(R.layout.travel_info_item, null);
		
		ViewHolder vHolder = new ViewHolder();
		vHolder.destV = (TextView) view.findViewById(R.id.destV);
		vHolder.wayV = (TextView) view.findViewById(R.id.wayV);
		vHolder.dateV = (TextView) view.findViewById(R.id.dateV);
		vHolder.fellowV = (TextView) view.findViewById(R.id.fellowV);
		vHolder.pubDateV = (TextView) view.findViewById(R.id.pubDateV);
		vHolder.iconV = (ImageView) view.findViewById(R.id.iconV);
		vHolder.remarkV = (TextView) view.findViewById(R.id.remarkV);
		vHolder.replyCntV = (TextView) view.findViewById(R.id.replyCntV);
		vHolder.readCntV = (TextView) view.findViewById(R.id.readCntV);
		vHolder.personImgV = (ImageView) view.findViewById(R.id.personImg);
		
		try {
			JSONObject data = array.getJSONObject(arg0);
			vHolder.destV.setText("从" + data.getString("fromCity") + "到" + data.getString("toCity"));
			String travelWay = data.getString("travelWay");
			ResourceUtil.combineWayIcon(context, vHolder.destV, travelWay);
			
			// startDate is epoch milliseconds passed to TimeUtil for a future-time phrase.
			vHolder.dateV.setText(TimeUtil.getFutureTime(data.getLong("startDate"))+"出发");
			
			// Gender 1 gives 男, 2 gives 女 and 0 (any) neither. With findAges "20-30", gender 1
			// and findNum "2" the text is 寻20-30男性小伙伴2同行.
			int gender = data.getInt("findGender");
			
			// findAges goes in as given, so gender 0, findAges "不限" and findNum "1" give
			// 寻不限小伙伴1同行.
			vHolder.fellowV.setText("寻"+data.getString("findAges")+(gender==1?"男性":gender==2?"女性":"")+"小伙伴" + data.getString("findNum") + "同行");
			
			SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd HH:mm");
			// indate is epoch milliseconds shown as month/day and time, e.g. 03/15 09:30.
			vHolder.pubDateV.setText(sdf2.format(new Date(data.getLong("indate"))));
			String avatar = data.getString("avatar");
			if (avatar != null) {
				AvatarManager.setHttpAvatar(vHolder.iconV, avatar);
			}
			
			// The remark row is hidden when the key is absent.
			if(data.has("remark")){
				vHolder.remarkV.setText(data.getString("remark"));
				vHolder.remarkV.setVisibility(View.VISIBLE);
			}else{
				vHolder.remarkV.setVisibility(View.GONE);
			}
			
			// The image URL is RequestFactory.URL_IMG followed by the pic value. Without a pic
			// key, the picture view keeps its layout visibility.
			if(data.has("pic")){
				vHolder.personImgV.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(RequestFactory.URL_IMG + data.getString("pic"), vHolder.personImgV);
			}
			
			// The counts are turned into strings, because TextView.setText(int) would treat the
			// number as a string resource id.
			vHolder.readCntV.setText(data.getInt("readCnt")+"");
			vHolder.replyCntV.setText(data.getInt("replyCnt")+"");
			
		} catch (JSONException e) {
			// A missing or mistyped field stops filling at that point, and the row is returned as
			// far as it got.
			e.printStackTrace();
		}
		return view;
	}
	class ViewHolder{
		TextView destV;
		TextView wayV;
		TextView dateV;
		TextView fellowV;
		TextView pubDateV;
		ImageView iconV;
		TextView remarkV;
		ImageView personImgV;
		
		TextView readCntV;
		TextView replyCntV;
		
	}

}
