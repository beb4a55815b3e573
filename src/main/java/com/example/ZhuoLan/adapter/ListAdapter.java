/*
 * Feeds a ListView from a list of maps, where each map is one message row with the keys tcp_type,
 * tcp_time, tcp_name and tcp_content_16. The type key picks one of three row layouts: left for 0,
 * right for 1 and center for anything else. The three text keys fill the row's text views.
 */
package com.example.ZhuoLan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.ZhuoLan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> contents;
	private Context context;

	public  ListAdapter(ArrayList<HashMap<String, Object>> contents, Context context) {
		this.contents = contents;
		this.context = context;
	}

	static class ViewHolder{
		TextView tcp_time;
		TextView tcp_name;
		TextView tcp_content_16;
	}

	// 0 左边，1 右边，其余都用中间布局
	@Override
	public int getItemViewType(int position) {
		// Any value that is not the Integer 0 or 1 maps to type 2, including a missing key; for
		// example, a tcp_type of 5 gives 2.
		Object type = contents.get(position).get("tcp_type");
		if (type instanceof Integer && ((Integer) type == 0 || (Integer) type == 1)) {
			return (Integer) type;
		}
		return 2;
	}
	@Override
	public int getViewTypeCount() {
		// Must stay equal to the number of values getItemViewType can return, 0 to 2, so that the
		// list hands a recycled row back only to a row of the same type.
		return 3;  // 咱们有又3种类型
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if(convertView == null) {
			// A layout is picked only when no recycled view is given, because a recycled view
			// already matches this row's type.
			int type = (Integer) contents.get(position).get("tcp_type");
			//根据不同类型判断加载不同的类型布局界面
			switch(type)
			{
				case 0://加载左边界面
					convertView = inflater.inflate(R.layout.c_tcpactivety_listview_left, parent,
							false);

					break;
				case 1://加载右边界面
					convertView = inflater.inflate(R.layout.c_tcpactivety_listview_right, parent,
							false);

					break;
				case 2://加载中间界
					convertView = inflater.inflate(R.layout.c_tcpactivety_listview_center, parent,
							false);
					break;
				default:
					convertView = inflater.inflate(R.layout.c_tcpactivety_listview_center, parent,
							false);

					break;
			}

		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// Looks up the three text views by id in the row, whichever of the three layouts it came
		// from.
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.tcp_time=(TextView)convertView.findViewById(R.id.tcp_time);
			viewHolder.tcp_name=(TextView) convertView.findViewById(R.id.tcp_name);
			viewHolder.tcp_content_16=(TextView) convertView.findViewById(R.id.tcp_content_16);

		}
		viewHolder.tcp_time.setText((String) contents.get(position).get("tcp_time"));
		viewHolder.tcp_name.setText((String)contents.get(position).get("tcp_name"));
		viewHolder.tcp_content_16.setText((String) contents.get(position).get("tcp_content_16"));


		return convertView;
	}
}
