/*
 * Supplies a list or grid with one row per pet photo. Each row is an image that Picasso loads from
 * the photo's pet_photo address and crops to 150 by 150 pixels, with a default pet picture shown
 * until it arrives. The caller passes the list at construction and replaces it through
 * refreshData, and every other method reads that same list. Each method catches and logs its own
 * exceptions instead of passing them to the widget.
 */
package com.alronix.pettime.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 宠物照片列表
 */
public class PetPhotoListAdapter extends BaseAdapter
{
	/**
	 * Picasso's resize takes pixels, so rows get a 150 by 150 pixel bitmap on every screen
	 * density; IMAGE_WEIGHT is used as the width.
	 */
	public static final int IMAGE_HEIGHT = 150;
	public static final int IMAGE_WEIGHT = 150;
   private Context context;
	private LayoutInflater listContainer;
	ListItemView listItemView = null;
	String jsonString_delete;
	AlertDialog dialog = null;
	List<PetPhotoResult.PetPhotoData> petPhotoDataList;

	public PetPhotoListAdapter(Context context, List<PetPhotoResult.PetPhotoData> petPhotoDataList)
   {
		this.context = context;
		this.petPhotoDataList = petPhotoDataList;
      listContainer = LayoutInflater.from(context);
	}
	
	/**
	 * A null list makes size() throw; the exception is logged and 0 is returned, so the widget
	 * just shows no rows.
	 */
	public int getCount()
   {
      int n = 0;
      try {
         n = petPhotoDataList.size();
      }
      catch (Exception e)
      {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
		return n;
	}

	@Override
	public Object getItem(int position)
   {
		Object o = null;
      try {
         o = petPhotoDataList.get(position);
      }
      catch (Exception e)
      {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
		return o;
	}

	@Override
	public long getItemId(int position)
   {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
   {
      try {
         if (convertView == null)
         {
            convertView = listContainer.inflate(R.layout.pet_photo_adapter_list_item, null);
            listItemView = new ListItemView();
            listItemView.titleimg = (ImageView) convertView.findViewById(R.id.titleimg);
            listItemView.btn_delete = (ImageView) convertView.findViewById(R.id.btn_delete);

            convertView.setTag(listItemView);

         }
         else {
            // A recycled row already carries its holder in its tag, so each row's views are looked
            // up once when it is inflated, not on every bind.
            listItemView = (ListItemView) convertView.getTag();
         }

         PetPhotoResult.PetPhotoData photoData = petPhotoDataList.get(position);
         // centerCrop needs the resize before it: together they fill the square and trim whatever
         // overflows it.
         Picasso.with(context).load(photoData.pet_photo).placeholder(context.getResources().getDrawable(R.drawable.default_pet_avatar)).resize(IMAGE_WEIGHT, IMAGE_HEIGHT).centerCrop().into(listItemView.titleimg);

		} catch (Exception e) {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
		return convertView;
	}

	static class ListItemView
   {
		public ImageView titleimg, btn_delete;
	}

   /**
    * 刷新Adapter数据
    * @param petPhotoDataList
    */
   public void refreshData(List<PetPhotoResult.PetPhotoData> petPhotoDataList)
   {
      this.petPhotoDataList = petPhotoDataList;
      notifyDataSetChanged();
   }
	
}
