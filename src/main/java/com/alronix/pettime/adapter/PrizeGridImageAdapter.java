/*
 * Binds a grid of prize images, one per bag entry, and drives delete mode for its owning
 * GridPrizeActivity. A tap copies every entry's avatar path into the shared UI_Utils.ImageList and
 * opens PicInfoActivity at the tapped index. A long press sets isdelete, redraws all cells with
 * their delete buttons showing, and calls the activity's showCancel. Tapping a cell's delete
 * button opens a dialog whose pop_close control calls the activity's deletePrize with that entry's
 * id and then hideCancel, but only when UI_Utils.checkNetworkConnectStatus returns true.
 */
package com.alronix.pettime.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.ui.GridPrizeActivity;
import com.alronix.pettime.ui.image.PicInfoActivity;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PrizeGridImageAdapter extends BaseAdapter
{
	public static final int IMAGE_HEIGHT = 120;
	public static final int IMAGE_WEIGHT = 120;
   /**
    * Typed as the activity rather than Context because the listeners call its showCancel,
    * hideCancel and deletePrize.
    */
   private GridPrizeActivity context;
	private LayoutInflater listContainer;
	ListItemView listItemView = null;
	String jsonString_delete;
	AlertDialog dialog = null;
	List<UserBag> prizeDataList;
   public boolean isdelete = false;

	public PrizeGridImageAdapter(GridPrizeActivity context, List<UserBag> prizeDataList)
   {
      LogUtils.d("--- PrizeGridImageAdapter()");
		this.context = context;
		this.prizeDataList = prizeDataList;
      listContainer = LayoutInflater.from(context);
	}
	
	public int getCount()
   {
      int n = 0;
      try {
         n = prizeDataList.size();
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
         o = prizeDataList.get(position);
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
            convertView = listContainer.inflate(R.layout.prize_grid_image_adapter_item, null);
            listItemView = new ListItemView();
            listItemView.titleimg = (ImageView) convertView.findViewById(R.id.titleimg);
            listItemView.btn_delete = (ImageView) convertView.findViewById(R.id.btn_delete);

            convertView.setTag(listItemView);

         }
         else {
            listItemView = (ListItemView) convertView.getTag();
         }

         final UserBag prizeData = prizeDataList.get(position);

         Picasso.with(context).load(prizeData.prizeData.avatarPath).placeholder(context.getResources().getDrawable(R.drawable.default_image9)).resize(IMAGE_WEIGHT, IMAGE_HEIGHT).centerCrop().into(listItemView.titleimg);

         // Both branches are needed, because a recycled cell keeps the visibility set by its last
         // bind.
         if (isdelete) {
            listItemView.btn_delete.setVisibility(View.VISIBLE);
         } else {
            listItemView.btn_delete.setVisibility(View.GONE);
         }

         listItemView.titleimg.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               LogUtils.d("listItemView.titleimg: onClick()");

               LogUtils.d("titleimg: Item Position="+position);
               // The shared list is cleared first so that it holds exactly this adapter's paths in
               // list order, which lets the passed position index the tapped image. For example,
               // tapping index 2 of 5 entries gives a 5-entry list and position 2.
               UI_Utils.ImageList.clear();
               for (int i = 0; i < prizeDataList.size(); i++) {
                  UI_Utils.ImageList.add(prizeDataList.get(i).prizeData.avatarPath);
               }

               Intent i = new Intent(context, PicInfoActivity.class);
               i.putExtra("position", position);
               context.startActivity(i);

            }
         });

         listItemView.titleimg.setOnLongClickListener(new View.OnLongClickListener()
         {
            @Override
            public boolean onLongClick(View v)
            {
               LogUtils.d("listItemView.titleimg: onLongClick()");

               // Enters delete mode for all rows and redraws them, then tells the activity to show
               // its cancel control. Consumed, so the release does not also open the viewer.
               isdelete = true;
               notifyDataSetChanged();
               context.showCancel();
               return true;
            }
         });

         // A new listener is made on each bind and captures this cell's current position, so a
         // recycled cell's button refers to its new entry.
         listItemView.btn_delete.setOnClickListener(new lvButtonListener(position));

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
    * @param prizeDataList
    */
   public void refreshData(List<UserBag> prizeDataList)
   {
      this.prizeDataList = prizeDataList;
      notifyDataSetChanged();
   }

	class lvButtonListener implements View.OnClickListener
   {
		private int position;

		lvButtonListener(int pos)
      {
         LogUtils.d("--- lvButtonListener(): pos="+pos);
			position = pos;
		}

		@Override
		public void onClick(View v)
      {	
			try{
				// Every cell inflates the same layout, so any cell's delete button has the same id
				// as the one in the shared holder, and this test passes for all of them.
				if(v.getId()== listItemView.btn_delete.getId())
            {
               LogUtils.d("--- btn_delete: position="+position);
					dialog = new AlertDialog.Builder(context).create();
               // 显示对话框
               dialog.show();

               // The content is set after show(), once AlertDialog has built its own layout, so
               // the custom layout replaces that layout rather than being replaced by it.
               Window window = dialog.getWindow();
               // 设置窗口的内容页面
               window.setContentView(R.layout.prize_grid_image_adapter_tips_dialog);

               // 在这里设置居中
               window.setGravity(Gravity.CENTER);

               // 删除提示框
               window.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View arg0)
                  {
                     // When the check returns false, nothing is deleted and hideCancel is not
                     // called, but the dialog is still closed below.
                     if (UI_Utils.checkNetworkConnectStatus(context))
                     {
                        // The entry is looked up by the captured position in the list as it is at
                        // tap time, and the activity receives that entry's id, not the index.
                        context.deletePrize(prizeDataList.get(position).id);
                        context.hideCancel();
                     }
                     if (dialog != null) {
                        dialog.dismiss();
                     }
                  }
               });

				}
			}catch(Exception e){
            LogUtils.e("### Exception: " + e.getMessage(), e);
         }
		}
	}

}
