/*
 * Outer list adapter for vouchers grouped under titles. Each row shows a group title and an
 * embedded ListView backed by a fresh RealPrizeAdapter over that group's userBagList. Because a
 * ListView nested in a row does not size itself to its content, its height is set explicitly after
 * the adapter is attached.
 */
package com.alronix.pettime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.ui.GridPrizeActivity;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.List;

public class RealPrizeGroupAdapter extends BaseAdapter {

	/**
	 * Replaced by reference in refreshData; a null list makes getCount report 0.
	 */
	List<RealPrizeGroupData> realPrizeGroupDataList;
	ListItemView listItemView = null;
	
	int friend_id = 0;
	int myid = 0;
	int id = 0;
	int str = 1;
	int requestNum = 0;
    String jsonString_delete;
	private GridPrizeActivity context;

	public RealPrizeGroupAdapter(GridPrizeActivity context, List<RealPrizeGroupData> realPrizeGroupDataList) {
		this.context = context;
		this.realPrizeGroupDataList = realPrizeGroupDataList;
	}

	public void refreshData(List<RealPrizeGroupData> realPrizeGroupDataList) {
		this.realPrizeGroupDataList = realPrizeGroupDataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		int result = 0;
		
		try {
			result = realPrizeGroupDataList.size();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		
		return result;
	}

	@Override
	public Object getItem(int position) {

		Object result = null;
		
		try {
			result = realPrizeGroupDataList.get(position);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		
		return result;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		try {
			if (convertView == null) {
				// The inflater comes from the GridPrizeActivity given to the constructor.
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.real_prize_list_adapter_item, null);
				listItemView = new ListItemView();
				listItemView.name = (TextView) convertView.findViewById(R.id.name);
				listItemView.mListView=(ListView) convertView.findViewById(R.id.mListView);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			RealPrizeGroupData realPrizeGroupData = realPrizeGroupDataList.get(position);
			
			listItemView.name.setText(realPrizeGroupData.title);
			
			//setup listview adapter
			RealPrizeAdapter adapter=new RealPrizeAdapter(this.context, realPrizeGroupData.userBagList);
			// A new inner adapter on each bind makes a recycled row show the current group's
			// vouchers.
			listItemView.mListView.setAdapter(adapter);
			// Must run after setAdapter, because the height is computed from the adapter's count.
			setListViewHeightBasedOnChildren(listItemView.mListView);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}

		return convertView;
	}

	static class ListItemView {

		public TextView name;
		public ListView mListView;
	}

	/**
	 * Sets the ListView height from a fixed 92dp row height plus dividers.
	 */
	void setListViewHeightBasedOnChildren(ListView listView) {
		try {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				// Without an adapter, the height is left unchanged.
				return;
			}

			int totalHeight = 0;

			// Each row counts as a fixed 92dp converted to pixels, whatever its real content
			// height. For example, 3 vouchers give three 92dp conversions.
			for (int i = 0; i < listAdapter.getCount(); i++) {
				totalHeight += UI_Utils.dip2px(this.context, 92);
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows: 3 rows add 2 divider heights. Math.max
			// keeps an empty list at height 0 instead of subtracting a divider.
			params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

}
