/*
 * Shows the user's position on a map, loads nearby chest points and the remaining dig count from a
 * server, and lets the user dig a chest by tapping its marker. Each location fix goes through
 * getLocation, which recentres the camera and reloads the markers; a successful marker load then
 * fetches the nearest chest's direction and distance and shows them for a few seconds. A tap on a
 * marker within range, with digs left, opens the dig dialog and starts a ten-second Bluetooth LE
 * scan. If a device whose colon-stripped address equals collarID is found in time, the open-chest
 * request is sent, and a prize id in its reply leads to a prize lookup and a share dialog.
 * Callbacks share mMap, my_location_latLng, nearPointInfoResult, nearPointData and leftDigCount,
 * and stopAction releases updates, scans, pending calls and dialogs.
 */
package com.alronix.pettime.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alronix.pettime.R;
import com.alronix.pettime.model.LeftDigCountResult;
import com.alronix.pettime.model.NearPointResult;
import com.alronix.pettime.model.OnePointResult;
import com.alronix.pettime.model.PrizeResult;
import com.alronix.pettime.model.RandomChestDataResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.view.DigChestDialog;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single activity serves as location listener, click listener, marker-click listener and
 * map-ready callback, so every one of those callbacks reads and writes the same fields below.
 */
public class BasicMapActivity extends FragmentActivity implements LocationListener, View.OnClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Minimum time between location updates, passed to both the network and GPS registrations in
     * initLocationService.
     */
    private static final int GPS_MINI_UPDATE_TIME_MS = 1000;
    /**
     * Minimum movement before a new update; with the 1000 ms floor, a walking user can trigger a
     * fresh chest query about once a second.
     */
    private static final int GPS_MINI_UPDATE_DISTANCE_METER = 1;
    /**
     * Used both for direct permission requests and for the rationale dialog, so that
     * onRequestPermissionsResult can pick out this request.
     */
    private static final int REQUEST_CODE_PERMISSIONS_LOCATION = 101;
    private GoogleMap mMap;
    private LocationManager locationManager;
    private LatLng my_location_latLng;
    /**
     * Starting zoom for every camera move; the camera listener keeps it at 17 or above once the
     * user zooms.
     */
    private float currentZoom = 18;
    private ImageView btnCompass, imgArraw, imgChestInditcator;
    private TextView distancetxt;
    private TextView chesttxt, wabaocounttxt;
    private DigChestDialog digChestDialog;
    private AlertDialog hasOrNoPrizeDialog = null;
    private ImageView imgChest;

    private Call<RandomChestDataResult> callGetRandomChest;
    private Call<PrizeResult> callGetPrize;
    /**
     * Last near-point reply, stored even when its success flag is false; onMarkerClick looks up
     * tapped markers in its data list.
     */
    private NearPointResult nearPointInfoResult;
    /**
     * Chest chosen by the latest marker tap; the scan callback reads its id and chest_id once the
     * collar is found.
     */
    private NearPointResult.NearPointData nearPointData = null;
    /**
     * From the "collarID" intent extra; sent with every server request and matched against scanned
     * device addresses with their colons removed.
     */
    private String collarID;
    private String petID;
    /**
     * Remaining digs as reported by the server; it picks the marker icon, allows or refuses a dig,
     * and decides whether the indicator is shown. It stays at its previous value when the reply
     * cannot be parsed.
     */
    private int leftDigCount = 0;
    /**
     * Cleared when a scan starts and set by the scan callback on a match; the ten-second timeout
     * reads it to decide whether to report that the collar was not found.
     */
    private boolean hasCollar = false;
    /**
     * Created in onCreate, so its runnables run on the main thread; it holds the pending scan
     * timeout, which is removed when the collar is found or the activity stops.
     */
    private Handler mStopBLE_ScanHandler;

    /**
     * 搜尋項圈的藍芽訊號
     */
    private BluetoothAdapter.LeScanCallback mScanCollarCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // getName() may be null for devices that do not advertise a name; those are skipped on
            // the next check before any string work.
            String deviceName = device.getName();
            LogUtils.d("--- mScanCollarCallback.onLeScan(): deviceName=" + deviceName);
            if (deviceName == null) return;
            try {
                // Only devices whose name contains this fixed substring go on to the address
                // comparison; all others are ignored silently.
                if (deviceName.contains("alronix")) {
                    String deviceAddress = device.getAddress();
                    LogUtils.d("################ mScanCollarCallback.onLeScan(): deviceAddress=" + deviceAddress);
                    // Example: "AA:BB:CC:DD:EE:FF" splits into six parts and joins to
                    // "AABBCCDDEEFF". An address with fewer than six parts throws an index
                    // exception, which the outer catch logs.
                    String[] macAddressArray = deviceAddress.split(":");
                    String macid = macAddressArray[0] + macAddressArray[1] + macAddressArray[2] + macAddressArray[3] + macAddressArray[4] + macAddressArray[5];
                    LogUtils.d("################ mScanCollarCallback.onLeScan(): macid=" + macid + ", collarID=" + collarID);
                    // String equality is case-sensitive, so collarID has to use the same letter
                    // case as the adapter's address; a null collarID never matches.
                    if (macid.equals(collarID)) {
                        LogUtils.i("--- mScanCollarCallback.onLeScan(): Has Collar , then stop Scanning Collar !");
                        hasCollar = true;
                        try {
                            // Removing the pending timeout keeps it from stopping the scan again
                            // and from showing the "collar not found" toast after a successful
                            // match.
                            if (mStopBLE_ScanHandler != null) {
                                mStopBLE_ScanHandler.removeMessages(0);
                                mStopBLE_ScanHandler.removeCallbacksAndMessages(null);
                            }
                        } catch (Exception e) {
                            //隱藏
                        }
                        // Scanning stops at the first match, so later advertisements from the same
                        // collar cannot send a second open-chest request.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.cancelDiscovery();
                            bluetoothAdapter.stopLeScan(mScanCollarCallback);
                        }
                        // Without a network connection the dig ends here: the dialog closes and no
                        // request is sent.
                        if (UI_Utils.checkNetworkConnectStatus(BasicMapActivity.this)) {
                            doOpenChestTask(nearPointData.id, nearPointData.chest_id);
                        } else if (digChestDialog != null) {
                            digChestDialog.dismiss();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches everything thrown inside the callback, so a failure is logged and does
                // not escape into the Bluetooth stack.
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything in onCreate sits in one try block, so an exception partway leaves every later
        // field unset and only logs the error.
        LogUtils.d("--- onCreate(): BuildConfig.DEBUG=false");
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.basic_map_activity);
            // getStringExtra returns null when the extra is missing; both values are then sent as
            // null in the API calls.
            collarID = getIntent().getStringExtra("collarID");
            petID = getIntent().getStringExtra("petID");
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            // The map arrives later through onMapReady; until then mMap is null, which is why the
            // location and marker code checks it before use.
            mapFragment.getMapAsync(this);
            // One non-cancellable dialog is reused for the no-digs, no-prize and has-prize
            // messages; each use swaps in its own layout after show().
            hasOrNoPrizeDialog = new AlertDialog.Builder(this).setCancelable(false).create();

            // Non-cancellable, so the dig dialog closes only through the code paths that dismiss
            // it: a found collar, a timeout, a server reply or stopAction.
            digChestDialog = new DigChestDialog(this);
            digChestDialog.setCancelable(false);
            ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
            ImageView btnChest = (ImageView) findViewById(R.id.btn_chest);
            btnCompass = (ImageView) findViewById(R.id.btn_compass);
            imgArraw = (ImageView) findViewById(R.id.img_arraw_inditcator);
            distancetxt = (TextView) findViewById(R.id.distance);  //distance to chest

            chesttxt = (TextView) findViewById(R.id.chesttxt);
            // Shows the remaining dig count; doGetLeftDigCountTask writes it.
            wabaocounttxt = (TextView) findViewById(R.id.wabaocounttxt);// 挖取次數
            imgChest = (ImageView) findViewById(R.id.chestimg);
            imgChestInditcator = (ImageView) findViewById(R.id.img_chest_inditcator);

            btnBack.setOnClickListener(this);
            btnChest.setOnClickListener(this);
            btnCompass.setOnClickListener(this);
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Bound to the main looper because onCreate runs on the main thread.
            mStopBLE_ScanHandler = new Handler();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored here.
        if (requestCode == REQUEST_CODE_PERMISSIONS_LOCATION) {
            // A denial, an interrupted request (empty arrays), or a result whose first entry is not
            // fine location, closes the activity because the map depends on location.
            if (grantResults.length > 0 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A map that was ready before the grant skipped its listeners; set them now.
                if (mMap != null) onMapReady(mMap);
                // Registers location updates now that the grant exists; onResume does not run
                // again for this result, so this is where updates start after a first-time grant.
                initLocationService();
            } else {
                LogUtils.d("------ onRequestPermissionsResult(): No Location Permission");
                stopAction();
                finish();
            }
        }
    }

    /**
     * Verify that a location permission has been granted.
     */
    private void verifyPermission() {
        // A prompt appears only when both fine and coarse are missing; holding either one goes
        // straight to initLocationService.
        if (ActivityCompat.checkSelfPermission(BasicMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(BasicMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation text is passed with the
            // same permission and request code, so the answer still arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(BasicMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                String permisssionStrings = getResources().getString(R.string.Permission_Req_LOCATION);
                UI_Utils.showPermisssionRequestDialog(BasicMapActivity.this, permisssionStrings, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS_LOCATION);
            } else {
                ActivityCompat.requestPermissions(BasicMapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS_LOCATION);
            }
        } else {
            initLocationService();
        }
    }

    @Override
    protected void onResume() {
        // Each resume reloads the dig count and restarts location updates, undoing what stopAction
        // did in onPause.
        try {
            LogUtils.d("--- onResume()");
            super.onResume();
            // If this combined status check fails, nothing starts: no dig count request and no
            // location updates.
            if (UI_Utils.checkAll_Network_Bluetooth_GPS_Status(this)) {
                // Runs in parallel with the location startup; the marker icons depend on whichever
                // value of leftDigCount is present when the near-chest reply arrives.
                doGetLeftDigCountTask();
                // Below Android 6.0 permissions are granted at install time, so no runtime check
                // is needed.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    verifyPermission();
                } else {
                    initLocationService();
                }
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        try {
            LogUtils.d("-------- onPause()");
            // Called before super.onPause so that location updates, scans and pending calls end
            // before the activity leaves the foreground.
            stopAction();
            super.onPause();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onStop() {
        try {
            LogUtils.d("-------- onStop()");
            // stopAction can run up to three times in one teardown (pause, stop, destroy); its
            // null checks and per-step try blocks keep the repeats harmless.
            stopAction();
            super.onStop();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("-------- onDestroy()");
        // Last cleanup pass before the activity is destroyed.
        stopAction();
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key is blocked with a toast; only the on-screen back button leaves this
        // screen.
        LogUtils.w("### onBackPressed(): no effect !");
        Toast.makeText(BasicMapActivity.this, getResources().getString(R.string.backpress_btn_not_allow_in_dig), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each resource is released in its own try block so that a failure in one step does not skip
     * the rest.
     */
    private void stopAction() {
        LogUtils.d("### --- stopAction() ");
        try {
            if (mMap != null) {
                // Removes every marker; they are rebuilt from the next near-chest reply.
                mMap.clear();
            }
            if (locationManager != null) {
                // Both provider registrations use this same listener, so one call removes them
                // both.
                locationManager.removeUpdates(this);
            }
            // Stops the LE scan and removes the pending ten-second timeout.
            scanCollarDevice(false);
        } catch (Exception e) {
            //隱藏
        }
        try {
            if (mStopBLE_ScanHandler != null) {
                mStopBLE_ScanHandler.removeCallbacksAndMessages(null);
                mStopBLE_ScanHandler.removeMessages(0);
            }
        } catch (Exception e) {
            //隱藏
        }
        try {
            // Cancels in-flight open-chest and prize requests so that their replies do not open
            // dialogs after the screen has gone.
            if (callGetRandomChest != null) {
                callGetRandomChest.cancel();
            }
        } catch (Exception e) {
            //隱藏
        }

        try {
            if (callGetPrize != null) {
                callGetPrize.cancel();
            }
        } catch (Exception e) {
            //隱藏
        }

        try {
            if (digChestDialog != null) {
                digChestDialog.dismiss();
            }
        } catch (Exception e) {
            //隱藏
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.d("--- onClick()");
        try {
            // The back button works offline; every other button returns silently when the network
            // check fails.
            if (v.getId() == R.id.btn_back) {
                //do nothing and allow to back
            } else {
                if (!UI_Utils.checkNetworkConnectStatus(this)) return;
            }
            Intent intent;
            switch (v.getId()) {
                case R.id.btn_back:
                    LogUtils.d("------ onClick(): btn_back");
                    stopAction();
                    finish();
                    break;
                case R.id.btn_chest:
                    LogUtils.d("------ onClick(): btn_chest");
                    // Opens the prize grid screen; this activity stays underneath it.
                    intent = new Intent(BasicMapActivity.this, GridPrizeActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_compass:
                    LogUtils.d("------ onClick(): btnCompass for show Inditcator !");
                    // Shows the nearest-chest indicator for three seconds using the last distance
                    // and direction already written to it.
                    showChestInditcator(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the indicator layout and hides it after seconds * 1000 ms; for example 3 gives a 3000
     * ms delay. Each call posts its own hide, so repeated taps within the window hide it when the
     * first delay ends.
     */
    private void showChestInditcator(int seconds) {
        try {
            // With no digs left the indicator stays hidden, which covers both the compass button
            // and the automatic display after a chest lookup.
            if (leftDigCount <= 0) {
                LogUtils.d("### --- leftDigCount=0, so no showChestInditcator ! ");
                return;
            }
            final LinearLayout chestIndicatorLinearLayout = (LinearLayout) findViewById(R.id.chest_indicator_linearlayout);
            chestIndicatorLinearLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("------ chestIndicatorLinearLayout.setVisibility(View.GONE)");
                    chestIndicatorLinearLayout.setVisibility(View.GONE);
                }
            }, seconds * 1000);
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showErrorMessage(this, e.getMessage());
        }
    }

    /**
     * Keeps the zoom at 17 or above and holds the camera on the user. Example: a pinch to 15.5
     * sets currentZoom to 17 and animates back to the user at 17; the next callback reports 17,
     * which equals currentZoom, so nothing more happens. A zoom to 19 is kept and recentred.
     */
    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                try {
                    LogUtils.d("------ onCameraChange(): position=" + position);
                    // Only a zoom change leads to an animation, which prevents the callback from
                    // re-triggering itself on the camera move it starts.
                    if (currentZoom != position.zoom) {
                        if (position.zoom >= 17) {
                            currentZoom = position.zoom;
                        } else {
                            //縮放下限為17
                            currentZoom = 17;
                        }
                        // Before the first fix the zoom is still recorded, but the camera is not
                        // moved.
                        if (my_location_latLng != null) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(my_location_latLng, currentZoom));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        LogUtils.d("--- onMarkerClick()");
        if (nearPointInfoResult == null || nearPointInfoResult.data == null) {
            LogUtils.e("nearPointInfoResult==null || nearPointInfoResult.data==null !!! ");
            return false;
        }
        try {
            LatLng markerlatLng = marker.getPosition();
            //檢查點座標是否存在
            //之前已連接到web api得到的寶箱點座標是存在記憶體變數中的
            for (int i = 0; i < nearPointInfoResult.data.size(); i++) {
                // Comparison is exact, so a marker matches only when its position holds exactly
                // the chest's stored coordinates. If no entry matches, nearPointData keeps the
                // chest from an earlier tap.
                if (nearPointInfoResult.data.get(i).longitude == markerlatLng.longitude && nearPointInfoResult.data.get(i).latitude == markerlatLng.latitude) {
                    nearPointData = nearPointInfoResult.data.get(i);
                    break;
                }
            }
            if (nearPointData != null) {
                if (my_location_latLng != null) {
                    // Longitude is passed before latitude for both points. Example: 32.5 or 50.0
                    // leads to the dig path, while 50.1 or exactly 0 shows the range message.
                    double myLoctionDistance = Utils.GetDistance(my_location_latLng.longitude, my_location_latLng.latitude, nearPointData.longitude, nearPointData.latitude);
                    //只允許挖取50公尺內的寶箱
                    if (myLoctionDistance <= 50 && myLoctionDistance > 0) {
                        //檢查挖寶次數是否存在
                        if (leftDigCount > 0) {
                            LogUtils.d("------ digChestDialog.show()");
                            //挖寶時，要先開啟手機藍芽，用來搜尋項圈
                            if (UI_Utils.checkBluetoothStatus(this)) {
                                try {
                                    if (digChestDialog != null) {
                                        // The dialog receives the chest id; scanning starts right
                                        // after it, and the found collar, the timeout or a server
                                        // reply closes it.
                                        digChestDialog.show(nearPointData.chest_id);
                                    }
                                } catch (Exception e) {
                                    //隱藏
                                }
                                //先把藍芽開啟，再開始搜尋
                                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter != null) {
                                    // The scan starts right after enable() is requested, without
                                    // waiting for the adapter to finish turning on.
                                    bluetoothAdapter.enable();
                                    scanCollarDevice(true);
                                }
                            }
                        } else {
                            // No digs left: the shared dialog shows the no-prize layout instead of
                            // starting a scan.
                            LogUtils.d("------ nobaowudialog: hasOrNoPrizeDialog.show()");
                            try {
                                if (hasOrNoPrizeDialog != null) {
                                    hasOrNoPrizeDialog.show();
                                }
                                // The layout is set after show(), because showing an AlertDialog
                                // installs its default content and would replace an earlier
                                // setContentView.
                                final Window window = hasOrNoPrizeDialog.getWindow();
                                window.setContentView(R.layout.basic_map_no_prize_dialog);
                                window.setGravity(Gravity.CENTER);
                                View btnclose = window.findViewById(R.id.pop_close);
                                // The close button dismisses both dialogs, whichever of them is
                                // showing.
                                btnclose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            if (digChestDialog != null && digChestDialog.isShowing()) {
                                                digChestDialog.dismiss();
                                            }
                                            if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                                                hasOrNoPrizeDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            LogUtils.e(e.getMessage(), e);
                                        }
                                        LogUtils.d("------ digChestDialog.dismiss() and hasOrNoPrizeDialog.dismiss()");
                                    }
                                });
                            } catch (Exception e) {
                                LogUtils.e(e.getMessage(), e);
                            }
                        }

                    } else {
                        // Out of range, or a distance of zero, gives a non-cancellable message
                        // instead of a dig.
                        UI_Utils.showMessageDialog2(this, getResources().getString(R.string.basic_map_dig_treasure_range_limit), false);
                        LogUtils.d("------ 只可以挖取五十公尺內的寶箱");

                    }
                }
            }
            // After every handled tap the camera snaps back to the user at the current zoom,
            // undoing any move the tap caused.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(my_location_latLng, currentZoom));
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showMessageDialog2(this, "", false);
        }
        return true;
    }

    /**
     * Starts location updates and tries the last known fix for an immediate position. It shows a
     * waiting dialog first; the nearest-chest handler hides it on success.
     */
    private void initLocationService() {
        LogUtils.d("--- initLocationService()");
        UI_Utils.showWaitingDialog(this, true, 0);
        try {
            if (mMap != null) {
                // Old markers are removed before a new fix loads fresh ones.
                mMap.clear();
            }
            // A missing LocationManager leaves the waiting dialog shown and starts nothing.
            if (locationManager == null) return;

            // The permission check has to come right before requestLocationUpdates; without either
            // permission nothing is registered.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Network and GPS both feed onLocationChanged, so whichever provider reports first
            // moves the camera and reloads chests.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_MINI_UPDATE_TIME_MS, GPS_MINI_UPDATE_DISTANCE_METER, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MINI_UPDATE_TIME_MS, GPS_MINI_UPDATE_DISTANCE_METER, this);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Picks the best enabled provider for fine accuracy, only to read its cached last fix.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            LogUtils.d("##### bestProvider=" + bestProvider);
            // A null last fix makes getLocation show the "no location" message until a live update
            // arrives.
            Location location = locationManager.getLastKnownLocation(bestProvider);
            getLocation(location);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Every fix recentres the camera and, when online, reloads the nearby chests, so the marker
     * set follows the user as they move.
     */
    private void getLocation(Location location) {
        try {
            LogUtils.i("-------");
            // Both a null fix and a map that is not ready yet show the pop_msg notice; the
            // location is not stored in either case.
            if (location != null && mMap != null) {
                my_location_latLng = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(my_location_latLng, currentZoom));
                if (UI_Utils.checkNetworkConnectStatus(this)) {
                    // Offline, the position is still stored and the camera moved, but the markers
                    // are not refreshed.
                    doGetAllNearChestTask();
                }
                TextView pop_msg = (TextView) findViewById(R.id.pop_msg_textview);
                pop_msg.setVisibility(View.GONE);
            } else {
                TextView pop_msg = (TextView) findViewById(R.id.pop_msg_textview);
                pop_msg.setVisibility(View.VISIBLE);
                LogUtils.i("###### Get Location is Null");
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtils.d("######------------------------------ onLocationChanged(): Longitude=" + location.getLongitude() + ", Latitude=" + location.getLatitude());
        // Live updates take the same path as the initial last-known fix.
        getLocation(location);
    }

    @Override
    public void onProviderDisabled(String arg0) {
        LogUtils.d("--- onProviderDisabled(): arg0=" + arg0);
        try {
            // Only the GPS provider being turned off prompts the user; a disabled network provider
            // is just logged.
            if (arg0 != null && arg0.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                LogUtils.d("------ 請打開GPS並重新進入尋寶");
                UI_Utils.showMessageDialog2(this, getResources().getString(R.string.basic_map_open_gps_and_reenter_dig_treasure), false);
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onProviderEnabled(String arg0) {
        LogUtils.d("@@@@@@ onProviderEnabled(): arg0=" + arg0);
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        LogUtils.d(arg0 + "-" + arg1);
    }

    @SuppressWarnings("deprecation")
    private void scanCollarDevice(final boolean enable) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtils.e("bluetoothAdapter=null, not support Bluetooth !");
            return;
        }
        try {
            if (enable) {
                // Cleared before the scan starts so that the timeout sees only this scan's result.
                hasCollar = false;
                bluetoothAdapter.startLeScan(mScanCollarCallback);
                LogUtils.d("------- Start bluetoothAdapter.startLeScan(mScanCollarCallback");
                // 指定十秒後,沒有發現就停止發現
                mStopBLE_ScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The timeout stops the scan whether or not the collar was found; a found
                        // collar has already removed this runnable.
                        bluetoothAdapter.stopLeScan(mScanCollarCallback);

                        LogUtils.d("------- Stop bluetoothAdapter.stopLeScan(mScanCollarCallback, hasCollar=" + hasCollar);

                        // Only a failed search closes the dig dialog and shows the retry toast.
                        if (!hasCollar) {
                            try {
                                LogUtils.w("--- Collar Not Found so cannot Digging !");
                                if (digChestDialog != null && digChestDialog.isShowing()) {
                                    digChestDialog.dismiss();
                                }
                            } catch (Exception e) {
                                //隱藏
                            }
                            // Joins the retry text with the reason in brackets on a second line.
                            String msg = getResources().getString(R.string.retry_again) + "\n(" + getResources().getString(R.string.basic_map_collar_not_exist_cannot_dig) + ")";//myCollar NotFound so cannot dig !
                            Toast.makeText(BasicMapActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 10000L);
            } else {
                LogUtils.d("------- Stop scanCollarDevice(): bluetoothAdapter.stopLeScan(mScanCollarCallback) and Stop mStopBLE_ScanHandler");
                try {
                    if (mStopBLE_ScanHandler != null) {
                        // removeCallbacksAndMessages(null) removes every pending item, including
                        // the timeout runnable, so nothing fires after a manual stop.
                        mStopBLE_ScanHandler.removeMessages(0);
                        mStopBLE_ScanHandler.removeCallbacksAndMessages(null);
                    }
                } catch (Exception e) {
                    //隱藏
                }
                // Stopping a scan that is not running is allowed here, since stopAction calls this
                // on every teardown.
                bluetoothAdapter.stopLeScan(mScanCollarCallback);
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * 如果有挖到獎品，請求伺服器取得寶物資料。
     *
     * @param returnData
     */
    private void doGetPrizeTask(String returnData, final String prizeName) {
        // Looks up the prize with the id from the open-chest reply, sending the stored user id and
        // token, and shows the prize dialog with the given name.
        LogUtils.d("------");
        try {

            callGetPrize = APIClient.getServiceInstance(this).getPrizeByID_UserID(returnData, UI_Utils.getUserInfoInPreferencesByName("userid", BasicMapActivity.this), UI_Utils.getUserInfoInPreferencesByName("token", BasicMapActivity.this));
            if (callGetPrize.isCanceled()) {
                LogUtils.w("### callGetPrize cancel !");
                return;
            }
            // Retrofit on Android runs these callbacks on the main thread, so they can touch views
            // and dialogs directly.
            callGetPrize.enqueue(new Callback<PrizeResult>() {
                @Override
                public void onResponse(Call<PrizeResult> call, Response<PrizeResult> response) {
                    if (response.isSuccessful()) {
                        final PrizeResult prizeResult = response.body();
                        // A successful HTTP status can still carry success=false in its body; that
                        // case closes both dialogs and shows the server's message.
                        if (prizeResult.result.success) {
                            // Only the first prize item is shown and shared; an empty list closes
                            // the dig dialog without a message.
                            if (prizeResult.data != null && !prizeResult.data.isEmpty()) {
                                try {
                                    if (hasOrNoPrizeDialog != null) {
                                        hasOrNoPrizeDialog.show();
                                    }
                                    LogUtils.d("--- Has Prize ");
                                    final Window window = hasOrNoPrizeDialog.getWindow();
                                    window.setContentView(R.layout.basic_map_has_prize_dialog);
                                    window.setGravity(Gravity.CENTER);
                                    // These fields now point at views inside the dialog instead of
                                    // the activity layout, and they stay that way for the rest of
                                    // the activity's life.
                                    chesttxt = (TextView) window.findViewById(R.id.chesttxt);
                                    imgChest = (ImageView) window.findViewById(R.id.chestimg);
                                    try {
                                        // A failed image load is only logged; the name and share
                                        // button are still set.
                                        Picasso.with(BasicMapActivity.this).load(prizeResult.data.get(0).avatarPath).into(imgChest);
                                    } catch (Exception e) {
                                        LogUtils.e("### Exception: " + e.getMessage(), e);
                                    }
                                    chesttxt.setText(prizeName);
                                    View btnclose = window.findViewById(R.id.pop_close);
                                    // The close button doubles as a share action: it opens
                                    // ShareActivity with the first prize under "baowudata" and the
                                    // pet id, then closes this dialog.
                                    btnclose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LogUtils.d("--- Share Chest With Others");
                                            Intent mShareIntent = new Intent(BasicMapActivity.this, ShareActivity.class);
                                            mShareIntent.putExtra("baowudata", prizeResult.data.get(0));
                                            mShareIntent.putExtra("petID", petID);
                                            startActivity(mShareIntent);
                                            if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                                                hasOrNoPrizeDialog.dismiss();
                                            }
                                        }
                                    });

                                    // The dig dialog is closed in a posted runnable, after the
                                    // prize dialog has been set up.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtils.d("--- Has Prize, digChestDialog.dismiss()");
                                            try {
                                                if (digChestDialog != null && digChestDialog.isShowing()) {
                                                    digChestDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                LogUtils.e(e.getMessage(), e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    LogUtils.e(e.getMessage(), e);
                                    UI_Utils.showErrorMessage(BasicMapActivity.this, e.getMessage());
                                }
                            } else {
                                // No prize items: only the dig dialog closes and no message
                                // appears.
                                LogUtils.e("### --- prizeResult.data=null");
                                if (digChestDialog != null && digChestDialog.isShowing()) {
                                    digChestDialog.dismiss();
                                }
                            }
                        } else {
                            if (digChestDialog != null && digChestDialog.isShowing()) {
                                digChestDialog.dismiss();
                            }
                            if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                                hasOrNoPrizeDialog.dismiss();
                            }
                            UI_Utils.showErrorMessage(BasicMapActivity.this, prizeResult.result.message);
                        }
                    } else {
                        /**
                         * 此為網路正常連接，但是如下狀況：
                         * 4xx - 我們在客戶端引起的錯誤
                         * 5xx - 伺服器所引起的錯誤
                         */
                        if (digChestDialog != null && digChestDialog.isShowing()) {
                            digChestDialog.dismiss();
                        }
                        if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                            hasOrNoPrizeDialog.dismiss();
                        }
                        // Example: a 404 reply with message "Not Found" gives "Not Found(404)"
                        // under the retry text.
                        String errString = response.message() + "(" + response.code() + ")";
                        String msg = getResources().getString(R.string.http_request_failed_retry) + "\n" + errString;
                        UI_Utils.showMessageDialog2(BasicMapActivity.this, msg, false);
                        LogUtils.e("Failed: " + errString);
                    }
                }

                @Override
                public void onFailure(Call<PrizeResult> call, Throwable t) {
                    if (digChestDialog != null && digChestDialog.isShowing()) {
                        digChestDialog.dismiss();
                    }
                    if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                        hasOrNoPrizeDialog.dismiss();
                    }
                    // Transport failures, including cancellation, show the throwable's message in
                    // a non-cancellable dialog.
                    UI_Utils.showMessageDialog2(BasicMapActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showErrorMessage(this, e.getMessage());
        }
    }

    /*   挖出寶箱時，送出(寶箱點的pointId, 寶箱id)給API */
    private void doOpenChestTask(String point_id_pk, String chest_id_pk) {
        // Sends the chest point id, chest id, token and collar id; the reply decides between a
        // prize lookup and a plain message.
        LogUtils.d("------ point_id_pk=" + point_id_pk + ", chest_id_pk=" + chest_id_pk);
        try {
            callGetRandomChest = APIClient.getServiceInstance(this).getRandomChest(point_id_pk, chest_id_pk, UI_Utils.getUserInfoInPreferencesByName("token", this), collarID);
            if (callGetRandomChest.isCanceled()) {
                LogUtils.w("#### callGetRandomChest cancel !");
                return;
            }
            callGetRandomChest.enqueue(new Callback<RandomChestDataResult>() {
                @Override
                public void onResponse(Call<RandomChestDataResult> call, Response<RandomChestDataResult> response) {
                    if (response.isSuccessful()) {
                        RandomChestDataResult randomChestDataResult = response.body();
                        // A reply with success=true but no data is handled like a failure, using
                        // result.message.
                        if (randomChestDataResult.result.success && randomChestDataResult.data != null) {
                            // A non-null returnData is taken as a prize id and returnString as its
                            // display name; both are passed on to doGetPrizeTask.
                            if (randomChestDataResult.data.returnData != null) {
                                // 如果有挖到獎品，請求伺服器取得寶物資料。
                                if (UI_Utils.checkNetworkConnectStatus(BasicMapActivity.this)) {
                                    doGetPrizeTask(randomChestDataResult.data.returnData, randomChestDataResult.data.returnString);
                                } else if (digChestDialog != null) {
                                    digChestDialog.dismiss();
                                }
                            } else {
                                // No prize id: the shared dialog shows returnString in its message
                                // layout, and its close button dismisses both dialogs.
                                LogUtils.e("--- randomChestDataResult.data.returnData == null");
                                try {
                                    if (hasOrNoPrizeDialog != null) {
                                        hasOrNoPrizeDialog.show();
                                    }
                                    final Window window = hasOrNoPrizeDialog.getWindow();
                                    // As with the other layouts, the content is swapped only after
                                    // show().
                                    window.setContentView(R.layout.basic_map_has_or_no_prize_dialog);
                                    window.setGravity(Gravity.CENTER);
                                    TextView showMsg = (TextView) window.findViewById(R.id.content);
                                    showMsg.setText(randomChestDataResult.data.returnString);
                                    View btnclose = window.findViewById(R.id.pop_close);
                                    btnclose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                if (digChestDialog != null && digChestDialog.isShowing()) {
                                                    digChestDialog.dismiss();
                                                }
                                                if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                                                    hasOrNoPrizeDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                LogUtils.e(e.getMessage(), e);
                                            }
                                            LogUtils.d("--- digChestDialog and hasOrNoPrizeDialog dismiss");
                                        }
                                    });
                                } catch (Exception e) {
                                    LogUtils.e(e.getMessage(), e);
                                }
                            }
                        } else {
                            if (digChestDialog != null && digChestDialog.isShowing()) {
                                digChestDialog.dismiss();
                            }
                            if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                                hasOrNoPrizeDialog.dismiss();
                            }
                            // The failure branch closes any open dialog before showing the
                            // server's message.
                            UI_Utils.showErrorMessage(BasicMapActivity.this, randomChestDataResult.result.message);
                        }
                    } else {
                        /**
                         * 此為網路正常連接，但是如下狀況：
                         * 4xx - 我們在客戶端引起的錯誤
                         * 5xx - 伺服器所引起的錯誤
                         */
                        if (digChestDialog != null && digChestDialog.isShowing()) {
                            digChestDialog.dismiss();
                        }
                        if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                            hasOrNoPrizeDialog.dismiss();
                        }
                        String errString = response.message() + "(" + response.code() + ")";
                        String msg = getResources().getString(R.string.http_request_failed_retry) + "\n" + errString;
                        UI_Utils.showMessageDialog2(BasicMapActivity.this, msg, false);
                        LogUtils.e("Failed: " + errString);
                    }
                }

                @Override
                public void onFailure(Call<RandomChestDataResult> call, Throwable t) {
                    if (digChestDialog != null && digChestDialog.isShowing()) {
                        digChestDialog.dismiss();
                    }
                    if (hasOrNoPrizeDialog != null && hasOrNoPrizeDialog.isShowing()) {
                        hasOrNoPrizeDialog.dismiss();
                    }
                    UI_Utils.showMessageDialog2(BasicMapActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showErrorMessage(this, e.getMessage());
        }
    }

    /**
     * Fetches the remaining dig count for this collar and pet and writes it to leftDigCount and
     * the counter text. A waiting dialog is shown before the request; it is hidden here only when
     * building the request throws.
     */
    private void doGetLeftDigCountTask() {
        LogUtils.d("------ ");
        try {
            UI_Utils.showWaitingDialog(this, true, 0);
            APIClient.getServiceInstance(this).getLeftDigCount(UI_Utils.getUserInfoInPreferencesByName("token", this), collarID, petID).enqueue(new Callback<LeftDigCountResult>() {
                @Override
                public void onResponse(Call<LeftDigCountResult> call, Response<LeftDigCountResult> response) {
                    if (response.isSuccessful()) {
                        LeftDigCountResult leftDigCountResult = response.body();
                        if (leftDigCountResult.result.success) {
                            if (leftDigCountResult.data != null) {
                                try {
                                    // Example: "3" gives 3. A non-numeric value is logged and the
                                    // previous count stays, and the text below still shows that
                                    // old count.
                                    leftDigCount = Integer.parseInt(leftDigCountResult.data);
                                } catch (Exception e) {
                                    LogUtils.e("### Exception: " + e.getMessage(), e);
                                }
                                // Text is prefix string + count + suffix string.
                                wabaocounttxt.setText(getResources().getString(R.string.basic_map_dig_treasure_remain_times1) + leftDigCount + getResources().getString(R.string.basic_map_dig_treasure_remain_times2));
                                LogUtils.d("------ leftDigCount=" + leftDigCount);
                            } else {
                                LogUtils.e("### --- leftDigCountResult.data=null !");
                            }
                        } else {
                            UI_Utils.showErrorMessage(BasicMapActivity.this, leftDigCountResult.result.message);
                        }
                    } else {
                        /**
                         * 此為網路正常連接，但是如下狀況：
                         * 4xx - 我們在客戶端引起的錯誤
                         * 5xx - 伺服器所引起的錯誤
                         */
                        String errString = response.message() + "(" + response.code() + ")";
                        String msg = getResources().getString(R.string.http_request_failed_retry) + "\n" + errString;
                        UI_Utils.showMessageDialog2(BasicMapActivity.this, msg, false);
                        LogUtils.e("Failed: " + errString);
                    }
                }

                @Override
                public void onFailure(Call<LeftDigCountResult> call, Throwable t) {
                    UI_Utils.showMessageDialog2(BasicMapActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showWaitingDialog(this, false, 0);
        }
    }

    /**
     * Queries the server for chests around the current position and redraws every marker, then
     * chains the nearest-chest lookup.
     */
    private void doGetAllNearChestTask() {
        try {
            LogUtils.d("------ ");
            if (my_location_latLng == null) {//無法定位，就不繼續連接，因為沒意義。
                LogUtils.w("#### myLocationLatLng is null, so can not get near chest !!! ");
                return;
            }
            //呼叫網頁API，查詢周邊的所有寶箱位置
            APIClient.getServiceInstance(this).getNearPointChest(UI_Utils.getUserInfoInPreferencesByName("token", this), collarID, "" + my_location_latLng.longitude, "" + my_location_latLng.latitude, "1000").enqueue(new Callback<NearPointResult>() {
                @Override
                public void onResponse(Call<NearPointResult> call, Response<NearPointResult> response) {
                    if (response.isSuccessful()) {
                        // Stored before the success check, so onMarkerClick reads this reply even
                        // when its success flag is false.
                        nearPointInfoResult = response.body();
                        if (nearPointInfoResult.result.success) {
                            if (nearPointInfoResult.data != null) {
                                if (mMap != null) {
                                    // Old markers are cleared before the new set is drawn, so
                                    // chests that dropped out of the reply disappear.
                                    mMap.clear();
                                }
                                if (mMap != null) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(my_location_latLng, currentZoom));
                                }

                                /*** 重新在地圖上標記 ***/
                                for (int i = 0; i < nearPointInfoResult.data.size(); i++) {
                                    // LatLng takes latitude first, the opposite order to the
                                    // request arguments above.
                                    LatLng ll = new LatLng(Double.valueOf(nearPointInfoResult.data.get(i).latitude), Double.valueOf(nearPointInfoResult.data.get(i).longitude));
                                    // The icon reflects the dig count at the moment this reply
                                    // arrives; a count that comes back later does not redraw the
                                    // icons.
                                    if (leftDigCount > 0) {  //有挖寶次數
                                        if (mMap != null) {
                                            mMap.addMarker(new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.chest_1_normal)));
                                        }
                                    } else {  //無挖寶次數
                                        if (mMap != null) {
                                            mMap.addMarker(new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.chest_disable)));
                                        }
                                    }
                                }
                                // Runs only after a successful marker reload, when
                                // my_location_latLng is already set.
                                doGetOneNearChestInditcator();
                            } else {
                                LogUtils.e("### --- nearPointInfoResult.data=null !");
                            }
                        } else {
                            UI_Utils.showErrorMessage(BasicMapActivity.this, nearPointInfoResult.result.message);
                        }
                    } else {
                        /**
                         * 此為網路正常連接，但是如下狀況：
                         * 4xx - 我們在客戶端引起的錯誤
                         * 5xx - 伺服器所引起的錯誤
                         */
                        String errString = response.message() + "(" + response.code() + ")";
                        String msg = getResources().getString(R.string.http_request_failed_retry) + "\n" + errString;
                        UI_Utils.showMessageDialog2(BasicMapActivity.this, msg, false);
                        LogUtils.e("Failed: " + errString);
                    }
                }

                @Override
                public void onFailure(Call<NearPointResult> call, Throwable t) {
                    UI_Utils.showMessageDialog2(BasicMapActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showErrorMessage(this, e.getMessage());
        }
    }

    /**
     * Asks the server for the single nearest chest, then fills in the arrow, icon and distance
     * text and shows the indicator for three seconds.
     */
    private void doGetOneNearChestInditcator() {
        LogUtils.d("------ ");
        try {
            //呼叫網頁API，取得最近寶箱的方向與座標，並顯示提示幾秒
            APIClient.getServiceInstance(this).getOnePointChest(UI_Utils.getUserInfoInPreferencesByName("token", this), collarID, "" + my_location_latLng.longitude, "" + my_location_latLng.latitude).enqueue(new Callback<OnePointResult>() {
                @Override
                public void onResponse(Call<OnePointResult> call, Response<OnePointResult> response) {
                    if (response.isSuccessful()) {
                        OnePointResult onePointResult = response.body();
                        if (onePointResult.result.success) {
                            if (onePointResult.data != null) {
                                // The distance is computed on the device from both coordinates;
                                // the server supplies only the chest position and direction.
                                double distance = Utils.GetDistance(my_location_latLng.longitude, my_location_latLng.latitude, onePointResult.data.longitude, onePointResult.data.latitude);
                                LogUtils.d("------ Near Chest Distance(m)=" + distance + ", onePointResult=" + onePointResult);
                                int aroundImg = -1;
                                // Direction letters map to arrows: "E" to right, "W" to left, "N"
                                // to top, "S" to bottom. Any other value keeps the previous arrow.
                                if ("E".equals(onePointResult.data.from_where)) {
                                    aroundImg = R.drawable.right;
                                } else if ("W".equals(onePointResult.data.from_where)) {
                                    aroundImg = R.drawable.left;
                                } else if ("N".equals(onePointResult.data.from_where)) {
                                    aroundImg = R.drawable.top;
                                } else if ("S".equals(onePointResult.data.from_where)) {
                                    aroundImg = R.drawable.buttom;
                                }
                                if (aroundImg != -1) {
                                    imgArraw.setBackgroundResource(aroundImg);
                                }
                                imgChestInditcator.setBackgroundResource(R.drawable.chest_1_normal);
                                // The raw double is concatenated between the two strings, so it
                                // appears with all its decimal places.
                                distancetxt.setText(getResources().getString(R.string.basic_map_dig_treasure_from_the_next_chest1) + distance + getResources().getString(R.string.basic_map_dig_treasure_from_the_next_chest2));
                                // Hides the waiting dialog shown by initLocationService and
                                // doGetLeftDigCountTask; failure paths in this chain leave it to
                                // other code.
                                UI_Utils.showWaitingDialog(BasicMapActivity.this, false, 0);
                                // The indicator appears only when leftDigCount is above zero at
                                // this moment.
                                showChestInditcator(3);
                            } else {
                                LogUtils.e("### --- onePointResult.data=null !");
                            }
                        } else {
                            UI_Utils.showErrorMessage(BasicMapActivity.this, onePointResult.result.message);
                        }
                    } else {
                        /**
                         * 此為網路正常連接，但是如下狀況：
                         * 4xx - 我們在客戶端引起的錯誤
                         * 5xx - 伺服器所引起的錯誤
                         */
                        String errString = response.message() + "(" + response.code() + ")";
                        String msg = getResources().getString(R.string.http_request_failed_retry) + "\n" + errString;
                        UI_Utils.showMessageDialog2(BasicMapActivity.this, msg, false);
                        LogUtils.e("Failed: " + errString);
                    }
                }

                @Override
                public void onFailure(Call<OnePointResult> call, Throwable t) {
                    UI_Utils.showMessageDialog2(BasicMapActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            UI_Utils.showErrorMessage(this, e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setTrafficEnabled(false);

            // setMyLocationEnabled needs a location permission, so without one the map is left
            // bare until the grant.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Without either location permission the method has already returned; the grant
            // (onRequestPermissionsResult) runs it again to set the listeners below.
            mMap.setMyLocationEnabled(true);
            // Marker taps go to onMarkerClick for the in-range and dig-count checks.
            mMap.setOnMarkerClickListener(this);
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setZoomGesturesEnabled(false);//false不允許放大縮小
            uiSettings.setZoomControlsEnabled(true);//設置放大縮小的按鈕
            uiSettings.setCompassEnabled(false);//指南針
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setScrollGesturesEnabled(false);//不允許拖動地圖
            // setAllGesturesEnabled(true) switches every gesture back on, including the zoom and
            // scroll gestures turned off above, so pinch zoom ends up enabled and the camera
            // listener clamps it.
            uiSettings.setAllGesturesEnabled(true);//允許所有的手勢

            // Installs the zoom clamp that holds the camera on the user at zoom 17 or above.
            mMap.setOnCameraChangeListener(getCameraChangeListener());
            // Repeated after setAllGesturesEnabled so that dragging the map stays off while zoom
            // gestures remain on.
            mMap.getUiSettings().setScrollGesturesEnabled(false);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
