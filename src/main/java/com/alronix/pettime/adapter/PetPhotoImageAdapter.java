package com.alronix.pettime.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.PetPhotoListResult;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.ui.GridPhotoActivity;
import com.alronix.pettime.ui.image.PicInfoActivity;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Grid of one pet's photos inside GridPhotoActivity. A tap opens the full viewer; a long press
 * switches the whole grid into delete mode, where each photo's delete button removes it on the
 * server after a confirmation, and the activity then reloads the grid.
 */
public class PetPhotoImageAdapter extends BaseAdapter
{
    public static final int IMAGE_HEIGHT = 120;
    public static final int IMAGE_WEIGHT = 120;
    private GridPhotoActivity context;
    private LayoutInflater listContainer;
    ListItemView listItemView = null;
    AlertDialog dialog = null;
    List<PetPhotoResult.PetPhotoData> petPhotoDataList;
    /**
     * While true, every cell shows its delete button. The activity leaves delete mode by
     * reloading, which sets a new adapter.
     */
    public boolean isdelete = false;

    public PetPhotoImageAdapter(GridPhotoActivity context, List<PetPhotoResult.PetPhotoData> petPhotoDataList)
    {
        LogUtils.d("--- PetPhotoImageAdapter()");
        this.context = context;
        this.petPhotoDataList = petPhotoDataList;
        listContainer = LayoutInflater.from(context);
    }

    /**
     * A null list gives zero cells instead of throwing.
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
                convertView = listContainer.inflate(R.layout.pet_photo_image_adapter_item, null);
                listItemView = new ListItemView();
                listItemView.titleimg = (ImageView) convertView.findViewById(R.id.titleimg);
                listItemView.btn_delete = (ImageView) convertView.findViewById(R.id.btn_delete);

                convertView.setTag(listItemView);
            }
            else {
                listItemView = (ListItemView) convertView.getTag();
            }

            final PetPhotoResult.PetPhotoData photoData = petPhotoDataList.get(position);

            Picasso.with(context).load(photoData.pet_photo).placeholder(context.getResources().getDrawable(R.drawable.default_pet_avatar)).resize(IMAGE_WEIGHT, IMAGE_HEIGHT).centerCrop().into(listItemView.titleimg);

            // Both branches are needed because a recycled cell keeps the visibility it had at its
            // last position.
            if (isdelete) {
                listItemView.btn_delete.setVisibility(View.VISIBLE);
            } else {
                listItemView.btn_delete.setVisibility(View.GONE);
            }

            // Listeners are rebound on every bind, so a recycled cell acts on its current position.
            listItemView.titleimg.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    LogUtils.d("titleimg: onClick(): position=" + position);
                    // Rebuilt in adapter order, so the "position" extra points at the same photo
                    // in PicInfoActivity's list.
                    UI_Utils.ImageList.clear();
                    for (int i = 0; i < petPhotoDataList.size(); i++) {
                        UI_Utils.ImageList.add(petPhotoDataList.get(i).pet_photo);
                    }

                    Intent intent = new Intent(context, PicInfoActivity.class);
                    intent.putExtra("position", position);
                    context.startActivity(intent);
                }
            });

            listItemView.titleimg.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    LogUtils.d("titleimg: onLongClick()");
                    // Delete mode for all cells, and the activity shows its button to leave it.
                    // Consumed, so the tap that ends the long press does not open the viewer.
                    isdelete = true;
                    notifyDataSetChanged();
                    context.showDeleteBtn();
                    return true;
                }
            });

            listItemView.btn_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LogUtils.d("btn_delete: onClick(): position=" + position);
                    showDeleteConfirmDialog(photoData);
                }
            });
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
     * Asks before deleting; the photo is deleted only on OK and with a network connection.
     */
    private void showDeleteConfirmDialog(final PetPhotoResult.PetPhotoData photoData)
    {
        try {
            dialog = new AlertDialog.Builder(context)
                    .setMessage(context.getResources().getString(R.string.pet_photo_image_adapter_delete_photo))
                    .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            if (UI_Utils.checkNetworkConnectStatus(context)) {
                                doDeletePetPhotoTask(photoData.id);
                            }
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                    .create();
            dialog.show();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes one photo on the server; on success the activity reloads the grid, which also ends
     * delete mode.
     */
    private void doDeletePetPhotoTask(String photoId)
    {
        try {
            LogUtils.d("--- doDeletePetPhotoTask(): photoId=" + photoId);
            UI_Utils.showWaitingDialog(context, true, 0);

            Call<PetPhotoListResult> call = APIClient.getServiceInstance(context).deletePetPhoto(
                    photoId, UI_Utils.getUserInfoInPreferencesByName("token", context));
            call.enqueue(new Callback<PetPhotoListResult>()
            {
                @Override
                public void onResponse(Call<PetPhotoListResult> call, Response<PetPhotoListResult> response)
                {
                    if (response.isSuccessful()) {
                        PetPhotoListResult petPhotoListResult = response.body();
                        if (petPhotoListResult.result.success) {
                            // The reload keeps the waiting dialog up and hides it when the list
                            // is back.
                            context.refreshList();
                        } else {
                            UI_Utils.showErrorMessage(context, petPhotoListResult.result.message);
                        }
                    } else {
                        String errMsg = response.message() + "(" + response.code() + ")";
                        String strMsg = context.getResources().getString(R.string.http_request_failed_retry);
                        UI_Utils.showMessageDialog(context, strMsg + "\n" + errMsg, false);
                        LogUtils.e("Failed: " + errMsg);
                    }
                }

                @Override
                public void onFailure(Call<PetPhotoListResult> call, Throwable t)
                {
                    UI_Utils.showMessageDialog(context, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            UI_Utils.showWaitingDialog(context, false, 0);
        }
    }
}
