/*
 * Shows one pet's profile and its photo strip, reloading both from the server on each resume when
 * the network is up and no photo upload is under way. A single onClick switch sends taps to the
 * pet editor, breed screen, photo picker, collar screens, dig game and the full photo grid. Adding
 * a photo runs as a chain: gallery or camera result, crop step 1, capture step 2, scaled bitmap,
 * multipart upload, attaching the returned image address to the pet, then a share prompt and a
 * photo list reload. The isCapturingImage flag is set before the upload and cleared when the
 * reload finishes or a step fails, so onResume skips its own fetches meanwhile. petdata, filled by
 * the pet fetch, is read by most click handlers, which ignore taps until it is set.
 */
package com.alronix.pettime.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alronix.pettime.R;
import com.alronix.pettime.adapter.PetPhotoListAdapter;
import com.alronix.pettime.model.ImageResult;
import com.alronix.pettime.model.PetListResult;
import com.alronix.pettime.model.PetPhotoListResult;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.UserResult;
import com.alronix.pettime.ui.image.HorizCaptureActivity_forMyPetStep2;
import com.alronix.pettime.ui.image.HorizCropImageActivity_forMyPetStep1;
import com.alronix.pettime.ui.image.PicInfoActivity;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.view.HorizontalListView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPetActivity extends FragmentActivity implements View.OnClickListener{

	private   TextView  petname,photonum,username,petcate,birth,sex;
	private ImageView btnMyPetSettings;
	private ImageView myAvator,btn_back; 
	private ImageView collar;
	/**
	 * Null until doGetOnePetDataTask receives a non-empty pet list; the edit, breed, dig and
	 * collar handlers check it before use.
	 */
	PetResult.PetData petdata;	
	/**
	 * Pet id taken from the launching intent's "petID" extra; every server call for this pet and
	 * the photo grid use it.
	 */
	private String petID;
	/**
	 * Rebuilt by doGetPetPhotoTask with only the entries whose isActive is "work"; the strip
	 * adapter and the item click handler both read this same list, so adapter positions match its
	 * indexes.
	 */
	private List<PetPhotoResult.PetPhotoData> petPhotoList;
	private HorizontalListView mListView = null;
	private AlertDialog dialog = null;
	/**
	 * Set in onCreate and requested together by verifyPermission under
	 * PERMISSION_REQUEST_LOCATION.
	 */
	private String[] mPermissions;
	
	private String user_name;
	/**
	 * Device API level, filled in onCreate and compared against 18 for the collar and dig features
	 * and 23 for runtime permission checks.
	 */
	public int sysVersion = 0;
	public static String   model_collar;
	public static String   version_collar;
	/**
	 * Static, so it is shared across instances; the collar tap resets it to an empty string before
	 * opening the collar data screen.
	 */
	public static String   battery_collar;
	public int ysposition; 
	private View mPopupView = null;
	private RelativeLayout petAllPicturesRelativelayout;
	private LinearLayout  petInfoLinearlayout,petBreedLinearlayout,petCameraLinearout,petDigLinearlayout;
	/**
	 * Holds the latest upload response; doUpdatePetPhotoTask and the share prompt both read its
	 * data field as the uploaded image address, so it must be set before either runs.
	 */
	private ImageResult imageResult = null;
	
	// Facebook
	private CallbackManager callbackManager;
	/**
	 * Registered with callbackManager in onCreate; onActivityResult forwards OK results to that
	 * manager so the share result reaches facebookCallback.
	 */
	private ShareDialog facebookDialog = null;
	private AlertDialog showFBDialog;

	
	/**
	 * Opens the collar scan screen with the pet's id; reached from the collar tap when the pet has
	 * no collar id, directly below API 23 or after location permission is confirmed. Any
	 * exception, such as petdata still being null, is only logged.
	 */
	public void connectBlue(){
		try{
			Intent i = new Intent(this, CollarScanActivity.class);		
			i.putExtra("petID", petdata.id);
			startActivity(i);	
		}
		catch(Exception e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * True from the moment a cropped bitmap is handed to doUploadImageTask until the photo reload
	 * ends or a step fails. Because onActivityResult runs before onResume when a child screen
	 * returns, setting it there keeps the following onResume from starting a second pet and photo
	 * fetch.
	 */
	private boolean isCapturingImage = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try{
			// requestWindowFeature has to run before setContentView, or the framework rejects the
			// window feature request.
			super.onCreate(savedInstanceState); 
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.my_pet_activity);		
			sysVersion = android.os.Build.VERSION.SDK_INT;
			// Both extras come from the launching screen; user_name is only displayed, while petID
			// drives every request.
			user_name=getIntent().getStringExtra("username");		
			petID=getIntent().getStringExtra("petID");			
			// initView must run before setClick, which attaches listeners to the views it looks
			// up.
			initView();		
			setClick();	
			// The dig entry is hidden unless the stored nation code is "TW"; getUserData later
			// refreshes this code and toggles the entry again on the UI thread.
			String userNationID = UI_Utils.getUserInfoInPreferencesByName("user_nation_id", MyPetActivity.this);
			if (!userNationID.equals("TW"))
				petDigLinearlayout.setVisibility(View.GONE);
		
			callbackManager = CallbackManager.Factory.create();
			facebookDialog = new ShareDialog(this);
			facebookDialog.registerCallback(callbackManager, facebookCallback);
			
			// Reset per activity instance so the collar sync overdue message appears at most once
			// while this screen lives, however often it resumes.
			hasShownSyncDataMessage = false;
			// Bluetooth and both location permissions are requested as one set, and the result
			// handler needs every one granted before scanning.
			mPermissions =  new String[] {
	                Manifest.permission.BLUETOOTH,
	                Manifest.permission.BLUETOOTH_ADMIN,
	                Manifest.permission.ACCESS_FINE_LOCATION,
	                Manifest.permission.ACCESS_COARSE_LOCATION,
	        };    
		}
		catch(NumberFormatException e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void onResume() {		
		try{
			super.onResume();
            LogUtils.d("--- onResume()");	
            // Without a network nothing is reloaded and the screen keeps its previous contents;
            // while an upload chain runs, the chain itself reloads the photos at the end.
            if(UI_Utils.checkNetworkConnectStatus(MyPetActivity.this) && isCapturingImage==false){            	
            	// getUserData uses a blocking execute(), so it runs on its own thread; a network
            	// call on the main thread would be refused by the platform.
            	new Thread(new Runnable() {			
				      public void run() {
				    	  getUserData();	                      
				      }
		          }).start();			
				                              
				// These two calls enqueue their requests and return at once, so they can be
				// started from the main thread; their callbacks update the views.
				doGetOnePetDataTask();
			    doGetPetPhotoTask();		
            } 
		   }
		catch(Exception e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
    		LogUtils.d("--- onDestroy()");	
    		super.onDestroy();
		}	
		catch(Exception e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes this activity; finish() is called again after it.
		super.onBackPressed();
		finish();
	} 
	private void initView(){
		try{
			btn_back = (ImageView) findViewById(R.id.btn_back);
			mListView = (HorizontalListView)findViewById(R.id.horizontallistview1);
			// Taken out of focus so the horizontal strip does not grab focus from the other
			// controls.
			mListView.setFocusable(false);
			btnMyPetSettings = (ImageView) findViewById(R.id.my_pet_settings);		 
			myAvator = (ImageView) findViewById(R.id.my_avator); 
			collar = (ImageView) findViewById(R.id.collar);
			petname = (TextView) findViewById(R.id.petname);			
			username = (TextView) findViewById(R.id.username);
			birth = (TextView) findViewById(R.id.birth);
			sex = (TextView) findViewById(R.id.sex);
			petcate = (TextView) findViewById(R.id.petcate);
			photonum = (TextView) findViewById(R.id.photonum);
			petInfoLinearlayout=(LinearLayout)findViewById(R.id.pet_info_linearlayout);
			petBreedLinearlayout=(LinearLayout)findViewById(R.id.pet_breed_linearlayout);
			petCameraLinearout=(LinearLayout)findViewById(R.id.pet_camera_linearlayout);
			petDigLinearlayout=(LinearLayout)findViewById(R.id.pet_dig_linearlayout);
			petAllPicturesRelativelayout=(RelativeLayout)findViewById(R.id.pet_all_pics_relativelayout);			
		}		
		catch(Exception e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	
	private void setClick(){
		try{
			myAvator.setOnClickListener(this);  
			btn_back.setOnClickListener(this);
			btnMyPetSettings.setOnClickListener(this); 
			petInfoLinearlayout.setOnClickListener(this);
			petBreedLinearlayout.setOnClickListener(this);
			petCameraLinearout.setOnClickListener(this);
			petDigLinearlayout.setOnClickListener(this);
			collar.setOnClickListener(this);
			petAllPicturesRelativelayout.setOnClickListener(this);
			// Copies every active photo address into the shared UI_Utils.ImageList in list order
			// and passes the tapped position, so PicInfoActivity can open that photo and page
			// through the rest. Clearing first keeps entries from an earlier pet out of the list.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
					UI_Utils.ImageList.clear();
					for (int i = 0; i <petPhotoList.size(); i++) {
						UI_Utils.ImageList.add(petPhotoList.get(i).pet_photo);
					}
					Intent i=new Intent(MyPetActivity.this, PicInfoActivity.class);
					i.putExtra("position", position);
					startActivity(i);
			}});
			
		} 		
		catch(Exception e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	

	@Override
	public void onClick(View arg0) {		
		try{
			// Every target except back needs a network connection; when it is down the tap is
			// silently ignored.
			if(arg0.getId()!=R.id.btn_back && UI_Utils.checkNetworkConnectStatus(MyPetActivity.this)==false)
				return;
			
			switch(arg0.getId()){
			
			case R.id.btn_back:
				finish();
				break;

			// The info row and the avatar fall through to the same case and both open the editor
			// in update mode with the loaded pet.
			case R.id.pet_info_linearlayout:	
			case R.id.my_avator:				
				if(petdata==null)		// not loaded yet
					break;
				Intent i1=new Intent(MyPetActivity.this, EditPetInfoActivity.class);
				i1.putExtra("petdata", petdata);
				i1.putExtra("isupdate", true);
				startActivity(i1);						
				break;
				
			case R.id.my_pet_settings:				
				showPopwindow();
				break;
				
			case R.id.pet_breed_linearlayout:				
				if(petdata==null)		// not loaded yet
					break;
				Intent i4=new Intent(MyPetActivity.this, PetCategoryActivity.class);
				// The breed screen receives the pet's type id and avatar path rather than the
				// whole pet object.
				i4.putExtra("petTypeID", petdata.pet_type_id);	
				i4.putExtra("avator", petdata.avatarPath);
				startActivity(i4);			
				break;
				
			case R.id.pet_camera_linearlayout:				
				// Builds a bottom sheet with album, camera and cancel buttons; each button first
				// removes the sheet through UI_Utils.removeDialog before acting.
				mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_take_photo, null);
				final Button oBtn01 = (Button)mPopupView.findViewById(R.id.choose_album);
				final Button oBtn02 = (Button)mPopupView.findViewById(R.id.choose_cam);
				final Button oBtn03 = (Button)mPopupView.findViewById(R.id.choose_cancel);
				oBtn01.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI_Utils.removeDialog(MyPetActivity.this);
					
						try {										
								// Launching the gallery throws ActivityNotFoundException when no
								// app can handle it, which is turned into the photo not found
								// message.
								UI_Utils.doAlbumPhotoAction(MyPetActivity.this);									
							} 
						catch (ActivityNotFoundException e){									
							UI_Utils.showMessageDialog(MyPetActivity.this, getResources().getString(R.string.photo_not_found), false);
						}									
					}
				});
				
				oBtn02.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI_Utils.removeDialog(MyPetActivity.this);
						// The camera result comes back as CAMERA_WITH_DATA and the gallery result
						// as PHOTO_PICKED_WITH_DATA in onActivityResult.
						UI_Utils.doPickPhotoAction(MyPetActivity.this);
					  
				}});
				
				oBtn03.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI_Utils.removeDialog(MyPetActivity.this);					
				}});						
				UI_Utils.showDialog(mPopupView, Gravity.BOTTOM); 			
				break;
				
			case R.id.pet_dig_linearlayout:
				// Network, Bluetooth and GPS must all be on; otherwise the method returns without
				// a message of its own.
				if(UI_Utils.checkAll_Network_Bluetooth_GPS_Status(MyPetActivity.this)==false)
					return;	
				
				// Bluetooth Low Energy APIs start at API 18, so older devices get the not
				// supported message instead of the game.
				if (sysVersion>=18 ){
					// The game needs a loaded pet with a non-empty collar id and a non-empty pet
					// id; a pet without a collar gets the cannot play message.
					if(petdata!=null && petdata.did_no!=null && petID!=null && !"".equals(petID) && !"".equals(petdata.did_no)){		
						if(petname.getText()!=null && petname.getText().length()>0)
							UI_Utils.pet_name = (String)petname.getText();
						Intent ic=new Intent(MyPetActivity.this, FindPrizeActivity.class);
						ic.putExtra("collarID", petdata.did_no);
						ic.putExtra("petID", petID);					
						startActivity(ic);	
					}
					else
						UI_Utils.showMessageDialog(this, getResources().getString(R.string.find_prize_pet_not_with_collar_cannot_play), false);
				}
				else
					UI_Utils.showMessageDialog(this, getResources().getString(R.string.my_pet_mobile_vesion_not_support_dig_play), false);
				break;	
			case R.id.collar:
				if(UI_Utils.checkAll_Network_Bluetooth_GPS_Status(MyPetActivity.this)==false)
					 return;	
				if (sysVersion>=18 ){
					// A pet with a collar id opens the collar data screen; a pet without one goes
					// to the pairing scan, on API 23 and above only after the location permission
					// check.
					if(petdata!=null && petdata.did_no!=null && !"".equals(petdata.did_no)){	
								Intent i=new Intent(this, CollarDataActivity.class);
								i.putExtra("collarID", petdata.did_no);
								i.putExtra("petID", petdata.id);
								battery_collar = "";
								startActivity(i);		
					}
					else{
						if(sysVersion>=23){
							verifyPermission();
						}
						else{
							connectBlue();
						}
					}
				}
				else
					UI_Utils.showMessageDialog(this, getResources().getString(R.string.my_pet_mobile_vesion_not_support_collar), false);
				break;					
			
			case R.id.pet_all_pics_relativelayout:				
				Intent i6=new Intent(this, GridPhotoActivity.class);
				i6.putExtra("petID", petID);
				startActivity(i6);			
				break;						
		    }	
		}
		catch(Resources.NotFoundException e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}		
    }
	
	/**
	 * Tests only coarse location but asks for all four permissions in mPermissions. When the user
	 * has denied before, the rationale dialog from UI_Utils is shown with the same set and request
	 * code; otherwise the system request is made directly. Scanning starts here only if the
	 * permission is already granted, else from onRequestPermissionsResult.
	 */
	private void verifyPermission(){
		int mGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (mGranted != PackageManager.PERMISSION_GRANTED) {			
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            	UI_Utils.showPermisssionRequestDialog(MyPetActivity.this, getResources().getString(R.string.Permission_Req_LOCATION),
            			                                                       mPermissions, UI_Utils.PERMISSION_REQUEST_LOCATION);
            }	 
            else {	 
                ActivityCompat.requestPermissions(MyPetActivity.this, mPermissions, UI_Utils.PERMISSION_REQUEST_LOCATION);
            }	 
		}
		else
			connectBlue();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The camera request must return exactly two entries in the order camera, then write
		// storage, both granted, before the camera is launched.
		if(requestCode==UI_Utils.PERMISSION_REQUEST_CAMERA && permissions.length==2){
			if (Manifest.permission.CAMERA.equals(permissions[0]) && grantResults[0]==PackageManager.PERMISSION_GRANTED && 
				Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[1]) && grantResults[1]==PackageManager.PERMISSION_GRANTED) {				
				UI_Utils.doPickPhotoAction(MyPetActivity.this);
			}
			else{
				LogUtils.d("------ onRequestPermissionsResult(): No CAMERA Permission");
			}
		}	
		else if(requestCode==UI_Utils.PERMISSION_REQUEST_RWSTORAGE){
			// The gallery is opened only when the first returned permission is write storage and
			// it was granted.
			if (permissions.length>0 && grantResults.length>0 &&
				Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0]==PackageManager.PERMISSION_GRANTED) {				
				UI_Utils.doAlbumPhotoAction(MyPetActivity.this);
			}
			else{
				LogUtils.d("------ onRequestPermissionsResult(): No Read/Write Storage Permission");
			}
		}
		else if(requestCode==UI_Utils.PERMISSION_REQUEST_LOCATION){
			// An empty result array, which the system returns when the request is interrupted,
			// counts as denied. For example results [GRANTED, DENIED, GRANTED, GRANTED] set the
			// flag to false at the second entry and the loop stops.
			boolean isAllGranted = grantResults.length > 0;	// Granted when results came back and all are granted
			
	        for (int res : grantResults) {
	            if(res!=PackageManager.PERMISSION_GRANTED) {
	                isAllGranted = false;
	                break;
	            }
	        }
	        if(isAllGranted==true)                  // Permission is granted
	        	connectBlue();
	        else 
	        	LogUtils.d("------ onRequestPermissionsResult(): No Location Permission");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are dropped here, before the switch, so they are not
		// forwarded to callbackManager either.
		if (resultCode!=RESULT_OK)
			return;
		
		try{
			switch (requestCode){ 
			case UI_Utils.PHOTO_PICKED_WITH_DATA:					// Pick up picture
				LogUtils.d("MyPetActivity->onActivityResult(): PHOTO_PICKED_WITH_DATA");
				// Gallery pick: the returned content URI is resolved to a file path; a non-empty
				// path goes to crop step 1 with both path and URI, whose result arrives as
				// CAMERA_CROP_DATA1.
				Uri uri = data.getData();								// data.getData() usually is like "content://media/external/images/media/xxxx"
				String strPath = getPath(uri);								// Get file path
				if(!Utils.isEmptyString(strPath)){
					Intent itCrop = new Intent(MyPetActivity.this, HorizCropImageActivity_forMyPetStep1.class);
					itCrop.putExtra("PATH", strPath);                   // Crop the photo
					itCrop.putExtra("URI", uri);                   
					startActivityForResult(itCrop, UI_Utils.CAMERA_CROP_DATA1);
				}
				else{
					UI_Utils.showMessageDialog(this, getResources().getString(R.string.photo_not_found), false);
				}
				break;
			case UI_Utils.CAMERA_CROP_DATA1:                           // Get picture after cropping
				// Crop step 1 returns the cropped file path in "CropPATH", which is passed on to
				// capture step 2; its result arrives as CAMERA_CROP_DATA.
				String  strCropPath = data.getStringExtra("CropPATH");
				LogUtils.d("MyPetActivity->onActivityResult(): CAMERA_CROP_DATA1, CropPATH=" + strCropPath);				
				Intent  itCapture = new Intent(MyPetActivity.this, HorizCaptureActivity_forMyPetStep2.class);
				itCapture.putExtra("CropPATH", strCropPath);
				startActivityForResult(itCapture, UI_Utils.CAMERA_CROP_DATA);
		        break;
			case UI_Utils.CAMERA_CROP_DATA:	                           
				UI_Utils.showWaitingDialog(this, true, 0);
				final String strPATH = data.getStringExtra("CropPATH");
				LogUtils.d("MyPetActivity->onActivityResult(): CAMERA_CROP_DATA, CropPATH=" + strPATH);
				// Final step: the file from step 2 is decoded through UI_Utils.getSmallBitmap with
				// 320 and 480 as its size arguments before upload. The waiting dialog shown above
				// stays up until the upload chain hides it or an error is reported.
				Bitmap btmCrop = UI_Utils.getSmallBitmap(strPATH, 320, 480);
				if(btmCrop!=null){
				  // Set before the upload starts so the onResume that follows this result skips
				  // its reload.
				  isCapturingImage = true;
				  doUploadImageTask(btmCrop);			
				}
				else{
				  isCapturingImage = false;
				  UI_Utils.showErrorMessage(this, getResources().getString(R.string.save_image_failed) + "(Compress Image)");
				}
		        break;
			case UI_Utils.CAMERA_WITH_DATA:
				LogUtils.d("MyPetActivity->onActivityResult(): CAMERA_WITH_DATA");
				// The camera file and URI were recorded by UI_Utils when the camera was launched;
				// if the file is null the result is ignored.
				File fCam = UI_Utils.getCurrentPhotoFile();	// Camera file
				Uri camUri = UI_Utils.getCurrentPhotoUri();
				if(fCam!=null){
					String strCamPath = fCam.getPath();
					Intent itCam = new Intent(MyPetActivity.this, HorizCropImageActivity_forMyPetStep1.class);
					itCam.putExtra("PATH", strCamPath);                   
					itCam.putExtra("URI", camUri);                   
					startActivityForResult(itCam, UI_Utils.CAMERA_CROP_DATA1);
				}				
				break;
			default:
				break;
			}		
			// Every OK result, including unrelated request codes, is passed on so the share dialog
			// can complete its own result handling.
			callbackManager.onActivityResult(requestCode, resultCode, data);    
		}
		catch(Resources.NotFoundException e){
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the MediaStore DATA column for the URI, or null when the URI has no authority or the
	 * lookup throws IllegalArgumentException; callers treat null or empty as the photo not found
	 * case.
	 */
	private String getPath(Uri uri) {
		String strPath = null;		
		try{
			if(Utils.isEmptyString(uri.getAuthority()))
				return strPath;
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read, since a single picked image URI yields one row.
			cursor.moveToFirst();
			strPath = cursor.getString(column_index);
			cursor.close();
		}
		catch(IllegalArgumentException e){		
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}		
        return strPath;		
	}
	
	
	/**
	 * Builds the settings bottom sheet with edit, delete and cancel buttons; edit opens the same
	 * update-mode editor as tapping the info row.
	 */
	private void showPopwindow(){
		try{
			mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_edit_pet, null);
			final Button oBtn01 = (Button)mPopupView.findViewById(R.id.choose_album);
			final Button oBtn02 = (Button)mPopupView.findViewById(R.id.choose_del);
			final Button oBtn03 = (Button)mPopupView.findViewById(R.id.choose_cancel);
			oBtn01.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UI_Utils.removeDialog(MyPetActivity.this);
					if(petdata==null)		// not loaded yet
						return;
					Intent i=new Intent(MyPetActivity.this, EditPetInfoActivity.class);
					 i.putExtra("petdata", petdata);
					 i.putExtra("isupdate", true);
					startActivity(i);
			}});
		
		    oBtn02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UI_Utils.removeDialog(MyPetActivity.this);
				
				// The confirmation dialog's content is set after show(), because the alert dialog
				// installs its own layout when first shown and would replace an earlier one.
				dialog = new AlertDialog.Builder(MyPetActivity.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.my_pet_delete_pet_dialog);
				window.setGravity(Gravity.CENTER);
				window.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View arg0) {
				        if (dialog != null) {
				            dialog.dismiss();
				        }
				    }
				});
				window.findViewById(R.id.pop_sure).setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View arg0) {
				    	// Deletion runs only with a network connection; the dialog is dismissed
				    	// either way, so without a network the tap just closes it.
				    	if (UI_Utils.checkNetworkConnectStatus(MyPetActivity.this))
				    		doDeletePetDataTask();
				    	if (dialog != null) {
				            dialog.dismiss();
				        }
				    }
				});  
		}});
		
		oBtn03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UI_Utils.removeDialog(MyPetActivity.this);				
		}});
		
		UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
		}			
		catch(Exception e){			
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	
	/**
	 * Runs on the worker thread started in onResume and blocks on execute(). Only the first user
	 * record is read, and only when its isActive is "work". The uppercased nation code is saved to
	 * preferences and drives the dig entry's visibility; any exception is logged and reported.
	 */
	private void getUserData(){
		UserResult userResult;
	    
		APIClient.APIService service =  APIClient.getServiceInstance(this);	
		try {
			userResult = service.getUserData(UI_Utils.getUserInfoInPreferencesByName("token", MyPetActivity.this)).execute().body();
			
			if( userResult.result.success==true ){
			    if(userResult.data!=null){						
    					if (userResult.data.get(0).isActive.equals("work")){	
		    					final String strEmail = userResult.data.get(0).email;
			    				final String strPW = userResult.data.get(0).password;	
			    				final String nationISO2 = userResult.data.get(0).nation;
			    				// The warning masks a non-empty password as "***" and prints the
			    				// value only when it is null or empty.
			    				if (strEmail == null || strPW == null || "".equals(strEmail) || "".equals(strPW) )
									LogUtils.w("#### getUserDataTask():  Warnning!!! strUserName=" + strEmail + ", strUserPassword=" + (strPW == null || "".equals(strPW) ? strPW : "***"));
					    	    UI_Utils.saveUserInfoInPreferencesWithTagAndValue("user_nation_id", nationISO2.toUpperCase(), MyPetActivity.this);
					    	    // View changes must happen on the main thread, so the visibility
					    	    // update is posted back with runOnUiThread.
					    	    runOnUiThread(new Runnable() {
    										public void run() { 
    											if(!nationISO2.toUpperCase().equals("TW"))
    												petDigLinearlayout.setVisibility(View.GONE);
    									        else
    									        	petDigLinearlayout.setVisibility(View.VISIBLE);
	    							}});									
		    			}
		    			else
		    				LogUtils.w("#### getUserDataTask():  Warnning!!! not Active");
			    }
			    else
				    LogUtils.e("### --- userResult.data=null !");
			}
			else{
				UI_Utils.showErrorMessage(this, userResult.result.message);	
			}												    						    
		}
		catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);			
			UI_Utils.showErrorMessage(this, e.getMessage());
		}		
	}
	
	/**
	 * Fetches this pet asynchronously; Retrofit delivers the callbacks on the main thread on
	 * Android, so they may update views directly. The first pet in the returned list replaces
	 * petdata, and the waiting dialog is hidden on the branches that reach it.
	 */
	private void doGetOnePetDataTask(){ 
		   try{		   
			   UI_Utils.showWaitingDialog(this,true, 0); 
		       APIClient.APIService service = APIClient.getServiceInstance(this);		
		       Call<PetListResult> call = service.getOnePetData(UI_Utils.getUserInfoInPreferencesByName("token", MyPetActivity.this), petID);
	           call.enqueue(new Callback<PetListResult>() {
	    							@Override
	    							public void onResponse(Call<PetListResult> call, Response<PetListResult> response) {
	    									if (response.isSuccessful()) {
	    										PetListResult petListResult = response.body();
	    										if(petListResult.result.success==true){		    											
				    										if( petListResult.petDataList!=null && petListResult.petDataList.size()>0){	    											
					    											petdata = petListResult.petDataList.get(0);
					    											try{
						    											// The avatar is fetched into the ImageView, resized
						    											// to 220 by 220, with the default pet image shown
						    											// until it arrives; loading failures are only
						    											// logged.
						    											Picasso.with(MyPetActivity.this)
							    												.load(petdata.avatarPath)
			                                                                	.placeholder(getResources().getDrawable(R.drawable.default_pet_avatar))
				                                                                .resize(220, 220)
							    												.into(myAvator);
					    											}
					    											catch (Exception e) {
					    												LogUtils.e("### Exception: " + e.getMessage(), e);
					    											}
	        							    							petname.setText(petdata.name);
	        							    							username.setText(user_name);
	        							    							// The birthday is a timestamp with a "T" between
	        							    							// date and time, so only the date part before "T" is
	        							    							// passed to Utils.getAge.
	        							    							String[] arysAge = petdata.birthday.split("T");
	        							    							birth.setText(Utils.getAge(MyPetActivity.this, arysAge[0]));
	        							    							sex.setText(petdata.sex); 
	        							    							// Overwrites the raw value set on the previous line
	        							    							// with the localized gender text.
	        							    							sex.setText(UI_Utils.getLocalizedGenderByString(petdata.sex, UI_Utils.GENDER_WITH_PET, MyPetActivity.this)); 
	        							    							petcate.setText(petdata.detail);
	        							    							// An empty collar id shows the no-collar icon; any
	        							    							// other value shows the collar icon and may warn
	        							    							// once that its data was not synced for too long.
	        							    							if("".equals(petdata.did_no))
	        							    								collar.setBackgroundResource(R.drawable.collar_n);
	        							    							else{	        							    							
	        							    								collar.setBackgroundResource(R.drawable.collar_f);
	        							    								if(UI_Utils.isSyncCollarOverDue(petdata.did_no, MyPetActivity.this) && hasShownSyncDataMessage==false){
	        							    									hasShownSyncDataMessage = true;
	        							    									UI_Utils.showMessageDialog(MyPetActivity.this, getString(R.string.collar_data_not_updated_too_long), false); 	
	        							    								}
	        							    							}	
	        							    							UI_Utils.showWaitingDialog(MyPetActivity.this, false, 0);
				    										}
				    										else{
				    											LogUtils.e("### --- petResult.petDataList=null or  petResult.petDataList.size()=0");
				    											UI_Utils.showWaitingDialog(MyPetActivity.this, false, 0);
				    										}	    											
	    										 }
	    										 else{	    											
				    									UI_Utils.showErrorMessage(MyPetActivity.this, petListResult.result.message);	
	    										}	    											
	    									} 
	    									else{		    												    									
	    										String strResponse = response.message() + "(" + response.code() + ")";
	    										String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strResponse;		    										
	    										UI_Utils.showMessageDialog(MyPetActivity.this, strMessage, false);	
	    										LogUtils.e("Failed: " + strResponse);
	    									}
	    								}
	    							@Override
	    							public void onFailure(Call<PetListResult> call, Throwable t){
	    								UI_Utils.showMessageDialog(MyPetActivity.this, t.getMessage(), false);									    						    											
	    								LogUtils.e("Error: " + t.getMessage(), t);
	    								}
							});
	      }
		   catch (Exception e) {
			 LogUtils.e("### Exception: " + e.getMessage(), e);
		   }
	}
	
	/**
	 * Deletes this pet on the server; on success the activity finishes, so the user returns to the
	 * previous screen, and on failure the message is shown and the screen stays.
	 */
	private void doDeletePetDataTask(){ 
		try{
			UI_Utils.showWaitingDialog(this,true, 0);
			APIClient.APIService service = APIClient.getServiceInstance(this);	
			Call<PetListResult> call = service.deletePetData(petID, UI_Utils.getUserInfoInPreferencesByName("token", MyPetActivity.this) );
		    call.enqueue(new Callback<PetListResult>() {
							@Override
							public void onResponse(Call<PetListResult> call, Response<PetListResult> response) {
									if (response.isSuccessful()) {
										PetListResult petListResult = response.body();
										if(petListResult.result.success==true){		    											
	    										 MyPetActivity.this.finish();
										 }
										 else{	    											
			    									UI_Utils.showErrorMessage(MyPetActivity.this, petListResult.result.message);	
										}	    											
									} 
									else{		    												    									
										String strResponse = response.message() + "(" + response.code() + ")";
										String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strResponse;		    										
										UI_Utils.showMessageDialog(MyPetActivity.this, strMessage, false);	
										LogUtils.e("Failed: " + strResponse);
									}
								}
							@Override
							public void onFailure(Call<PetListResult> call, Throwable t){
								UI_Utils.showMessageDialog(MyPetActivity.this, t.getMessage(), false);									    						    											
								LogUtils.e("Error: " + t.getMessage(), t);
								}
						});
								
     }  catch (Exception e) {
	    LogUtils.e("### Exception: " + e.getMessage(), e);
     }            
   }
	
	/**
	 * Cleared in onCreate and set once the overdue warning is shown, so onResume reloads do not
	 * repeat it.
	 */
	private boolean hasShownSyncDataMessage = false;
	/**
	 * Saves the bitmap to the app's photo directory and uploads that file as a multipart form with
	 * the token, language and time zone offset as plain text parts. A non-empty data field in the
	 * response, the uploaded image address, leads to doUpdatePetPhotoTask; other outcomes clear
	 * isCapturingImage and report the problem.
	 */
	private void doUploadImageTask(Bitmap btm){
	
		try{
			UI_Utils.showWaitingDialog(this,true, 0);
			
			final Uri uri = Utils.saveBitmapToFile(UI_Utils.getPhotoDir(this), btm); // For Saving to files
			if(uri==null){	
				isCapturingImage = false;
				UI_Utils.showErrorMessage(this, getResources().getString(R.string.save_image_failed));
				return;
			}

			File file = new File(uri.getPath());
			LogUtils.d( "### ------ filePath=" + file.getPath());
			APIClient.APIService service = APIClient.getServiceInstance(this);
			
			// create RequestBody instance from file
			RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
					
			// MultipartBody.Part is used to send also the actual file name
			MultipartBody.Part body = MultipartBody.Part.createFormData("uploadFile", file.getName(),requestFile);
					
			// add another part within the multipart request
			String  strToken  = UI_Utils.getUserInfoInPreferencesByName("token", this);
			// The device locale's language code, for example "en", is sent alongside the file.
			String  strLanguage = Locale.getDefault().getLanguage();
			String strTZoffset = Utils.getCurrentTimeZoneNumber() +"";        // Get time zone offset
			
			RequestBody p_token = RequestBody.create(MediaType.parse("text/plain"), strToken);
			RequestBody p_language = RequestBody.create(MediaType.parse("text/plain"), strLanguage);
			RequestBody p_TZoffset = RequestBody.create(MediaType.parse("text/plain"), strTZoffset);			
					
			Call<ImageResult> call = service.uploadImageFile(p_token, p_language, p_TZoffset, body);	
		    call.enqueue(new Callback<ImageResult>() {
							@Override
							public void onResponse(Call<ImageResult> call, Response<ImageResult> response){
									if (response.isSuccessful()) {
										imageResult = response.body();
										if(imageResult.result.success==true){
											
											// isCapturingImage stays true on this path, because
											// the chain continues and the later photo reload
											// clears it.
											if( imageResult.data!=null && imageResult.data.length()>0){									
														doUpdatePetPhotoTask();	
											}
											else{  
												isCapturingImage = false;
												LogUtils.e("### --- imageResult.data=null or size=0");
											}
										}
										else{
											isCapturingImage = false;
											UI_Utils.showErrorMessage(MyPetActivity.this, imageResult.result.message);
										}
								}
								else{
									isCapturingImage = false;
									String strResponse = response.message() + "(" + response.code() + ")";
									String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strResponse;		    										
									UI_Utils.showMessageDialog(MyPetActivity.this, strMessage, false);	
									LogUtils.e("Failed: " + strResponse);
								}
							}
							@Override
							public void onFailure(Call<ImageResult> call, Throwable t){
								isCapturingImage = false;
								UI_Utils.showMessageDialog(MyPetActivity.this, t.getMessage(), false);									    						    											
								LogUtils.e("Error: " + t.getMessage(), t);
							}
					});		
	    } 
		catch (Exception e) {
			isCapturingImage = false;
			LogUtils.e("### Exception: " + e.getMessage(), e);
			UI_Utils.showErrorMessage(this, e.getMessage());
		} 
    }  
	
	/**
	 * Asks whether to share the new photo; OK builds link content from the uploaded image address
	 * in imageResult and opens the share dialog. setCancelable(false) means only the two buttons
	 * close the prompt.
	 */
	private void showShareFBDialog(){	
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

	    	alertDialogBuilder.setMessage(getResources().getString(R.string.my_pet_if_share_facebook))
	    	    			  .setCancelable(false)
	    	    			  .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
	    	    			    public void onClick(DialogInterface dialog,int id) {
	    	    			    	if(dialog!=null)
	    	    			    		dialog.dismiss();	    	    			    	
	    	    			    	ShareLinkContent content = new ShareLinkContent.Builder()
	    	    			    	  .setContentUrl(Uri.parse(imageResult.data))
	    	    			    	  .build();
	    	    			    	facebookDialog.show(content);
	    	    			    }
	    	    			  });
	    	alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog,int id) {
	    			    	dialog.cancel();
	    			    }
	    			  });

	    	// create alert dialog
	    	showFBDialog = alertDialogBuilder.create();
	    	// show it
	    	showFBDialog.show();
		}
        catch(Exception e){
			LogUtils.e(e.getMessage(), e);
		}
    }
	/**
	 * Results of the share dialog: cancel and success are only logged, while errors are also shown
	 * to the user.
	 */
	private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onCancel() {
			LogUtils.d("### ShareFB: onCancel()");
		}

		@Override
		public void onError(FacebookException exception) {
			LogUtils.e("### ShareFB Error: " + exception.toString());
			UI_Utils.showErrorMessage(MyPetActivity.this, exception.toString());
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			LogUtils.d("### ShareFB: onSuccess(): " + result.toString());	
		}
	};
	
	/**
	 * Attaches the uploaded image address to this pet with status "work", the same value
	 * doGetPetPhotoTask keeps, so the new photo shows in the reloaded strip. On success it offers
	 * sharing and reloads the photos, which clears isCapturingImage; each failure branch clears it
	 * directly.
	 */
	private void doUpdatePetPhotoTask(){   
		try{
			LogUtils.d( "---");
			APIClient.APIService service = APIClient.getServiceInstance(this);	
		    Call<PetPhotoResult> call = service.updatePetPhoto(petID,
		    												   imageResult.data, 
		    												   UI_Utils.getUserInfoInPreferencesByName("token", MyPetActivity.this),
		    												   "work" );
              call.enqueue(new Callback<PetPhotoResult>() {
							@Override
							public void onResponse(Call<PetPhotoResult> call, Response<PetPhotoResult> response) {									
									if (response.isSuccessful()) {
										PetPhotoResult petPhotoResult = response.body();
										if(petPhotoResult.result.success==true){
				    								  if(petPhotoResult.petPhotoData!=null){
				    									   showShareFBDialog();
				    		                               doGetPetPhotoTask();
				    								  }
				    								  else{
				    									isCapturingImage = false;
				    									LogUtils.e("### --- petPhotoResult.data=null !");
				    								  }
				    								}
										       else{
										    	    isCapturingImage = false;
				    									UI_Utils.showErrorMessage(MyPetActivity.this, petPhotoResult.result.message);
										       }
								    		}
								       else{
								    	       isCapturingImage = false;
				                               String strResponse = response.message() + "(" + response.code() + ")";
								    		   String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strResponse;		    										
					    				       UI_Utils.showMessageDialog(MyPetActivity.this, strMessage, false);	
				                               LogUtils.e(call + "=> Failed: " + strResponse);
				    					   }
								}
							@Override
							public void onFailure(Call<PetPhotoResult> call, Throwable t){
								isCapturingImage = false;
								String strMessage = getResources().getString(R.string.http_request_failed_retry);
								UI_Utils.showMessageDialog(MyPetActivity.this, strMessage, false);									    						    											
								LogUtils.e(call + "=> Error: " + t.getMessage(), t);
								}
						});
		}
		catch (Exception e) {
			isCapturingImage = false;
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
}
	/**
	 * Loads this pet's photos, keeps only those with isActive "work", updates the count label and
	 * replaces the strip adapter. Every branch clears isCapturingImage, which ends an upload chain
	 * started from onActivityResult.
	 */
	private void doGetPetPhotoTask(){   
		 try{
			 UI_Utils.showWaitingDialog(this,true, 0);
			 APIClient.APIService service = APIClient.getServiceInstance(this);			
			 Call<PetPhotoListResult> call = service.getPetPhoto(petID, UI_Utils.getUserInfoInPreferencesByName("token", MyPetActivity.this));
	              call.enqueue(new Callback<PetPhotoListResult>() {
								@Override
								public void onResponse(Call<PetPhotoListResult> call, Response<PetPhotoListResult> response) {
										if (response.isSuccessful()) {
											PetPhotoListResult petPhotoListResult = response.body();
											if(petPhotoListResult.result.success==true){
												if(petPhotoListResult.petPhotoDataList!=null){
												       List<PetPhotoResult.PetPhotoData> tempData = petPhotoListResult.petPhotoDataList;
													   petPhotoList = new ArrayList<PetPhotoResult.PetPhotoData>();
													   for(int i=0; i<tempData.size(); i++)
													   {
															if("work".equals(tempData.get(i).isActive))
																petPhotoList.add(tempData.get(i));   	  
													   }
							    	    			   // The label is the kept count followed by a
							    	    			   // localized suffix; for example 3 active photos out
							    	    			   // of 5 returned shows "3" plus that suffix.
							    	    			   photonum.setText(petPhotoList.size()  + getResources().getString(R.string.photo_numbers));
							    	    			   // A new adapter over the freshly built list replaces
							    	    			   // the old one, so the strip and the item click
							    	    			   // handler read the same list.
							    	    			   PetPhotoListAdapter petPhotoListAdapter = new PetPhotoListAdapter(MyPetActivity.this, petPhotoList);				    			    		
								    		    	   mListView.setAdapter(petPhotoListAdapter);		    							    
								    		    	   UI_Utils.showWaitingDialog(MyPetActivity.this,false, 0);
								    		    	   isCapturingImage = false;
												}
												else{
													    isCapturingImage = false;
					    									LogUtils.e("### --- petPhotoResult.data=null !");
					    									UI_Utils.showWaitingDialog(MyPetActivity.this,false, 0);
												}				
											}
											   else{
												    isCapturingImage = false;
						    				        UI_Utils.showErrorMessage(MyPetActivity.this, petPhotoListResult.result.message);
											   }
									    }
									   else{
										    isCapturingImage = false;
		    							    String strResponse = response.message() + "(" + response.code() + ")";
		    								String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strResponse;		    										
			    				            UI_Utils.showMessageDialog(MyPetActivity.this, strMessage, false);	
		    								LogUtils.e("Failed: " + strResponse);
			    					   }
							    }
								@Override
								public void onFailure(Call<PetPhotoListResult> call, Throwable t){
									isCapturingImage = false;
									UI_Utils.showMessageDialog(MyPetActivity.this, t.getMessage(), false);									    						    											
									LogUtils.e("Error: " + t.getMessage(), t);
							    }
						});
			      }
				catch (Exception e) {
					isCapturingImage = false;
					UI_Utils.showWaitingDialog(this,false, 0);
					LogUtils.e("### Exception: " + e.getMessage(), e);
				}
	}
}
