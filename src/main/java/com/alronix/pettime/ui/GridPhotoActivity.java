/*
 * Shows a pet's photos in a grid, fetched from the server using the pet ID from the launching
 * Intent's "petID" extra and the stored login token. onCreate reads that ID and wires the views.
 * onResume and the delete button rerun doGetPetPhotoTask when a connection is available, and
 * refreshList reruns it without that check, so the grid reloads whenever the screen returns to the
 * foreground. The load callback keeps only entries whose isActive is "work", builds a new
 * PetPhotoImageAdapter over them and hides the delete button. showDeleteBtn makes that button
 * visible again.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.adapter.PetPhotoImageAdapter;
import com.alronix.pettime.model.PetPhotoListResult;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GridPhotoActivity extends Activity implements View.OnClickListener {
    private ImageView btnExit;
    private TextView btn_delete;
    private GridView mGridView;
    /**
     * Read once in onCreate from the "petID" extra, and null if the Intent carries no such extra.
     * It is sent with every load.
     */
    private String petID;
    /**
     * Replaced with a new instance on every successful load rather than updated in place.
     */
    PetPhotoImageAdapter photoImageAdapter;
    /**
     * Holds only the photos whose isActive equals "work". A fresh list is built on each successful
     * load, so stale entries never carry over.
     */
    private List<PetPhotoResult.PetPhotoData> petPhotoDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // 去掉标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.grid_photo_activity);

            Intent intent = getIntent();
            petID = intent.getStringExtra("petID");

            initView();
            setClick();//增加事件监听
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate on first launch, so the grid loads on opening
        // and again every time the activity comes back to the foreground.
        try {
            super.onResume();
            LogUtils.d("---");
            if (UI_Utils.checkNetworkConnectStatus(this)) {
                doGetPetPhotoTask();
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void initView() {
        try {
            btnExit = (ImageView) findViewById(R.id.image_exit);
            mGridView = (GridView) findViewById(R.id.mGridView);
            btn_delete = (TextView) findViewById(R.id.btn_delete);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }


    public void setClick() {
        try {
            btnExit.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Reloads without the connectivity check that onResume and onClick perform.
     */
    public void refreshList() {
        doGetPetPhotoTask();
    }

    /**
     * Counterpart of the hide in the load callback, so the button stays visible only until the
     * next successful load.
     */
    public void showDeleteBtn() {
        btn_delete.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // This button does not delete anything itself. It reloads the list, and a
                // successful reload hides the button again.
                case R.id.btn_delete:
                    if (UI_Utils.checkNetworkConnectStatus(GridPhotoActivity.this)) {
                        doGetPetPhotoTask();
                    }
                    break;
                case R.id.image_exit:
                    finish();
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private void doGetPetPhotoTask() {
        try {
            UI_Utils.showWaitingDialog(this, true, 0);
            Call<PetPhotoListResult> petPhotoListResultCall =
                    APIClient.getServiceInstance(this).getPetPhoto(petID, UI_Utils.getUserInfoInPreferencesByName("token", this));
            petPhotoListResultCall.enqueue(new Callback<PetPhotoListResult>() {
                @Override
                public void onResponse(Call<PetPhotoListResult> call, Response<PetPhotoListResult> response) {
                    if (response.isSuccessful()) {
                        PetPhotoListResult petPhotoResult = response.body();
                        if (petPhotoResult.result.success) {
                            // A successful response without a photo list is only logged, and the
                            // grid keeps its previous adapter.
                            if (null != petPhotoResult.petPhotoDataList) {
                                btn_delete.setVisibility(View.GONE);
                                petPhotoDataList = new ArrayList<>();
                                for (int x = 0; x < petPhotoResult.petPhotoDataList.size(); x++) {
                                    // Comparing from the constant side skips entries whose
                                    // isActive is null instead of throwing. For example, states
                                    // "work", "x", "work" leave two photos in the grid.
                                    if ("work".equals(petPhotoResult.petPhotoDataList.get(x).isActive)) {
                                        petPhotoDataList.add(petPhotoResult.petPhotoDataList.get(x));
                                    }
                                }

                                photoImageAdapter = new PetPhotoImageAdapter(GridPhotoActivity.this, petPhotoDataList);
                                mGridView.setAdapter(photoImageAdapter);
                            } else {
                                LogUtils.e("### --- petPhotoResult.data=null !");
                            }
                            // On a successful result the waiting dialog is closed after the grid
                            // has been refreshed or the missing list has been logged.
                            UI_Utils.showWaitingDialog(GridPhotoActivity.this, false, 0);
                        } else {
                            UI_Utils.showErrorMessage(GridPhotoActivity.this, petPhotoResult.result.message);
                        }
                    } else {
                        // For a non-2xx response, the HTTP reason phrase and status code are
                        // combined, e.g. "Forbidden(403)", and shown under the generic retry text.
                        String errorMessage = response.message() + "(" + response.code() + ")";
                        String message = GridPhotoActivity.this.getResources().getString(R.string.http_request_failed_retry)
                                + "\n" + errorMessage;
                        UI_Utils.showMessageDialog(GridPhotoActivity.this, message, false);
                        LogUtils.e("Failed: " + errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<PetPhotoListResult> call, Throwable t) {
                    // Unlike the HTTP-error branch, this shows the throwable's raw message with no
                    // generic retry text in front of it.
                    UI_Utils.showMessageDialog(GridPhotoActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            // Closes the waiting dialog if building or enqueueing the call throws, since no
            // callback will run then.
            UI_Utils.showWaitingDialog(this, false, 0);
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
