/*
 * Outer list adapter over RealPrizeData items. Each row shows an item's title and an embedded
 * ListView backed by a new RealPrizeAdapter over the item's data list. The nested list's height is
 * then set through UI_Utils.setListViewHeightBasedOnChildren, because a ListView inside a row does
 * not size itself. It reuses the row layout of RealPrizeGroupAdapter.
 */
package com.alronix.pettime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.RealPrizeData;
import com.alronix.pettime.ui.GridPrizeActivity;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.List;

public class RealPrizeListAdapter extends BaseAdapter {

	/**
	 * Held by reference and replaced by refreshData. If it is null, getCount catches the exception
	 * and returns 0.
	 */
	List<RealPrizeData> msgList;
	ListItemView listItemView = null;
	
	int friend_id = 0;
	int myid = 0;
	int id = 0;
	int str = 1;
	int requestNum = 0;
    String jsonString_delete;
	private LayoutInflater listContainer;
	private GridPrizeActivity context;

	public RealPrizeListAdapter(GridPrizeActivity context, List<RealPrizeData> msgList) {
		this.context = context;
		this.msgList = msgList;
		listContainer = LayoutInflater.from(context);
	}

	public void refreshData(List<RealPrizeData> msgList) {
		this.msgList = msgList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		int result = 0;
		
		try {
			result = msgList.size();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		
		return result;
	}

	@Override
	public Object getItem(int position) {

		Object result = null;
		
		try {
			// An out-of-range position is logged and returns null.
			result = msgList.get(position);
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
				// Inflates only when no recycled row is given; otherwise the cached holder is
				// taken from the tag.
				convertView = listContainer.inflate(R.layout.real_prize_list_adapter_item, null);
				listItemView = new ListItemView();
				listItemView.name = (TextView) convertView.findViewById(R.id.name);
				listItemView.mListView=(ListView) convertView.findViewById(R.id.mListView);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			RealPrizeData realPrizeData = msgList.get(position);
			
			listItemView.name.setText(realPrizeData.title);
			// Each bind creates a fresh inner adapter, so a recycled row shows this item's
			// vouchers.
			RealPrizeAdapter adapter=new RealPrizeAdapter(this.context, msgList.get(position).data);
			
			listItemView.mListView.setAdapter(adapter);
			// Runs after setAdapter so that the height helper can read the new adapter.
			UI_Utils.setListViewHeightBasedOnChildren(listItemView.mListView);
			
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}

		return convertView;
	}

	static class ListItemView {

		public TextView name;
		public ListView mListView;
	}

}
