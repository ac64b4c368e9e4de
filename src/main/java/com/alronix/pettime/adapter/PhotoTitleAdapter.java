/*
 * Shows one image per bag entry using Universal Image Loader, reading each entry's
 * prizeData.avatarPath. The constructor initialises the shared loader and builds display options
 * that cache images in memory and on disk. getView then hands each row's image view to that loader
 * together with a listener. The listener fades an image in the first time its address finishes
 * loading anywhere in the process, and shows later loads of the same address at once.
 */
package com.alronix.pettime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.alronix.pettime.R;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhotoTitleAdapter extends BaseAdapter {
	private Context context;
	List<UserBag> photoTypeList;
	private LayoutInflater listContainer;
	ListItemView listItemView = null;

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * getInstance returns the library's single loader, so every instance of this adapter shares it
	 * and its caches.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions options;

	public PhotoTitleAdapter(Context context, List<UserBag> photoTypeList) {
		try {
			this.context = context;
			this.photoTypeList = photoTypeList;
			listContainer = LayoutInflater.from(context);

			// UIL - START
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			// RGB_565 stores 2 bytes per pixel instead of 4, which halves bitmap memory but drops
			// transparency; IN_SAMPLE_INT decodes the image downsampled by a whole-number factor.
			options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
			// UIL - END

		} catch (Exception e) {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }
	}

	public int getCount() {
      int n = 0;
      try {
         n = photoTypeList.size();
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
         o = photoTypeList.get(position);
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
				convertView = listContainer.inflate(R.layout.photo_title_adapter_item, null);
				listItemView = new ListItemView();
				listItemView.title = (ImageView) convertView.findViewById(R.id.title);

				convertView.setTag(listItemView);

			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			UserBag lp = photoTypeList.get(position);

			// The loader reports completion to animateFirstListener, which decides whether the
			// image fades in.
			imageLoader.displayImage(lp.prizeData.avatarPath, listItemView.title, options, animateFirstListener);

		} catch (Exception e) {
         LogUtils.e("### Exception: " + e.getMessage(), e);
      }

		return convertView;
	}

	static class ListItemView {
		public ImageView title;
	}

   /**
    * 刷新Adapter数据
    * @param photoTypeList
    */
   public void refreshData(List<UserBag> photoTypeList)
   {
      this.photoTypeList = photoTypeList;
      notifyDataSetChanged();
   }

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The list is static, so one record of shown addresses is shared by every listener for as
		 * long as the class is loaded; it is wrapped as synchronized so that concurrent callbacks
		 * do not corrupt it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap is not recorded, so a later successful load of the same address still
			// fades in.
			if (loadedImage != null) {
				try {
					ImageView imageView = (ImageView) view;
					// contains on a linked list scans every entry, so the cost of this check grows
					// with the number of distinct addresses shown.
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				} catch (Exception e) {
               LogUtils.e("### Exception: " + e.getMessage(), e);
            }

			}
		}
	}
}
