/*
 * Shows a picture whose path arrives in the "CropPATH" intent extra inside a CaptureView, where
 * the user can rotate it in 90-degree steps, add coloured text labels, and add image labels picked
 * from a horizontal list of bag items. The items come from a Retrofit call made on every resume
 * while the network is connected. The reply is turned into four PhotoImageAdapters, stored in the
 * fixed order head, neck, body, four leg, and the four part buttons pick an adapter by that index.
 * Saving draws the CaptureView content to a file on a background thread, guarded by mbSaveNow, and
 * returns the new path under the same "CropPATH" key.
 */
package com.alronix.pettime.ui.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.alronix.pettime.R;
import com.alronix.pettime.adapter.PhotoImageAdapter;
import com.alronix.pettime.draglib.view.CaptureView;
import com.alronix.pettime.draglib.view.ColorPickerView;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.model.UserBagByPartResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HorizCaptureActivity_forMyPetStep2 extends Activity implements View.OnClickListener {

    /**
     * Holds the picture and every added label; its content bitmap is what the save step writes
     * out.
     */
    private CaptureView mCaptureView;
    
    // for explain part of image
    private Button btnHead;
    private Button btnNeck;
    private Button btnBody;
    private Button btnFourleg;

    /**
     * One list view is shared by all four parts; the part buttons swap its adapter.
     */
    private HorizontalListView treasureDetailListView;
    /**
     * Holds the latest successful reply, whose part lists are replaced in place by the processed
     * lists before adapters are built from them.
     */
    private UserBagByPartResult userBagByPartResult;
    /**
     * Index 0 is head, 1 neck, 2 body, 3 four leg; it stays empty until a reply with data arrives,
     * and a part button tapped before then makes get() throw, which onClick's catch only logs.
     */
    private List<PhotoImageAdapter> treasureDetailImageAdapterList = new ArrayList<PhotoImageAdapter>();
    
    // add for processing this service action
	private KProgressHUD progressDialog;

    /**
     * Cycles through 0, 90, 180 and 270 as the rotate control is tapped.
     */
    private int rotateAngle = 0;

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		try {
			LogUtils.d("---");
			super.onCreate(savedInstanceState);
			// The no-title feature has to be requested before setContentView, or the framework
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.horiz_capture_activity);

			// initView must run first because setClick uses the buttons and list view that
			// initView assigns.
			initView();
			setClick();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.d("---");
		try {
			// Runs after onCreate and on every later return to the foreground; with no connection
			// the adapter list keeps whatever it already held.
			if(UI_Utils.checkNetworkConnectStatus(this) == true) {
				doGetUserBagByPartTask();			
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
     * 初始化控件
     */
    public void initView() {
    	try {
    		treasureDetailListView = (HorizontalListView) this.findViewById(R.id.horizontallistview1);
	    	btnHead = (Button) this.findViewById(R.id.btn_head);
	    	btnNeck = (Button) this.findViewById(R.id.btn_neck);
	    	btnBody = (Button) this.findViewById(R.id.btn_body);
	    	btnFourleg = (Button) this.findViewById(R.id.btn_four_leg);
	        
	        mCaptureView = (CaptureView) findViewById(R.id.capture_view);
	        mCaptureView.setLabelMaxTextLength(20);
	        mCaptureView.setLabelDefaultText("");
	        
	        // Get device display screen size
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        
	        int width = dm.widthPixels;		// get the width in pixels
	        // The image bound is the full screen width and the screen height less 100 pixels, e.g.
	        // 1080x1920 gives 1080x1820.
	        int height = dm.heightPixels - 100; // get the height in pixels
	        
            // A missing extra gives a null path, and new File(null) throws NullPointerException;
            // the catch below does not handle it, so it reaches onCreate's catch and the progress
            // dialog is never created.
            String path = getIntent().getStringExtra("CropPATH");
            
            // Reads the file from storage, passing 2 and the width and height bounds computed
            // above.
            Bitmap bitmap = FileUtils.getBitmapFromSD(new File(path), 2, width, height);
	      	
	      	mCaptureView.setImage(bitmap);
	      	
	        // Load loading progress dialog
			this.progressDialog = KProgressHUD.create(this)
					.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setLabel(getResources().getString(R.string.please_wait))
					.setCancellable(true)
					.setAnimationSpeed(1)
					.setDimAmount(0.5f);
	        
    	} catch (Resources.NotFoundException e) {
    		// Only missing-resource errors are handled here; any other exception goes to the
    		// caller.
    		LogUtils.e("### Exception: " + e.getMessage(), e);
    	}
    }

    /**
     * 彈出輸入框
     */
    private void showInputTextMessageDialog() {

        // The edit text and a colour picker are stacked vertically in the dialog, and each picker
        // change recolours the typed text at once; Cancel does nothing, while OK adds the text as
        // a label.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText inputText = new EditText(this);
        inputText.setTextColor(Color.BLUE);
        final ColorPickerView colorPickerView = new ColorPickerView(this, new ColorPickerView.OnColorChangedListener() {

            @Override
            public void colorChanged(int color) {
                // %08X prints the ARGB int as eight hex digits; opaque blue, 0xFF0000FF, logs as
                // #FF0000FF.
                LogUtils.d("#### color=" + String.format("#%08X", color));

                inputText.setTextColor(color);
                inputText.invalidate();
            }
        }, Color.BLUE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(inputText);
        layout.addView(colorPickerView);
        layout.setGravity(Gravity.CENTER);

        builder.setView(layout);
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label colour is read from the picker when OK is pressed, and 100.0f
                        // is passed as the second argument.
                        mCaptureView.addLabelForText(inputText.getText().toString(), 100.0f, colorPickerView.getColorValue());
                        mCaptureView.invalidate();
                    }
                });
        builder.setTitle(getResources().getString(R.string.please_input_message));
        // The soft keyboard is requested for the edit text before the dialog is shown.
        UI_Utils.showSoftKeyBoard(this, inputText);
        builder.show();
    }

    /**
     * 設置監聽
     */
    public void setClick() {
    	try {
	        // Back, save and rotate all go through this activity's onClick; the add-text control
	        // has its own listener.
	        findViewById(R.id.iv_left).setOnClickListener(this);
	        findViewById(R.id.tv_right).setOnClickListener(this);
	        findViewById(R.id.tv_xuan).setOnClickListener(this);
	
	        ((TextView) findViewById(R.id.add_text)).setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	            	showInputTextMessageDialog();
	            }
	        });
	        
	        btnHead.setOnClickListener(this);
	        btnNeck.setOnClickListener(this);
	        btnBody.setOnClickListener(this);
	        btnFourleg.setOnClickListener(this);
	        
	        treasureDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	LogUtils.d("#### treasureDetailListView.onItemClick(): ");
	            	
	            	try {
	            		// The adapter is whichever part adapter is currently set, so the tapped
	            		// item comes from that part; the item's prizeData.avatarPath is added as a
	            		// label.
	            		PhotoImageAdapter photoImageAdapter = (PhotoImageAdapter) parent.getAdapter();
	            		UserBag prize = (UserBag) photoImageAdapter.getItem(position);
	            		
	            		mCaptureView.addLabel(prize.prizeData.avatarPath);
	            		mCaptureView.invalidate();
					} catch (Exception e) {
						LogUtils.e(e.getMessage(), e);
					}
	            }
	        });
    	} catch (Exception e) {
    		LogUtils.e("### Exception: " + e.getMessage(), e);
    	}
    }

    @Override
    public void onClick(View view) {
		try {
			switch (view.getId()) {

			    case R.id.iv_left:
			    	finish();
			    	break;
			    case R.id.tv_right:
			    	// ignore repeated taps while a save is in progress
			    	if(mbSaveNow == true) {
						return;
					} else {
						progressDialog.show();
						mbSaveNow = true;
					}			
					
					// The save control is hidden until the worker's finally block shows it again.
					findViewById(R.id.tv_right).setVisibility(View.GONE);
					try {
						Thread runner = new Thread(new Runnable() {
				            public void run() {
				            	try {
				            		// The worker reads the composed bitmap from the CaptureView
				            		// and writes it into the photo directory; a null Uri means the
				            		// write failed.
				            		Uri uri = Utils.saveBitmapToFile(UI_Utils.getPhotoDir(HorizCaptureActivity_forMyPetStep2.this), mCaptureView.getContentBitmap());
				            		if(uri != null) {
				            			String newPath = uri.getPath();
				            			
				            			Intent intent = new Intent();
						            	// The key is the same one this activity reads on start, so
						            	// the caller reads the edited file's path the same way it
						            	// passed the original.
						            	intent.putExtra("CropPATH",newPath);
						            	setResult(RESULT_OK, intent);
						            	finish();
				            		} else {
				            			UI_Utils.showMessageDialog(HorizCaptureActivity_forMyPetStep2.this, getResources().getString(R.string.save_image_failed), false);
		    							LogUtils.e("SaveBitmapAsyncTask->onPostExecute(): Save Image Error !");
		    							// Clearing the flag lets the user tap save again after a
		    							// failed write.
		    							mbSaveNow = false;
				            		}
								} catch (Exception e) {
									// An exception inside the worker also clears the flag, so a
									// retry stays possible.
									mbSaveNow = false;
									e.printStackTrace();
								} finally {
									// This is posted to the UI thread in every outcome, success
									// included, to show the save control again and close the
									// progress dialog.
									runOnUiThread(new Runnable() {
					                    public void run() {
											findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
											progressDialog.dismiss();
					                    }
					                });
								}
				              }
				          });
						
						runner.start();
					} catch (Exception e) {
						// This catch covers failure to create or start the worker and undoes the
						// saving state straight away on the UI thread.
						LogUtils.e("### Exception: " + e.getMessage(), e);
						UI_Utils.showErrorMessage(this, "Exception: " + e.getMessage());
						
						mbSaveNow = false;
						progressDialog.dismiss();
						findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
					}
			    	break;
			    case R.id.tv_xuan:
			    	// From 0, four taps give 90, 180, 270 and then back to 0; the value is the
			    	// view's rotation in degrees.
			    	if(rotateAngle < 270) {
			    		rotateAngle += 90;
			    	} else {
			    		rotateAngle = 0;
			    	}
			    	mCaptureView.setRotation(rotateAngle);
			    	
			    	break;
			    case R.id.btn_head:
			    	// Index 0 is the head adapter as added in doGetUserBagByPartTask; the chosen
			    	// button gets its _yes drawable and the other three their _no drawables.
			    	treasureDetailListView.setAdapter(treasureDetailImageAdapterList.get(0));
			    	treasureDetailListView.invalidate();
			    	
			    	btnHead.setBackgroundResource(R.drawable.head_yes);
			    	btnNeck.setBackgroundResource(R.drawable.neck_no);
			    	btnBody.setBackgroundResource(R.drawable.body_no);
			    	btnFourleg.setBackgroundResource(R.drawable.fourleg_no);
			    	break;
			    case R.id.btn_neck:
			    	treasureDetailListView.setAdapter(treasureDetailImageAdapterList.get(1));
			    	treasureDetailListView.invalidate();
			    	
			    	btnHead.setBackgroundResource(R.drawable.head_no);
			    	btnNeck.setBackgroundResource(R.drawable.neck_yes);
			    	btnBody.setBackgroundResource(R.drawable.body_no);
			    	btnFourleg.setBackgroundResource(R.drawable.fourleg_no);
			    	break;
			    case R.id.btn_body:
			    	treasureDetailListView.setAdapter(treasureDetailImageAdapterList.get(2));
			    	treasureDetailListView.invalidate();
			    	
			    	btnHead.setBackgroundResource(R.drawable.head_no);
			    	btnNeck.setBackgroundResource(R.drawable.neck_no);
			    	btnBody.setBackgroundResource(R.drawable.body_yes);
			    	btnFourleg.setBackgroundResource(R.drawable.fourleg_no);
			    	break;
			    case R.id.btn_four_leg:
			    	treasureDetailListView.setAdapter(treasureDetailImageAdapterList.get(3));
			    	treasureDetailListView.invalidate();
			    	
			    	btnHead.setBackgroundResource(R.drawable.head_no);
			    	btnNeck.setBackgroundResource(R.drawable.neck_no);
			    	btnBody.setBackgroundResource(R.drawable.body_no);
			    	btnFourleg.setBackgroundResource(R.drawable.fourleg_yes);
			    	break;
			    default:
			    	break;
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
    }
    
	/**
	 * This flag is read and written both on the UI thread and on the save worker; it is cleared
	 * only on failure paths, since success finishes the activity.
	 */
	private boolean mbSaveNow = false;
	
	@Override
	protected void onDestroy()
	{
		try {
			// If initView failed before creating the dialog, the null dereference is caught and
			// logged so super.onDestroy still runs.
			progressDialog.dismiss();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		
		super.onDestroy();
	}

    /**
     * Shows the progress dialog, reads the stored token and enqueues the request, so the method
     * returns before any reply arrives; the reply handling replaces all four adapters.
     */
    public void doGetUserBagByPartTask() {
		
		try {
			progressDialog.show();
		
			String token = UI_Utils.getUserInfoInPreferencesByName("token", HorizCaptureActivity_forMyPetStep2.this);
			Call<UserBagByPartResult> call = APIClient.getServiceInstance(HorizCaptureActivity_forMyPetStep2.this).getUserBagByPart(token);
			call.enqueue(new Callback<UserBagByPartResult>() {
				@Override
				public void onResponse(Call<UserBagByPartResult> call, Response<UserBagByPartResult> response) {
					if (response.isSuccessful()) {
						userBagByPartResult = response.body();
						if (userBagByPartResult.result.success == true) {
							// get UserBagByPart object and pass to adapter
							if(userBagByPartResult.data != null) {
								// Clearing first keeps exactly four adapters at indices 0 to 3
								// when onResume fetches again.
								treasureDetailImageAdapterList.clear();
								
								// A missing part list becomes an empty list so the adapter still
								// gets one; otherwise the list is replaced by the result of
								// UI_Utils.clearListFromDuplicatePrizeIDAndCache.
								if(userBagByPartResult.data.head == null) {
									userBagByPartResult.data.head = new ArrayList<UserBag>(0);
								} else {
									LogUtils.d("### Original userBagByPartResult.data.head.size()=" + userBagByPartResult.data.head.size());
									userBagByPartResult.data.head = UI_Utils.clearListFromDuplicatePrizeIDAndCache(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.head);
								}
								// All four adapters are given the same list view.
								PhotoImageAdapter adapter = new PhotoImageAdapter(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.head, treasureDetailListView);
								
								treasureDetailImageAdapterList.add(adapter);
								
								// below get Neck 
								if(userBagByPartResult.data.neck == null) {
									userBagByPartResult.data.neck = new ArrayList<UserBag>(0);									
								} else {
									LogUtils.d("### Original userBagByPartResult.data.neck.size()=" + userBagByPartResult.data.neck.size());
									userBagByPartResult.data.neck = UI_Utils.clearListFromDuplicatePrizeIDAndCache(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.neck);
								}
								adapter = new PhotoImageAdapter(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.neck, treasureDetailListView);
								
								treasureDetailImageAdapterList.add(adapter);
								
								// below get Body
								if(userBagByPartResult.data.body == null) {
									userBagByPartResult.data.body = new ArrayList<UserBag>(0);									
								} else {
									LogUtils.d("### Original userBagByPartResult.data.body.size()=" + userBagByPartResult.data.body.size());
									userBagByPartResult.data.body = UI_Utils.clearListFromDuplicatePrizeIDAndCache(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.body);
								}
								adapter =  new PhotoImageAdapter(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.body, treasureDetailListView);
								
								treasureDetailImageAdapterList.add(adapter);
								
								// below get Four leg
								if(userBagByPartResult.data.fourleg == null) {
									userBagByPartResult.data.fourleg = new ArrayList<UserBag>(0);	
								} else {
									LogUtils.d("### Original userBagByPartResult.data.fourleg.size()=" + userBagByPartResult.data.fourleg.size());
									userBagByPartResult.data.fourleg = UI_Utils.clearListFromDuplicatePrizeIDAndCache(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.fourleg);
								}
								adapter = new PhotoImageAdapter(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.data.fourleg, treasureDetailListView);
								
								treasureDetailImageAdapterList.add(adapter);
								
								// add to disable this progress dialog by 3 seconds
								Handler handler = new Handler();
							    // The dialog is closed 3000 ms after the adapters are built, not
							    // right away.
							    handler.postDelayed(new Runnable() {
							        public void run() {
							        	progressDialog.dismiss();
							        }
							    }, 3000);
							} else {
								// The clear above is skipped on this path, so the adapters from an
								// earlier load are kept.
								LogUtils.e("### --- userBagByPartResult.data = null !");
								progressDialog.dismiss();
							}
						} else {
							progressDialog.dismiss();
							// The HTTP call succeeded but the server flagged a failure, so the
							// server's own message is shown.
							UI_Utils.showErrorMessage(HorizCaptureActivity_forMyPetStep2.this, userBagByPartResult.result.message);
						}
					} else {
						// Builds text such as "Not Found(404)" from the HTTP status message and
						// code.
						String errorMessage = response.message() + "(" + response.code() + ")";
						String alertMessage = getResources().getString(R.string.http_request_failed_retry)+"\n" + errorMessage;
						progressDialog.dismiss();
						UI_Utils.showMessageDialog(HorizCaptureActivity_forMyPetStep2.this, alertMessage, false);
						LogUtils.e("Failed: " + errorMessage);
					}
				}
	
				@Override
				public void onFailure(Call<UserBagByPartResult> call, Throwable t) {
					// Called when the request could not complete at all, for example on a network
					// error or when the reply cannot be converted.
					progressDialog.dismiss();
					UI_Utils.showMessageDialog(HorizCaptureActivity_forMyPetStep2.this, t.getMessage(), false);
					LogUtils.e("Error: " + t.getMessage(), t);
				}
			});
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);	
			
			// Reached if building or enqueueing the call throws, so the dialog shown above does
			// not stay open.
			progressDialog.dismiss();
		}
	}
}
