/*
 * Feeds a horizontal strip with one 120 by 120 pixel image per bag entry, loading each entry's
 * prizeData.avatarPath through Picasso. refreshData swaps in the new list and asks Picasso to
 * fetch every image at that same size before telling the view to redraw. Rows bound afterwards can
 * then find their bitmaps already requested. Each list access is wrapped, so a null list or a
 * broken entry is logged instead of thrown.
 */
package com.alronix.pettime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.view.HorizontalListView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoImageAdapter extends BaseAdapter {
	public static final int IMAGE_HEIGHT =120;
	public static final int IMAGE_WEIGHT = 120;
	private Context context;
	List<UserBag> userBagList;
	private LayoutInflater listContainer;
	ListItemView listItemView = null;
	private HorizontalListView listView;
	String jsonString_delete;

	public PhotoImageAdapter(Context context, List<UserBag> userBagList, HorizontalListView listView) {
		this.context = context;
		this.userBagList = userBagList;
		this.listView = listView;
		listContainer = LayoutInflater.from(context);
	}

	public int getCount() {
      int n = 0;
      try {
         // If no list was given, size() throws; the count falls back to 0 after logging.
         n = userBagList.size();
      }
      catch (Exception e)
      {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
		return n;
	}

	@Override
	public Object getItem(int position) {
      Object o = null;
      try {
         o = userBagList.get(position);
      }
      catch (Exception e)
      {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.photo_image_adapter_item, null);
				listItemView = new ListItemView();
				listItemView.titleimg = (ImageView) convertView.findViewById(R.id.titleimg);

				convertView.setTag(listItemView);

			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			UserBag userBag = userBagList.get(position);
         try {
            Picasso.with(context).load(userBag.prizeData.avatarPath).resize(IMAGE_WEIGHT, IMAGE_HEIGHT).into(listItemView.titleimg);
         }
         catch (Exception e)
         {
            LogUtils.e("### Exception: " + e.getMessage(), e);
         }

		} catch (Exception e) {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }

		return convertView;
	}

	static class ListItemView {
		public ImageView titleimg;
	}

   /**
    * 刷新Adapter数据
    * @param userBagList
    */
   public void refreshData(List<UserBag> userBagList)
   {
      this.userBagList = userBagList;
      // Prefetching runs before notifyDataSetChanged, so the downloads are already queued when the
      // visible rows ask for the same images.
      preCacheImage();
      notifyDataSetChanged();
   }

   /**
    * 预加载图片
    */
   public void preCacheImage()
   {
      try {
         LogUtils.d("############# ============================================ preCacheImage()");
         // Each entry has its own try, so an entry without prizeData is logged and the loop moves
         // on. For example, with three entries and the second one broken, the first and third are
         // still fetched.
         for (int j = 0; j < userBagList.size(); j++) {
            UserBag userBag = userBagList.get(j);

            try {
               // fetch() loads the image into Picasso's cache without a target view; the resize
               // matches the one in getView, so the cached request has the same size.
               Picasso.with(context).load(userBag.prizeData.avatarPath).resize(IMAGE_WEIGHT, IMAGE_HEIGHT).fetch();
            } catch (Exception e) {
               LogUtils.e("### Exception: " + e.getMessage(), e);
            }

         }
      } catch (Exception e) {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
   }

}
