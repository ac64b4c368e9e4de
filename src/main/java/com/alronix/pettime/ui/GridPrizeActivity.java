/*
 * Shows the user's prize bag in three tabs: normal and rare use a GridView of bag items, and epic
 * uses a ListView of two groups of real prizes. onResume fetches the bag through Retrofit when a
 * network connection is reported. The callback rebuilds the shared lists and rebinds the adapter
 * for whichever tab iCurrentTabView names. Tab clicks only swap adapters over the lists already
 * filled, so they show the last fetched data. Deleting a prize calls the server and, on success,
 * fetches the bag again.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.adapter.PetPhotoImageAdapter;
import com.alronix.pettime.adapter.PrizeGridImageAdapter;
import com.alronix.pettime.adapter.RealPrizeGroupAdapter;
import com.alronix.pettime.adapter.RealPrizeGroupData;
import com.alronix.pettime.model.PrizeResult;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.model.UserBagByPartResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.DateUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own OnClickListener, so a single onClick handles exit, delete and the three
 * tab buttons, switching on the view id.
 */
public class GridPrizeActivity extends Activity implements View.OnClickListener
{	
	private ImageView btnExit;
	private TextView btn_delete;
	private ListView mListView;
	private GridView mGridView;
	private Button btn_normal, btn_rate,btn_epic;

	/**
	 * Grid items for the normal tab, filled from the body, fourleg, head and neck parts of the bag
	 * response, in that order.
	 */
	private List<UserBag> normalPrizeList = new ArrayList<UserBag>();
	/**
	 * Grid items for the rare tab, bound to the grid the same way as normalPrizeList when that tab
	 * is chosen.
	 */
	private List<UserBag> rarePrizeList = new ArrayList<UserBag>();
	
	/**
	 * Real prizes whose isActive is "work" and whose use_day passes the DateUtils.isAfterDate
	 * check against the current time. They are shown under the convertible group title.
	 */
	private List<UserBag> realPrize_Not_Redeem = new ArrayList<UserBag>();
	/**
	 * Real prizes that are not marked "work" or fail that date check. They are shown under the
	 * converted group title.
	 */
	private List<UserBag> realPrize_Has_Redeemed = new ArrayList<UserBag>();
	/**
	 * After each successful load this holds two groups, convertible first, built from the two real
	 * prize lists above.
	 */
	private List<RealPrizeGroupData> realPrizeGroupList = new ArrayList<RealPrizeGroupData>();

    PetPhotoImageAdapter photoImageAdapter;


    // Request code checked in onActivityResult
    final public static int REQUEST_RECEIVE_PRIZE = 999;
    
    /**
     * Id of the tab button last chosen; the load callback reads it to pick which adapter to
     * rebuild. It starts on the normal tab.
     */
    private int iCurrentTabView = R.id.btn_normal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	try
    	{
	        super.onCreate(savedInstanceState);
	        // Window features must be requested before setContentView adds content, so this call
	        // has to stay ahead of it.
	        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	        LogUtils.d("--- onCreate()");
	        setContentView(R.layout.grid_prize_activity);
	        // initView looks up the views that setClick then wires up, so the two calls must run
	        // in this order.
	        initView();
	        setClick();
    	}
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() 
    {
		try {
	        super.onResume();
	        LogUtils.d("---");
	        // The bag is reloaded on every resume, but only when the network check passes;
	        // otherwise the lists keep their last contents, which are empty on first launch.
	        if (UI_Utils.checkNetworkConnectStatus(this)) {
	        	doGetUserBagTask();
	        }
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
    
    public void initView() 
    {
    	try
    	{
	    	btnExit = (ImageView) findViewById(R.id.image_exit);
	        btn_delete = (TextView) findViewById(R.id.btn_delete);
	        mGridView = (GridView) findViewById(R.id.mGridView);
	        mListView = (ListView) findViewById(R.id.mListView);
	        btn_normal = (Button) findViewById(R.id.btn_normal);
	        btn_rate = (Button) findViewById(R.id.btn_rare);
	        btn_epic = (Button) findViewById(R.id.btn_epic);
    	}
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
    
    public void setClick() 
    {
    	try
    	{
	    	btnExit.setOnClickListener(this);
	        btn_delete.setOnClickListener(this);
	        
	        btn_normal.setOnClickListener(this);
	        btn_rate.setOnClickListener(this);
	        btn_epic.setOnClickListener(this);
	        
	        // A grid item click is only logged; it does not open or change anything.
	        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
	            {
	                LogUtils.d("---mGridView-> onItemClick()");
	            }
	        });
    	}
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    
    /**
     * Empties all five lists in place rather than replacing them, so each field keeps the same
     * list object.
     */
    private void clearAllDataList() 
    {
        try 
        {
        	normalPrizeList.clear();
        	rarePrizeList.clear();
        	realPrize_Not_Redeem.clear();
        	realPrize_Has_Redeemed.clear();
        	realPrizeGroupList.clear();
        }
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }


    public void showCancel()
    {
        try {
            LogUtils.d("---showCancel()");
            // The delete text view is shown here and hidden by hideCancel; onClick hides it on
            // every press.
            btn_delete.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void hideCancel()
    {
        try{
            LogUtils.d("---showCancel()");
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            btn_delete.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Only forwards the bag id; the server's answer and the reload that follows arrive later in
     * the Retrofit callback.
     */
    public void deletePrize(String prizeId)
    {
        try{
            LogUtils.d("---deletePrize(): prizeID=" + prizeId);
            doDeletePetPrizeTask(prizeId);

        }
        catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    
	@Override
	public void onClick(View v) 
	{
		try
		{
	        // Every click hides the delete button first, whichever view was pressed, including the
	        // delete button itself.
	        hideCancel();
			switch (v.getId()) 
			{
				// Pressing delete here clears every list and fetches the bag again, and only when
				// the network check passes. No prize id is involved.
				case R.id.btn_delete:
                {
                    LogUtils.d("---onClick(): btn_delete");
                    if (UI_Utils.checkNetworkConnectStatus(GridPrizeActivity.this))
                    {
                        clearAllDataList();
                        doGetUserBagTask();
                    }
					break;
				}
				case R.id.image_exit:
                {
                    LogUtils.d("---onClick(): exit btn");
                    this.finish();
					break;
                }
				case R.id.btn_normal:
                {
                    // Each tab case records the tab, gives its button btn_prize_f and the others
                    // btn_prize_n, and binds a new adapter over the current list. No request is
                    // made, so the data shown comes from the last load.
                    iCurrentTabView = R.id.btn_normal;
                    LogUtils.d("---onClick(): btn_normal");
                    btn_normal.setBackgroundResource(R.drawable.btn_prize_f);
                    btn_rate.setBackgroundResource(R.drawable.btn_prize_n);
                    btn_epic.setBackgroundResource(R.drawable.btn_prize_n);
                    mListView.setVisibility(View.GONE);
                    mGridView.setVisibility(View.VISIBLE);
                    PrizeGridImageAdapter adapter = new PrizeGridImageAdapter(this, normalPrizeList);
                    mGridView.setAdapter(adapter);
					break;
                }
				case R.id.btn_rare:
                {
                    iCurrentTabView = R.id.btn_rare;
                    LogUtils.d("---onClick(): btn_rate");
                    btn_normal.setBackgroundResource(R.drawable.btn_prize_n);
                    btn_rate.setBackgroundResource(R.drawable.btn_prize_f);
                    btn_epic.setBackgroundResource(R.drawable.btn_prize_n);
                    mListView.setVisibility(View.GONE);
                    mGridView.setVisibility(View.VISIBLE);
                    PrizeGridImageAdapter adapter = new PrizeGridImageAdapter(this, rarePrizeList);
                    mGridView.setAdapter(adapter);
					break;
                }
				
				case R.id.btn_epic:
				{
                    iCurrentTabView = R.id.btn_epic;
                    LogUtils.d("---onClick(): btn_epic");
                    btn_normal.setBackgroundResource(R.drawable.btn_prize_n);
                    btn_rate.setBackgroundResource(R.drawable.btn_prize_n);
                    btn_epic.setBackgroundResource(R.drawable.btn_prize_f);
                    // The epic tab is the only one that uses the ListView, so visibility flips the
                    // other way from the grid tabs.
                    mListView.setVisibility(View.VISIBLE);
                    mGridView.setVisibility(View.GONE);
                    
                    // The list gets the two real prize groups, convertible vouchers first, then
                    // converted ones.
                    RealPrizeGroupAdapter adapter = new RealPrizeGroupAdapter(this, realPrizeGroupList);
                    mListView.setAdapter(adapter);
                    
                    break;
                }
			}
		}
		catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        LogUtils.d("------ onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode
                + ", intent=" + intent);
        
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            
            // Only an OK result for REQUEST_RECEIVE_PRIZE reloads the bag, by calling onResume
            // directly. The position and prize_id extras are only logged.
            if (requestCode == REQUEST_RECEIVE_PRIZE && resultCode == Activity.RESULT_OK) {                
                String strPosition = intent.getStringExtra("position");
                String strPrizeID = intent.getStringExtra("prize_id");
                LogUtils.d("--- strPosition=" + strPosition + ", strPrizeID=" + strPrizeID);

                onResume();
            }
        }
        catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            // If reading the result throws, for example on a null intent with an OK result, the
            // waiting dialog is closed here.
            UI_Utils.showWaitingDialog(this, false, 0);
        }
    }
    
    /**
     * Deletes a prize from the user's bag, then reloads the bag.
     * @param prizeBagId
     */
    private void doDeletePetPrizeTask(String prizeBagId)
    {
        try 
        {
            // Opens the waiting dialog. On a successful delete it stays up through the reload
            // started below, and that reload's callback closes it after rebinding.
            UI_Utils.showWaitingDialog(this, true, 0);
                        
            // Sends the bag id and the token stored in preferences under "token". enqueue runs the
            // call asynchronously, and on Android Retrofit delivers the callback on the main
            // thread, so views can be touched there.
            Call<PrizeResult> client = 
                APIClient.getServiceInstance(this).deletePrizeByBagID(
                    prizeBagId, 
                    UI_Utils.getUserInfoInPreferencesByName("token", this));

            client.enqueue(new Callback<PrizeResult>()
            {
                @Override
                public void onResponse(Call<PrizeResult> call, Response<PrizeResult> response)
                {
                    // isSuccessful covers HTTP 2xx codes only. The result.success flag in the body
                    // is a separate, server-level check.
                    if (response.isSuccessful())
                    {
                        PrizeResult prizeDeleteResult = response.body();
                        
                        if (prizeDeleteResult.result.success)
                        {
                        	// The lists are cleared before the reload so the deleted prize cannot
                        	// linger in the cached tabs.
                        	clearAllDataList();
                        	doGetUserBagTask();
                        }
                        else {
                            UI_Utils.showErrorMessage(GridPrizeActivity.this, prizeDeleteResult.result.message);
                        }
                    }
                    else
                    {
                        // For non-2xx codes the dialog shows the retry text plus reason and code,
                        // for example "Not Found(404)".
                        String errMsg = response.message() + "(" + response.code() + ")";
                        String strMsg = getResources().getString(R.string.http_request_failed_retry);
                        
                        UI_Utils.showMessageDialog(GridPrizeActivity.this, strMsg + "\n" + errMsg, false);
                        
                        LogUtils.e("Failed: " + errMsg);
                    }
                }

                @Override
                public void onFailure(Call<PrizeResult> call, Throwable t) 
                {
                    // Retrofit calls onFailure for transport or conversion errors, when there is
                    // no HTTP response to report. The throwable's message is shown as is.
                    UI_Utils.showMessageDialog(GridPrizeActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } 
        catch (Exception e) 
        {
            LogUtils.e(e.getMessage(), e);            
            UI_Utils.showWaitingDialog(this, false, 0);            
        }                
    }
    
    /**
     * Fetches the bag grouped by part for the stored token and, on success, rebuilds every list
     * and rebinds the current tab. It is started from onResume, from the delete button and after a
     * successful delete.
     */
    private void doGetUserBagTask()
    {
        try 
        {
            UI_Utils.showWaitingDialog(this, true, 0);
            
            Call<UserBagByPartResult> client = 
                APIClient.getServiceInstance(this).getUserBagByPart(UI_Utils.getUserInfoInPreferencesByName("token", this));
    
            client.enqueue(new Callback<UserBagByPartResult>()
            {
                @Override
                public void onResponse(Call<UserBagByPartResult> call, Response<UserBagByPartResult> response)
                {
                    if (response.isSuccessful())
                    {
                        UserBagByPartResult userBagResult = response.body();
                        
                        if (userBagResult.result.success)
                        {
                            // A successful result with null data only logs and closes the waiting
                            // dialog. The lists keep whatever they held before.
                            if (userBagResult.data != null)
                            {
                            	// Clearing here, not only before the call, keeps a load started
                            	// without a prior clear, as from onResume, from appending to the
                            	// old entries.
                            	clearAllDataList();
                                
                                if (null != userBagResult.data.body) {
                                    LogUtils.d("#### userBagResult.data.body.size()=" + userBagResult.data.body.size());
                                    // body, fourleg, head and neck all append to normalPrizeList,
                                    // and a null part is skipped. A bag with 2 body and 3 head
                                    // items and no other parts gives 5 entries, body items first.
                                    normalPrizeList.addAll(userBagResult.data.body);
                                }
 
                                
                                if (null != userBagResult.data.fourleg) {
                                    LogUtils.d("#### userBagResult.data.fourleg.size()=" + userBagResult.data.fourleg.size());
                                    normalPrizeList.addAll(userBagResult.data.fourleg);
                                }
           
                                
                                if (null != userBagResult.data.head) {
                                    LogUtils.d("#### userBagResult.data.head.size()=" + userBagResult.data.head.size());
                                    normalPrizeList.addAll(userBagResult.data.head);
                                }

                                
                                if (null != userBagResult.data.neck) {
                                    LogUtils.d("#### userBagResult.data.neck.size()=" + userBagResult.data.neck.size());
                                    normalPrizeList.addAll(userBagResult.data.neck);
                                }
 
                                
                                if (null != userBagResult.data.real)
                                {
                                	// Each real item lands in exactly one of the two real lists.
                                	for (UserBag bag : userBagResult.data.real)
                                	{
                                		// isActive must equal exactly "work" for an item to count
                                		// as convertible; writing the literal first also keeps a
                                		// null isActive from throwing and files it as converted.
                                		// For a "work" item, use_day is checked against the
                                		// current time with a UTC pattern that includes
                                		// milliseconds. A true result files it as convertible;
                                		// anything else files it as converted.
                                		if ("work".equals(bag.isActive))
                                		{
                                			//判斷是否過期..
             
                                    		if (DateUtils.isAfterDate(bag.prizeData.use_day, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date()))
                                    		{
                                    			//未過期
                                    			realPrize_Not_Redeem.add(bag);
                                    		}
                                    		else {
                                    			//己過期..
                                    			realPrize_Has_Redeemed.add(bag);
                                    		}
                                		}
                                		else {
                                			realPrize_Has_Redeemed.add(bag);
                                		}
                                	}
                                }
                            
                                
                                LogUtils.d("#################### realPrize_Not_Redeem size=" + (null!=realPrize_Not_Redeem? realPrize_Not_Redeem.size(): 0));
                                LogUtils.d("################### realPrize_Has_Redeemed size=" + (null!=realPrize_Has_Redeemed? realPrize_Has_Redeemed.size(): 0));
                                
                                
                                
                                // Group titles come from string resources. The convertible group
                                // is added first, so it is listed first.
                                RealPrizeGroupData unRedeem = new RealPrizeGroupData(getResources().getString(R.string.real_prize_adapter_voucher_convertible), realPrize_Not_Redeem);
                                RealPrizeGroupData redeemed = new RealPrizeGroupData(getResources().getString(R.string.real_prize_adapter_voucher_converted), realPrize_Has_Redeemed);
                                
                                realPrizeGroupList.add(unRedeem);
                                realPrizeGroupList.add(redeemed);
                                
                                // Only the current tab's view is rebound here; the other tabs get
                                // a new adapter on their next click. The default case falls back
                                // to the normal list.
                                switch (iCurrentTabView)
                                {
                                    case R.id.btn_normal:
                                    	PrizeGridImageAdapter adapterNormal = new PrizeGridImageAdapter(GridPrizeActivity.this, normalPrizeList);
                                        mGridView.setAdapter(adapterNormal);
                                        mGridView.invalidate();
                                        break;
                                    case R.id.btn_rare:
                                    	PrizeGridImageAdapter adapterRare = new PrizeGridImageAdapter(GridPrizeActivity.this, rarePrizeList);
                                        mGridView.setAdapter(adapterRare);
                                        mGridView.invalidate();
                                        break;
                                        
                                    case R.id.btn_epic:
                                        {
                                        	RealPrizeGroupAdapter adapterEpic =  new RealPrizeGroupAdapter(GridPrizeActivity.this, realPrizeGroupList);
                                            mListView.setAdapter(adapterEpic);
                                            mListView.invalidate();
                                        }
                                        break;
                                        
                                    default:
                                    	PrizeGridImageAdapter adapterDefault = new PrizeGridImageAdapter(GridPrizeActivity.this, normalPrizeList);
                                        mGridView.setAdapter(adapterDefault);
                                        mGridView.invalidate();
                                        break;
                                }
                                
                            	// The waiting dialog is closed only after the adapters are
                            	// rebound, so it covers the whole rebuild.
                            	UI_Utils.showWaitingDialog(GridPrizeActivity.this, false, 0);
                            	
                            }
                            else {
                                LogUtils.e("### --- userBagResult.data=null");
                                UI_Utils.showWaitingDialog(GridPrizeActivity.this, false, 0);
                            }                            
                        }
                        else {
                            // A response with result.success false shows the server's message
                            // instead of touching the lists, which keep their earlier contents.
                            UI_Utils.showErrorMessage(GridPrizeActivity.this, userBagResult.result.message);
                        }
                    }
                    else
                    {
                        // Same handling as in the delete callback: the retry text plus the HTTP
                        // reason and code, for example "Internal Server Error(500)".
                        String errMsg = response.message() + "(" + response.code() + ")";
                        String strMsg = getResources().getString(R.string.http_request_failed_retry);
                        
                        UI_Utils.showMessageDialog(GridPrizeActivity.this, strMsg + "\n" + errMsg, false);
                        
                        LogUtils.e("Failed: " + errMsg);
                    }
                }
    
                @Override
                public void onFailure(Call<UserBagByPartResult> call, Throwable t) 
                {
                    // Network or parsing failures leave every list as it was and only show the
                    // throwable's message.
                    UI_Utils.showMessageDialog(GridPrizeActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } 
        catch (Exception e) 
        {
            LogUtils.e(e.getMessage(), e);            
            UI_Utils.showWaitingDialog(this, false, 0);            
        }                
    }
}
