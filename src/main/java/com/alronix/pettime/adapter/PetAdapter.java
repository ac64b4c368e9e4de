/*
 * Binds a list of PetData to reusable list rows. The hosting list asks getCount for the number of
 * rows and getView for each visible row, and getView reuses a recycled row's cached views through
 * its tag. The list is held by reference, so refreshData swaps it and redraws, while avatars load
 * asynchronously through Picasso into each row's image.
 */
package com.alronix.pettime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The user's pets on Home, one row per pet in list order: avatar, name and breed. The rows take
 * no clicks; MainActivity opens a pet through the list's OnItemClickListener.
 */
public class PetAdapter extends BaseAdapter
{
    /**
     * Size in pixels Picasso resizes each avatar to before centre-cropping it; IMAGE_WEIGHT is the
     * width.
     */
    public static final int IMAGE_HEIGHT = 120;
    public static final int IMAGE_WEIGHT = 120;
    private Context context;
    private LayoutInflater listContainer;
    /**
     * Holder of the row being bound; it is overwritten on every getView, so it only means
     * something during that call.
     */
    ListItemView listItemView = null;
    List<PetResult.PetData> petDataList;

    public PetAdapter(Context context, List<PetResult.PetData> petDataList)
    {
        this.context = context;
        this.petDataList = petDataList;
        listContainer = LayoutInflater.from(context);
    }

    /**
     * A null list gives zero rows instead of throwing.
     */
    public int getCount()
    {
        int n = 0;
        try {
            n = petDataList.size();
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        return n;
    }

    /**
     * A null list or an out-of-range position is logged and gives null.
     */
    @Override
    public Object getItem(int position)
    {
        Object o = null;
        try {
            o = petDataList.get(position);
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
        // Ids are positions, so they point at a different pet once refreshData swaps the list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        try {
            // A new row is inflated and its three views are looked up once; the holder stored as
            // the tag spares later binds those lookups.
            if (convertView == null)
            {
                convertView = listContainer.inflate(R.layout.pet_adapter_list_item, null);
                listItemView = new ListItemView();
                listItemView.avatar = (ImageView) convertView.findViewById(R.id.pet_avator);
                listItemView.name = (TextView) convertView.findViewById(R.id.pet_name);
                listItemView.detail = (TextView) convertView.findViewById(R.id.pet_detail);

                convertView.setTag(listItemView);
            }
            else {
                listItemView = (ListItemView) convertView.getTag();
            }

            PetResult.PetData petData = petDataList.get(position);

            listItemView.name.setText(petData.name);
            listItemView.detail.setText(petData.detail);

            // Picasso refuses an empty path, so a pet without a photo shows the placeholder alone.
            if (petData.avatarPath != null && !"".equals(petData.avatarPath)) {
                Picasso.with(context).load(petData.avatarPath).placeholder(context.getResources().getDrawable(R.drawable.default_pet_avatar)).resize(IMAGE_WEIGHT, IMAGE_HEIGHT).centerCrop().into(listItemView.avatar);
            }
            else {
                // A recycled row may still have a load queued for the pet it showed before;
                // cancelling it keeps that image from replacing the placeholder.
                Picasso.with(context).cancelRequest(listItemView.avatar);
                listItemView.avatar.setImageResource(R.drawable.default_pet_avatar);
            }
        } catch (Exception e) {
            // A bind failure is logged, and the row, possibly half filled, is still returned.
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        return convertView;
    }

    static class ListItemView
    {
        public ImageView avatar;
        public TextView name, detail;
    }

    /**
     * Shows the given list instead of the current one.
     */
    public void refreshData(List<PetResult.PetData> petDataList)
    {
        // The list is held by reference, not copied; a null list shows zero rows.
        this.petDataList = petDataList;
        notifyDataSetChanged();
    }
}
