/*
 * Static helpers shared by the app's screens. They convert nation, gender and ligation values
 * between server and display forms, and run the Retrofit login, register and logout calls. They
 * keep session fields encrypted in one private SharedPreferences file, check network, Bluetooth,
 * GPS and camera state, and start the camera and gallery pickers. They also show message,
 * settings, permission and progress dialogs. The API callbacks write their results through the
 * preference helpers and then report through the dialog helpers or an API_Task_Callback. Static
 * state holds one shared AlertDialog, one progress HUD with the activity that created it, and the
 * current photo file and URI, so only one of each exists at a time and the camera flow must fill
 * the photo fields before a result handler reads them.
 */
package com.alronix.pettime.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.alronix.pettime.R;
import com.alronix.pettime.model.DS;
import com.alronix.pettime.model.LoginData;
import com.alronix.pettime.model.LogoutResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.PuppyConfig;
import com.alronix.pettime.model.RegisterData;
import com.alronix.pettime.model.RegisterUserResult;
import com.alronix.pettime.model.TokenResult;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.ui.LoginActivity;
import com.alronix.pettime.ui.MainActivity;
import com.alronix.pettime.ui.MySampleDialogFragment;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UI_Utils
{
    /**
     * Index values for getLocalizedGenderByString. 0 selects human wording (man/woman) and 1
     * selects pet wording (male/female). Any other index turns a recognised gender into null.
     */
    public static final int GENDER_WITH_HUMAN = 0;
    public static final int GENDER_WITH_PET = 1;

    /**
     * Request codes handed to ActivityCompat.requestPermissions by the photo actions. The calling
     * activity's permission result handler has to compare against these same values to know which
     * action to resume.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 100;
    public static final int PERMISSION_REQUEST_LOCATION = 101;
    public static final int PERMISSION_REQUEST_RWSTORAGE = 102;

    /**
     * Written only by getPuppyConfig from the JSON config file, which then calls
     * APIClient.checkBaseURL. gstrAltURL keeps its previous value whenever the file's altUri is
     * empty, so an empty entry never clears an earlier one.
     */
    public static Boolean gisDebugURL = false;
    public static String gstrAltURL = "";

    /**
     * Nation entries supplied by setNationData. While this list is empty,
     * getNationFullNameFromISO2 builds a fresh list from the system locales on every call instead.
     */
    private static List<String> gNationDataList = new ArrayList<>();

    /**
     * Clears before adding, so each call replaces the list rather than appending and repeated
     * calls never pile up duplicates. getNationFullNameFromISO2 matches entries by prefix, so each
     * entry should start with its two-letter code.
     */
    public static void setNationData(String[] aData)
    {
        gNationDataList.clear();
        Collections.addAll(gNationDataList, aData);
    }

    /**
     * 取得 App 內 Local Preference 的檔案名稱
     */
    public static final String PREF_USER_INFO_FILE_NAME = "User_Info.pref";

    // Main User information
    public static final String PREF_APP_NOTIFICATN = "notification";
    /**
     * Every key below names an entry in PREF_USER_INFO_FILE_NAME. The save helpers store each
     * value as DS.getEncryptStr output, and getUserInfoInPreferencesByName passes any non-empty
     * value through DS.getDecryptStr when reading it back.
     */
    public static final String PREF_APP_VERSION_NUMBER = "ver_number";
    public static final String PREF_USER_ID = "userid";
    public static final String PREF_USER_TOKEN = "token";
    public static final String PREF_USER_GCM_ID = "user_gcm_id";
    public static final String PREF_USER_FB_ID = "user_fb_id";
    public static final String PREF_USER_PHONE = "userphone";
    public static final String PREF_USER_EMAIL = "user_email";
    public static final String PREF_USER_NATION_ID = "user_nation_id";
    public static final String PREF_USER_PASSWORD = "password";
    public static final String PREF_USER_EXPIRED = "expired";
    public static final String PREF_USER_GENDER = "user_gender";
    public static final String PREF_USER_IS_FACEBOOK = "isfacebook";
    public static final String PREF_USER_AVATAR_URL = "avatar_url";

    /**
     * Public static holders that other classes read and write. No method in this class touches
     * them, and their contents live for the whole process.
     */
    public static String erweima;
    public static List<String> ImageList = new ArrayList<String>();
    public static List<PetResult.PetData> petBoundDataList = new ArrayList<PetResult.PetData>();
    public static String pet_name = "";

    /**
     * alert is the one AlertDialog shared by every dialog helper, and each new dialog dismisses
     * the previous one first. currentContext records which activity created progressDialog, so
     * showProgressDialog can reuse the HUD only within that same activity.
     */
    private static AlertDialog alert;
    private static Activity currentContext;
    private static KProgressHUD progressDialog;

    // Photo dir
    private static File PHOTO_DIR = null;
    /**
     * PHOTO_DIR is filled lazily by getPhotoDir and then cached. doPickPhotoAction2 resets the
     * file and URI before each capture attempt and fills them only when the camera is actually
     * launched, so an attempt that stops early leaves both null.
     */
    private static File CURRENT_PHOTO_FILE = null;
    private static android.net.Uri CURRENT_PHOTO_URI = null;

    /**
     * Codes for startActivityForResult. PHOTO_PICKED_WITH_DATA marks the gallery pick and
     * CAMERA_WITH_DATA the camera capture. The two crop codes are not used anywhere in this class.
     */
    public final static int PHOTO_PICKED_WITH_DATA = 3021;
    public final static int CAMERA_CROP_DATA = 3022;
    public final static int CAMERA_WITH_DATA = 3023;
    public final static int CAMERA_CROP_DATA1 = 3024;

    /**
     * 判斷是否為2個 char 組成的國家簡碼 eg. TW
     *
     */
    public static boolean isNationISO2(String str)
    {
        boolean isMatch = false;
        try
        {
            if (str != null)
            {
                // The value is trimmed before matching, so " tw " passes. A null value gives
                // false. Exactly two ASCII letters are required, so "TWN" or "T1" fail.
                isMatch = str.trim().matches("[a-zA-Z]{2}");
            }
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return isMatch;
    }

    /**
     * 依據國家簡碼，轉換成 "國家簡碼-國家名稱" 的顯示字串
     *
     */
    public static String getNationFullNameFromISO2(String strISO2_Code)
    {
        String strRet = "";
        try
        {
            if (isNationISO2(strISO2_Code))
            {
                strISO2_Code = strISO2_Code.toUpperCase();
                // Uses the list from setNationData when it has entries, otherwise the sorted
                // system list. Example: "tw" is upper-cased to "TW", and the first entry starting
                // with "TW", such as "TW-Taiwan", is returned. When the input is not two letters
                // or no entry matches, the result is an empty string.
                List<String> countryNameISO2List = (gNationDataList.size() > 0) ? gNationDataList : getSysContryName_ISO2();
                for (String ISO2 : countryNameISO2List)
                {
                    if (ISO2.startsWith(strISO2_Code))
                    {
                        strRet = ISO2;
                        break;
                    }
                }
            }

        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return strRet;
    }

    /**
     * 依據 gender 轉換成傳送給 server 的 Name eg. 0 -> male
     *
     */
    public static String getMale_Female_NameByUI_Index(String uiGender)
    {
        String strRet = "";

        // Only the exact string "0" maps to "male". Every other value, including null, "1" or an
        // empty string, maps to "female".
        if ("0".equals(uiGender))
        {
            strRet = "male";
        }
        else
        {
            strRet = "female";
        }

        return strRet;
    }

    /**
     * 依據 isligation 轉換成顯示在 UI 上的字串
     *
     * @param strIsLigation
     * @param activity
     * @return
     */
    public static String getLocalizedLigationByString(String strIsLigation, Activity activity)
    {
        // Starts from the input so unrecognised values pass through unchanged, for example "2"
        // stays "2" and null stays null. "1" becomes the localized yes string and "0" the
        // localized no string.
        String strLocalizedLigation = strIsLigation;

        if ("1".equalsIgnoreCase(strIsLigation))
        {
            strLocalizedLigation = activity.getResources().getString(R.string.yes);
        }
        else if ("0".equalsIgnoreCase(strIsLigation))
        {
            strLocalizedLigation = activity.getResources().getString(R.string.no);
        }

        LogUtils.d("### strLocalizedLigation=" + strLocalizedLigation);
        return strLocalizedLigation;
    }

    /**
     * 依據 gender 轉換成顯示在 UI 上的字串
     *
     * @param strGender
     * @param iResourceIndex 0:GENDER_WITH_HUMAN 1:GENDER_WITH_PET
     * @param activity
     * @return
     */
    public static String getLocalizedGenderByString(String strGender, int iResourceIndex, Activity activity)
    {
        // The comparison ignores case, so "MALE" and "male" both match. An unrecognised gender
        // string is returned as given. A recognised gender combined with an index other than the
        // two GENDER constants returns null.
        String strLocalizedGender = strGender;

        if ("male".equalsIgnoreCase(strGender))
        {
            if (iResourceIndex == GENDER_WITH_HUMAN)
            {
                strLocalizedGender = activity.getResources().getString(R.string.man);
            }
            else if (iResourceIndex == GENDER_WITH_PET)
            {
                strLocalizedGender = activity.getResources().getString(R.string.male);
            }
            else
            {
                strLocalizedGender = null;
            }
        }
        else if ("female".equalsIgnoreCase(strGender))
        {
            if (iResourceIndex == GENDER_WITH_HUMAN)
            {
                strLocalizedGender = activity.getResources().getString(R.string.woman);
            }
            else if (iResourceIndex == GENDER_WITH_PET)
            {
                strLocalizedGender = activity.getResources().getString(R.string.female);
            }
            else
            {
                strLocalizedGender = null;
            }
        }

        LogUtils.d("### strLocalizedGender=" + strLocalizedGender);
        return strLocalizedGender;
    }

    /**
     * 結束整個 Application
     *
     */
    public static void exitApp(Activity activity)
    {
        try
        {
            // Clears the token and expiry before ending the process, so the next launch starts
            // without a session while the stored email and password remain. The task is moved to
            // the back and then the process is killed.
            clearUserToken_ExpireTimeInPreferences(activity);
            activity.moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Translate Server request Message (Only English and French)
     *
     * @param requestMessage 倖運兒您獲得了一個寶箱: 小廚具 || 此地的寶箱己經被人捷足先登了
     * @return English or French, otherwise the original message
     */
    public static String getTranslationMessageString(String requestMessage)
    {
        try
        {
            // Both maps are rebuilt on every call. Each key is a fragment of a server message.
            // String.replace swaps every occurrence of the matched key and keeps the rest of the
            // text, so the prize name that follows the key survives. Languages other than French
            // and English return the message unchanged.
            Map<String, String> inputMsgMap = new HashMap<>();
            inputMsgMap.put("您獲得了一個", "You got a treasure: ");
            inputMsgMap.put("此地的寶箱己經被人捷足先登了", "The treasure chest here has been pre-empted !");

            Map<String, String> inputMsgMap_FR = new HashMap<>();
            inputMsgMap_FR.put("您獲得了一個", "Tu as un trésor: ");
            inputMsgMap_FR.put("此地的寶箱己經被人捷足先登了", "Le coffre aux trésors ici a été préempté !");

            String strDefaultLang = Locale.getDefault().getLanguage();
            boolean isNotFound = true;
            String strResultMsg = "";
            if ("fr".equalsIgnoreCase(strDefaultLang)) // French
            {
                // 迭代Map的entry，來找出目標內容字串並且轉換成目標字串
                Iterator<Map.Entry<String, String>> iterator = inputMsgMap_FR.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, String> entry = iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Removing the visited entry only affects the local map. The loop stops at the
                    // first key contained in the message, in HashMap iteration order. A null
                    // message makes contains throw, the catch logs it, and null is returned.
                    iterator.remove();
                    if (requestMessage.contains(key))
                    {
                        strResultMsg = requestMessage.replace(key, value);
                        isNotFound = false;
                        break;
                    }
                }

                if (isNotFound == false)
                {
                    requestMessage = strResultMsg;
                }
            }
            else if ("en".equalsIgnoreCase(strDefaultLang))
            {
                // 迭代Map的entry，來找出目標內容字串並且轉換成目標字串
                Iterator<Map.Entry<String, String>> iterator = inputMsgMap.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, String> entry = iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    iterator.remove();
                    if (requestMessage.contains(key))
                    {
                        strResultMsg = requestMessage.replace(key, value);
                        isNotFound = false;
                        break;
                    }
                }

                if (isNotFound == false)
                {
                    requestMessage = strResultMsg;
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        return requestMessage;
    }

    /**
     * 執行呼叫 API 登出
     *
     */
    public static void doLogoutTask(final Activity ctx)
    {
        try
        {
            // The token and the device identifier are read before the call is queued. The call is
            // asynchronous, so the Firebase sign-out further down runs before the server answers.
            APIClient.APIService service = APIClient.getServiceInstance(ctx);
            String userToken = getUserInfoInPreferencesByName(PREF_USER_TOKEN, ctx);
            String macAddr = getMobileMACAddr(ctx);
            // 呼叫 API logout
            service.logout(userToken, macAddr).enqueue(
                    new Callback<LogoutResult>()
                    {
                        @Override
                        public void onResponse(Call<LogoutResult> call, Response<LogoutResult> response)
                        {
                            // Both the response path and the failure path clear the token and
                            // expiry, open the login screen and finish the caller and
                            // MainActivity.instance. Logout therefore completes locally even when
                            // the server cannot be reached or rejects the request. The body is
                            // logged only when the HTTP status is successful.
                            clearUserToken_ExpireTimeInPreferences(ctx);
                            ctx.startActivity(new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            ctx.finish();
                            if (MainActivity.instance != null)
                            {
                                MainActivity.instance.finish();
                            }

                            if (response.isSuccessful())
                                LogUtils.d("### Logout Response Result" + response.body().result + ", data=" + response.body().data);
                        }

                        @Override
                        public void onFailure(Call<LogoutResult> call, Throwable t)
                        {
                            clearUserToken_ExpireTimeInPreferences(ctx);
                            ctx.startActivity(new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            ctx.finish();
                            if (MainActivity.instance != null)
                            {
                                MainActivity.instance.finish();
                            }
                            LogUtils.e(call + "=> Error: " + t.getMessage(), t);
                        }
                    }
            );

            // 第三方登入的使用者一併登出 Firebase
            String isFirebase= getUserInfoInPreferencesByName(PREF_USER_IS_FACEBOOK, ctx);
            // saveUserInfoInPreferences stores this flag as the string form of
            // APIClient.isFacebook. Only a value equal to "true", ignoring case, triggers the
            // Firebase sign-out.
            if ("true".equalsIgnoreCase(isFirebase))
            {
                FirebaseAuth.getInstance().signOut();
            }
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * 執行呼叫 API 註冊會員，如果註冊成功後會直接把 UserEmailAccount 和 UserPassword 存進 Preference file
     *
     */
    public static void doRegisterUserTask(final Activity ctx, final String userEmailAccount, final String userPassword, final String nationISO2, final String name, final API_Task_Callback callbackInterface)
    {
        try
        {
            // Shows the HUD with the default 120-second auto-dismiss. No callback below hides it
            // directly: a message dialog dismisses it when shown, and otherwise it stays until the
            // timeout or until the caller's callback hides it.
            showWaitingDialog(ctx, true, 0);

            APIClient.APIService service = APIClient.getServiceInstance(ctx);
            RegisterData registerData = getRegisterData(userEmailAccount, userPassword, nationISO2, name, ctx);
            service.registerUserData(registerData).enqueue(new Callback<RegisterUserResult>()
            {
                @Override
                public void onResponse(Call<RegisterUserResult> call, Response<RegisterUserResult> response)
                {
                    if (response.isSuccessful())
                    {
                        RegisterUserResult registerResult = response.body();
                        // On a server-side failure, result.message is passed to showErrorMessage
                        // as its error code. Text that matches no known code falls into the
                        // generic server-exception branch, with the text appended.
                        if (registerResult.result.success == true)
                        {
                            saveUserInfoInPreferencesWithTagAndValue(PREF_USER_EMAIL, userEmailAccount, ctx);
                            saveUserInfoInPreferencesWithTagAndValue(PREF_USER_PASSWORD, userPassword, ctx);
                            // Stores the nation code under a key equal to the email address
                            // itself. Each registered account therefore keeps its own nation entry
                            // in the same preference file, separate from PREF_USER_NATION_ID.
                            saveUserInfoInPreferencesWithTagAndValue(userEmailAccount, nationISO2, ctx);

                            LogUtils.i("### Registration OK: userEmailAccount=" + DS.getEncryptStrForDebug(userEmailAccount) + ", userPassword=" + DS.getEncryptStrForDebug(userPassword));

                            String sendEmailMsg = ctx.getResources().getString(R.string.contact_us_send_email_finish) + "\n" + ctx.getResources().getString(R.string.please_see_email_box_reminder);
                            if (callbackInterface != null)
                            {
                                callbackInterface.onAPI_Task_OK(sendEmailMsg);
                            }
                            else
                            {
                                showMessageDialog(ctx, sendEmailMsg, true);
                            }
                        }
                        else
                        {
                            LogUtils.e("### Registration Failed: msg=" + registerResult.result.message);
                            if (callbackInterface != null)
                            {
                                callbackInterface.onAPI_Task_Failed(registerResult.result.message);
                            }
                            else
                            {
                                showErrorMessage(ctx, "" + registerResult.result.message);
                            }
                        }
                    }
                    else
                    {
                        // HTTP-level failure. The status text and code are combined, for example
                        // "Not Found(404)", and appended below the retry string. Neither this path
                        // nor onFailure notifies callbackInterface, so callers must not wait on it
                        // for those outcomes.
                        String errorMsg = response.message() + "(" + response.code() + ")";
                        String userMsg = ctx.getResources().getString(R.string.http_request_failed_retry) + "\n" + errorMsg;
                        showMessageDialog(ctx, userMsg, false);
                        LogUtils.e("Failed: " + errorMsg);
                    }
                }

                @Override
                public void onFailure(Call<RegisterUserResult> call, Throwable t)
                {
                    showMessageDialog(ctx, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            // An exception here means no callback will ever run, so the HUD shown above is hidden
            // directly.
            showWaitingDialog(ctx, false, 0);
        }
    }

    /**
     * Common Sign in and Third Sign in
     * <p/>
     * 當 loginData 的內容含有 third_id 或 third_party 參數的內容值時，
     * 會自動轉為 Third Sign in 模式
     *
     */
    public static void doGetNewTokenTask(final Activity ctx, final LoginData loginData, final API_Task_Callback callbackInterface)
    {
        try
        {
            APIClient.APIService apiService = APIClient.getServiceInstance(ctx);

            Call<TokenResult> tokenCallback;
            String userMsg;
            // Validation returns before the HUD is shown, so an early exit never leaves a spinner
            // running. A null object is checked first, then the email, then the password, and an
            // empty string counts as missing.
            if (loginData == null)
            {
                LogUtils.w("### " + "Warnning: loginData=null");
                UI_Utils.showMessageDialog(ctx, "Warnning: loginData=null", false);
                return;
            }
            else
            {
                // 檢查傳進來的 LoginData 是 Common Sign in or Third Sign in
                userMsg = ctx.getResources().getString(R.string.http_request_failed_retry);
                if (loginData.email == null || "".equalsIgnoreCase(loginData.email))
                {
                    LogUtils.w("### " + "Warnning: strUserName=null or empty from Preferences");
                    UI_Utils.showMessageDialog(ctx, "Warnning: strUserName=null or empty from Preferences", false);
                    return;
                }
                else if (loginData.password == null || "".equalsIgnoreCase(loginData.password))
                {
                    LogUtils.w("### " + "Warnning: strUserPassword=null or empty from Preferences");
                    UI_Utils.showMessageDialog(ctx, "Warnning: strUserPassword=null or empty from Preferences", false);
                    return;
                }
            }

            UI_Utils.showWaitingDialog(ctx, true, 0);

            // A non-null value in either third-party field selects third_sign_in, even if that
            // value is an empty string. Otherwise the plain email and password sign-in is used.
            if (loginData.third_id != null || loginData.third_party != null)
            {
                tokenCallback = apiService.third_sign_in(loginData);
            }
            else
            {
                tokenCallback = apiService.common_sign_in(loginData);
            }

            final String finalUserMsg = userMsg;
            tokenCallback.enqueue(new Callback<TokenResult>()
            {
                // A field of the anonymous callback that accumulates this prefix plus the outcome
                // text. Every onResponse path ends by handing it to onAPI_Task_Finish.
                String strDetailMessage = "doGetNewTokenTask() : ";

                @Override
                public void onResponse(Call<TokenResult> call, Response<TokenResult> response)
                {
                    if (response.isSuccessful())
                    {
                        TokenResult tokenResult = response.body();
                        if (tokenResult.result.success == true)
                        {
                            if (tokenResult.data != null)
                            {
                                TokenResult.TokenData tokenData = tokenResult.data;
                                String userID = tokenData.userData.id;
                                String token_value = tokenData.userToken;
                                String ipuppygo_url = tokenData.nationData.ipuppygo_url;

                                // Saves email, password, user id, token and the isFacebook flag in
                                // one commit. Expiry, avatar, gender and the third-party id are
                                // passed as null, and the save helper skips null fields, so the
                                // values already stored for them stay in place.
                                UI_Utils.saveUserInfoInPreferences(loginData.email, loginData.password, userID, null, token_value, APIClient.isFacebook + "", null, null, null, ctx);
                                UI_Utils.saveUserInfoInPreferencesWithTagAndValue(PREF_USER_NATION_ID, tokenData.nationData.iso2.toUpperCase(Locale.getDefault()), ctx);

                                // 取得 User Dynamic API URL 並且設定給 APIClient 模組使用
                                if (ipuppygo_url != null && ipuppygo_url.contains("petdev.info"))
                                {
                                    APIClient.gURL = ipuppygo_url;
                                    LogUtils.d("### User Dynamic API URL: " + ipuppygo_url);
                                }

                                strDetailMessage += " Success: userEmailAccount=" + DS.getEncryptStrForDebug(loginData.email) + ", tokenData=" + DS.getEncryptStrForDebug(tokenData + "");
                                // Only this success branch hides the HUD explicitly. The failure
                                // branches rely on their message dialog dismissing it.
                                UI_Utils.showWaitingDialog(ctx, false, 0);

                                if (callbackInterface != null)
                                {
                                    LogUtils.i("### --- " + strDetailMessage);
                                    // On success the callback receives onAPI_Task_OK here and then
                                    // onAPI_Task_Finish below. Server or HTTP errors in onResponse
                                    // call only onAPI_Task_Finish. onFailure calls both
                                    // onAPI_Task_Failed and onAPI_Task_Finish.
                                    callbackInterface.onAPI_Task_OK(strDetailMessage);
                                }
                            }
                            else
                            {
                                strDetailMessage += " tokenResult.data=null";
                                UI_Utils.showMessageDialog(ctx, finalUserMsg + "\nDetail:" + strDetailMessage, false);
                            }
                        }
                        else
                        {
                            strDetailMessage += " tokenResult.result failed: " + tokenResult.result.message;
                            // As in registration, result.message is treated as an error code and
                            // mapped to a localized dialog by showErrorMessage.
                            UI_Utils.showErrorMessage(ctx, tokenResult.result.message);
                        }
                    }
                    else
                    {
                        strDetailMessage += "Failed: " + response.message() + "(" + response.code() + ")";
                        UI_Utils.showMessageDialog(ctx, finalUserMsg + "\nDetail:" + strDetailMessage, false);
                    }

                    LogUtils.i("### --- " + strDetailMessage);
                    if (callbackInterface != null)
                    {
                        callbackInterface.onAPI_Task_Finish(strDetailMessage);
                    }
                }

                @Override
                public void onFailure(Call<TokenResult> call, Throwable t)
                {
                    strDetailMessage = "Error: " + t.getMessage();
                    UI_Utils.showMessageDialog(ctx, finalUserMsg + "\nDetail:" + strDetailMessage, false);
                    LogUtils.e(strDetailMessage, t);

                    if (callbackInterface != null)
                    {
                        callbackInterface.onAPI_Task_Failed(strDetailMessage);
                        callbackInterface.onAPI_Task_Finish(strDetailMessage);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // The message dialog also dismisses any HUD that was shown before the exception, so
            // the spinner does not outlive the failed call.
            String errorMessage = "Exception : " + e.getMessage();
            LogUtils.e(errorMessage, e);
            showMessageDialog(ctx, errorMessage, false);
        }
    }

    /**
     * Get login data.
     * <p/>
     * 如果是要收 facebook 登入的話，向前端呼叫認2個參數 third_party, third_id
     *
     */
    public static LoginData getLoginData(String strEmail, String strPassword, String application, String third_party, String third_id, String sex, String name, Context ctx)
    {
        LoginData loginData = new LoginData();

        try
        {
            // Fills the request in order. If a step throws, the fields after it keep their
            // defaults and the partly filled object is still returned, so the result is never
            // null. mobile_address comes from getMobileMACAddr, which falls back to the ANDROID_ID
            // when no Wi-Fi hardware address is found.
            loginData.lang = Locale.getDefault().getLanguage();
            loginData.user_zone = "" + Utils.getCurrentTimeZoneNumber();
            loginData.email = strEmail;
            loginData.password = strPassword;
            loginData.third_party = third_party;
            loginData.third_id = third_id;
            loginData.name = name;
            loginData.sex = sex;

            loginData.user_gcm.mobile_company = Build.MANUFACTURER;
            loginData.user_gcm.mobile_key = FirebaseInstanceId.getInstance().getToken();
            loginData.user_gcm.mobile_os = "Android";
            loginData.user_gcm.mobile_serial = Build.MODEL;
            loginData.user_gcm.os_version = Build.VERSION.RELEASE;
            loginData.user_gcm.mobile_lang = loginData.lang;
            loginData.user_gcm.mobile_address = getMobileMACAddr(ctx);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        LogUtils.d("### LoginData=" + loginData);
        return loginData;
    }

    /**
     * Get RANDOM password.
     */
    public static String getRandomPassword()
    {
        String strRandomPwd = null;
        try
        {
            // The password is one random lowercase letter followed by a seven-digit number.
            // nextInt(9000000) gives 0 to 8999999, and adding 1000000 shifts that to 1000000 to
            // 9999999, so letter 'k' with draw 3820137 gives "k4820137". The result is always
            // eight characters, or the fixed fallback on exception.
            SecureRandom random = new SecureRandom();
            char letter = (char)(random.nextInt(26) + 'a');
            //（0~8999999）+1000000 , 即最小1000000 = 7档
            int number = random.nextInt(9000000) + 1000000;
            strRandomPwd = "" + letter + number;
            //字符串相加和数相加 letter-能自动转型位字符串
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            strRandomPwd = "t1234567";
        }
        LogUtils.i("#### getRandomPassword()=" + DS.getEncryptStrForDebug(strRandomPwd));
        return strRandomPwd;
    }

    /**
     * Get register data.
     */
    public static RegisterData getRegisterData(String strEmail, String strPassword, String nation, String name, Context ctx)
    {
        RegisterData registerData = new RegisterData();

        try
        {
            // Builds the same device block as getLoginData, with the nation code in place of the
            // third-party fields. An exception part-way leaves the later fields at their defaults,
            // and the object is still returned.
            registerData.lang = Locale.getDefault().getLanguage();
            registerData.user_zone = "" + Utils.getCurrentTimeZoneNumber();
            registerData.email = strEmail;
            registerData.password = strPassword;
            registerData.nation = nation;
            registerData.name = name;

            registerData.user_gcm.mobile_company = Build.MANUFACTURER;
            registerData.user_gcm.mobile_key = FirebaseInstanceId.getInstance().getToken();
            registerData.user_gcm.mobile_os = "Android";
            registerData.user_gcm.mobile_serial = Build.MODEL;
            registerData.user_gcm.os_version = Build.VERSION.RELEASE;
            registerData.user_gcm.mobile_lang = registerData.lang;
            registerData.user_gcm.mobile_address = getMobileMACAddr(ctx);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        LogUtils.d("### registerData=" + registerData);
        return registerData;
    }

    /**
     * Get 系統內建所有國家編號和國家名稱 對照資料 (Only ASCII code)
     *
     * @return "國家編號-國家名稱" 的 List (已排序)
     */
    public static List<String> getSysContryName_ISO2()
    {
        String country;
        List<String> countryCodes = new ArrayList<String>();
        List<String> countryNames = new ArrayList<String>();
        try
        {
            // Walks every available Locale. It keeps each country code that is non-blank, not yet
            // seen and made only of letters, which drops numeric region codes such as "419". Each
            // entry reads "CODE-Name" with the name in the device's display language. Both lists
            // are sorted but only the names are returned; since every name begins with its code,
            // they come out in code order.
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales)
            {
                country = locale.getCountry();
                if ((country.trim().length() > 0) && (!countryCodes.contains(country)))
                {
                    if (country.matches("[a-zA-Z]+"))
                    {
                        countryCodes.add(country);
                        countryNames.add(country + "-" + locale.getDisplayCountry());
                    }
                }
            }
            LogUtils.d("### countryCodes size=" + countryCodes.size());

            Collections.sort(countryCodes);
            Collections.sort(countryNames);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return countryNames;
    }

    /**
     * Get mobile MAC address
     *
     */
    public static String getMobileMACAddr(Context ctx)
    {
        String strMACAddress = "";
        try
        {
            // Only the interface named wlan0 is used. Each byte is written as hex without zero
            // padding, so bytes 02, 00, 0A become "2:0:a" once the trailing colon is removed. A
            // null hardware address returns "" at once, which skips the ANDROID_ID fallback below.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces)
            {
                if (nif.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null)
                    {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        res1.append(Integer.toHexString(b & 0xFF) + ':');
                    }

                    if (res1.length() > 0)
                    {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    strMACAddress = res1.toString();
                    LogUtils.d("###### IF Name=" + nif.getName() + ", strMACAddress=" + strMACAddress);
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        // 如果無法取得mac的資料刪使用 ANDROID ID 做為Mac值
        if ("".equalsIgnoreCase(strMACAddress))
        {
            // Reached when no wlan0 interface exists or enumeration threw. The Settings.Secure
            // ANDROID_ID then stands in for the hardware address.
            strMACAddress = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            LogUtils.w("#### MAC Address is Empty! , so use Android=" + strMACAddress);
        }

        return strMACAddress;
    }

    /**
     * 把 ListView 的資料列數設定成和全部資料列數的高度一致
     *
     */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        try
        {
            // Builds every row from the adapter, measures it with unspecified constraints and sums
            // the heights, then adds the divider height once per gap. Example: three 48px rows
            // with a 2px divider give 144 + 2 * 2 = 148. A missing adapter leaves the layout
            // untouched.
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null)
            {
                // pre-condition
                return;
            }

            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * 從 Preference 取得使用者的資料，例如 userid, user_email, password 等等
     */
    public static String getUserInfoInPreferencesByName(String prefName, Context ctx)
    {
        String prefValue = "";

        try
        {
            // A missing key, or a value the clear helpers stored as an empty string, comes back as
            // "" without decryption. If the key holds a boolean, as clearAllUserInfoInPreferences
            // writes for PREF_USER_IS_FACEBOOK, getString throws; the catch logs it and "" is
            // returned.
            SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
            prefValue = pref.getString(prefName, "");

            if (prefValue.length() > 0)
            {
                prefValue = DS.getDecryptStr(prefValue);
            }
        }
        catch (Exception e)
        {
            LogUtils.e("#### Exception: " + e.getMessage(), e);
        }

        return prefValue;
    }

    /**
     * 儲存使用者的資料至 Preference 中，例如 userid, user_email, password 等等
     *
     */
    public static void saveUserInfoInPreferencesWithTagAndValue(String prefTagNameKey, String prefValue, Context ctx)
    {
        try
        {
            // 步驟 1：建立一個 SharedPreferences 物件
            LogUtils.d("### Save User Info In Prefs.: prefTagNameKey=" + prefTagNameKey + ", prefValue=" + (prefValue != null ? "***" : null));
            // A null or empty key or value is skipped silently, so this helper can never blank a
            // field; the clear helpers do that instead. The value is encrypted before storing, and
            // commit writes synchronously, so a read straight afterwards sees it.
            if (prefTagNameKey != null && prefValue != null && prefTagNameKey.length() > 0 && prefValue.length() > 0)
            {
                SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
                // 步驟 2：lock the SharedPreferences object for editing data
                SharedPreferences.Editor editor = pref.edit();
                // 步驟 3：store the new value in SharedPreferences object
                editor.putString(prefTagNameKey, DS.getEncryptStr(prefValue));
                // 步驟 4：commit the stored data
                editor.commit();
            }
        }
        catch (Exception e)
        {
            LogUtils.e("### Excption: " + e.getMessage(), e);
        }
    }

    /**
     * 儲存使用者的資料至 Preference 中，例如 userid, user_email, password 等等
     */
    public static void saveUserInfoInPreferences(String userEmail, String password, String userID, String expired, String token, String isFacebook, String avatarURL, String gender, String fb_open_id, Context ctx)
    {
        try
        {
            LogUtils.d("### saveUserInfoInPreferences(): userEmail=" + userEmail + ", password=" + (password != null ? "***" : null) + ", userID=" + userID + ", expiredTime=" + expired + ", isFacebook=" + isFacebook + ", token=" + (token != null ? "***" : null) + ", avatarURL=" + avatarURL);
            // 步驟 1：建立一個 SharedPreferences 物件
            SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
            // 步驟 2：lock the SharedPreferences object for editing data
            SharedPreferences.Editor editor = pref.edit();
            // 步驟 3：store the new value in SharedPreferences object
            if ((userEmail != null) && (userEmail.length() > 0))
            {
                // Each field is written only when it is non-empty, so passing null keeps whatever
                // value is already stored. All writes go through one editor and one commit, so if
                // getPackageInfo below throws, none of them are saved.
                editor.putString(PREF_USER_EMAIL, DS.getEncryptStr(userEmail));
            }

            if ((password != null) && (password.length() > 0))
            {
                editor.putString(PREF_USER_PASSWORD, DS.getEncryptStr(password));
            }

            if (userID != null && (userID.length() > 0))
            {
                editor.putString(PREF_USER_ID, DS.getEncryptStr(userID));
            }

            if (expired != null && (expired.length() > 0))
            {
                editor.putString(PREF_USER_EXPIRED, DS.getEncryptStr(expired));
            }

            if (token != null && (token.length() > 0))
            {
                editor.putString(PREF_USER_TOKEN, DS.getEncryptStr(token));
            }

            if (avatarURL != null && (avatarURL.length() > 0))
            {
                editor.putString(PREF_USER_AVATAR_URL, DS.getEncryptStr(avatarURL));
            }

            if (gender != null && (gender.length() > 0))
            {
                editor.putString(PREF_USER_GENDER, DS.getEncryptStr(gender));
            }

            if ((isFacebook != null) && (isFacebook.length() > 0))
            {
                editor.putString(PREF_USER_IS_FACEBOOK, DS.getEncryptStr(isFacebook));
            }

            if ((fb_open_id != null) && (fb_open_id.length() > 0))
            {
                editor.putString(PREF_USER_FB_ID, DS.getEncryptStr(fb_open_id));
            }

            int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            // The current version code is recorded on every save, encrypted like the other fields.
            editor.putString(PREF_APP_VERSION_NUMBER, DS.getEncryptStr(versionCode + ""));

            // 步驟 4：commit the stored data
            editor.commit();
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 從 Preference 取得特定collarID 的更新結束時間 (eg. 2017-03-14)
     *
     */
    public static String getCollarUpdatedDateStringByID(String strCollarID, Context ctx)
    {
        String strUpdateDate = "";
        try
        {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
            // Collar dates are stored in plain text under the collar id itself as the key, unlike
            // the encrypted user fields, so they are read directly and not decrypted.
            strUpdateDate = pref.getString(strCollarID, "");
            LogUtils.d("### strCollarID=" + strCollarID + ", UpdateDate=" + strUpdateDate);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return strUpdateDate;
    }

    /**
     * 儲存特定collarID 的更新結束時間 (eg. 2017-03-14)
     *
     */
    public static void saveCurrentCollarUpdatedDateStringByID(String strCollarID, Context ctx)
    {
        try
        {
            String strCurrentDate = DateUtils.getCurrentDateString();
            SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // A null or empty collar id logs a warning and writes nothing. Otherwise the current
            // date string from DateUtils overwrites any earlier date saved for that id.
            if (strCollarID != null && (strCollarID.length() > 0))
            {
                // 儲存 CurrentDate Value 給 CollarID 的 key Name
                editor.putString(strCollarID, strCurrentDate);
                editor.commit();
                LogUtils.i("### setCollarUpdatedDateStringByID(): strCollarID=" + strCollarID + ", strCurrentDate=" + strCurrentDate);
            }
            else
            {
                LogUtils.w("#### strCollarID is Empty , so cannot save it !");
            }

        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * 確認 CollarID 的同步資料通知是否逾期
     *
     */
    public static boolean isSyncCollarOverDue(String CollarID, Context ctx)
    {
        boolean isOverDue = false;
        try
        {
            String strLastUpdatedDate = getCollarUpdatedDateStringByID(CollarID, ctx);
            if (strLastUpdatedDate != null && (strLastUpdatedDate.length() > 0))
            {
                Date currentDate = new Date();
                // The saved date is parsed as yyyy-MM-dd and six days are added. The sync is
                // overdue when that instant is not after now. Example: last update on day D is
                // overdue from day D+6 on and not overdue on day D+5. A collar with no saved date,
                // or a date that fails to parse, is reported as not overdue.
                Date lastUpdateDate = DateUtils.getDateByFormat(strLastUpdatedDate, "yyyy-MM-dd");

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastUpdateDate);
                calendar.add(Calendar.DAY_OF_MONTH, +6);
                Date updatedDateAfter_6_Day = calendar.getTime();
                isOverDue = (updatedDateAfter_6_Day.compareTo(currentDate) <= 0);
                LogUtils.i("#### CollarID=" + CollarID + ": isSyncCollarOverDue(): isOverDue=" + isOverDue + " currentDate=" + currentDate + ", updatedDateAfter_6_Day=" + updatedDateAfter_6_Day);
            }
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return isOverDue;
    }

    /**
     * Check the version is compatible
     */
    public static void checkAppVersionAndTransferUserInfoPreferences(Context ctx)
    {
        try
        {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String AppVerName = pInfo.versionName;
            int iAppVerNumber = pInfo.versionCode;
            LogUtils.i("###### checkAppVersion(): AppVerName=" + AppVerName + ", iAppVerNumber=" + iAppVerNumber);

            // Migration runs only when the installed version code equals this exact value. It
            // reads the old "User_verity" file, decrypts each value with DESUtil.getOldDecryptStr
            // and rewrites it through saveUserInfoInPreferences with the current encryption. The
            // old file is never removed, so every call on that version repeats the transfer.
            if (iAppVerNumber == 23)
            {
                LogUtils.i("### 1/3 checkAppVersion(): Ready Upgrade Pref. file From V1.2.5(22) !!!");
                SharedPreferences settings = ctx.getSharedPreferences("User_verity", Context.MODE_PRIVATE);
                if (settings.contains("verify") || settings.contains("antime"))
                {
                    LogUtils.i("### 2/3 checkAppVersion(): Old Pref. file existed !!! ");
                    String userid = settings.getString("userid", "");
                    userid = DESUtil.getOldDecryptStr(userid);

                    String username = settings.getString("username", "");
                    username = DESUtil.getOldDecryptStr(username);

                    String password = settings.getString("password", "");
                    password = DESUtil.getOldDecryptStr(password);

                    String token = settings.getString("verify", "");
                    token = DESUtil.getOldDecryptStr(token);

                    String expired = settings.getString("antime", "");
                    expired = DESUtil.getOldDecryptStr(expired);

                    boolean isfacebook = settings.getBoolean("isfacebook", false);
                    // The transfer happens only if at least one of user id, username or password
                    // is non-empty. The old username is saved as the email field, and the old
                    // boolean flag is saved as its string form.
                    if (userid.length() > 0 || username.length() > 0 || password.length() > 0)
                    {
                        LogUtils.i("### 3/3 checkAppVersion(): Old Pref. Value existed then transfer it !!! ");
                        saveUserInfoInPreferences(username, password, userid, expired, token, isfacebook + "", null, null, null, ctx);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 清空 Preference 裡的登入使用者資料
     *
     */
    public static void clearAllUserInfoInPreferences(Context ctx)
    {
        try
        {
            LogUtils.d("---clearAllUserInfoInPreferences()");
            SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
            // 步驟 2：lock the SharedPreferences object for editing data
            SharedPreferences.Editor editor = pref.edit();
            // 步驟 3：store the new value in SharedPreferences object
            editor.putString(PREF_USER_EMAIL, "");
            // Fields are blanked by writing empty strings, which getUserInfoInPreferencesByName
            // returns as "". Avatar, gender, nation, third-party id and version are left as they
            // are. The isfacebook key is written as a boolean here, while the save helpers write
            // it as a string.
            editor.putString(PREF_USER_PASSWORD, "");
            editor.putString(PREF_USER_ID, "");
            editor.putString(PREF_USER_EXPIRED, "");
            editor.putString(PREF_USER_TOKEN, "");
            editor.putBoolean(PREF_USER_IS_FACEBOOK, false);
            // 步驟 4：commit the stored data
            editor.commit();
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 清除現有Preference檔中使用者的 UserToken & ExpireTime
     *
     */
    public static void clearUserToken_ExpireTimeInPreferences(Context ctx)
    {
        try
        {
            LogUtils.d("---clearAllUserInfoInPreferences()");
            SharedPreferences pref = ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE);
            // 步驟 2：lock the SharedPreferences object for editing data
            SharedPreferences.Editor editor = pref.edit();
            // 步驟 3：store the new value in SharedPreferences object

            editor.putString(PREF_USER_EXPIRED, "");
            // Only the token and expiry are blanked; email, password and every other field stay
            // stored. Logout, exit and the token error codes all go through this method.
            editor.putString(PREF_USER_TOKEN, "");

            // 步驟 4：commit the stored data
            editor.commit();
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 確認現在網路是否已經連線
     *
     * @param context
     * @return 連線成功為 true, 否則為 false
     */
    public static boolean isNetworkConnected(Context context)
    {
        boolean networkConnected = false;
        try
        {
            ConnectivityManager connManger = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activNetwork = connManger.getActiveNetworkInfo();
            // The network counts as connected only when an active network exists and reports both
            // available and connected. A null ConnectivityManager throws, the catch logs it, and
            // the result is false.
            if ((activNetwork != null) && (activNetwork.isAvailable()) && (activNetwork.isConnected()))
            {
                networkConnected = true;
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        return networkConnected;
    }

    /**
     * 檢查 wifi 是否打開
     *
     */
    public static boolean isWiFiEnable(Context context)
    {
        boolean isEnable = false;
        try
        {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // Reports whether the Wi-Fi radio is switched on, not whether it is connected. Any
            // exception gives false.
            isEnable = wm.isWifiEnabled();
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        LogUtils.d("isWiFiEnable(): " + isEnable);
        return isEnable;
    }

    /**
     * 檢查 GPS 是否打開
     *
     */
    public static boolean isGPSEnable(Context context)
    {
        boolean isEnable = false;
        try
        {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Checks only the GPS provider. A device with network location but GPS switched off
            // returns false. Any exception gives false.
            isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        LogUtils.d("isGPSEnable(): " + isEnable);
        return isEnable;
    }

    /**
     * 檢查裝置是否支援 GPS
     *
     */
    public static boolean isSupportGPS(Context context)
    {
        boolean isEnable = false;
        try
        {
            // Tests the general location feature, which covers any location source, not GPS
            // hardware specifically. Any exception gives false.
            isEnable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);

        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        LogUtils.d("isSupportGPS(): " + isEnable);
        return isEnable;
    }

    /**
     * 檢查行動網路連線後的 Dialog
     *
     */
    public static void showConnectSettingDialog(final Context ctx, String strMessage, final String strSettingType)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // The dialog cannot be cancelled by touch or Back, so the user must pick a button. The
            // positive button starts an Intent whose action is the given settings string. The
            // dialog replaces any alert still held in the shared field.
            builder.setMessage(strMessage).setCancelable(false).setPositiveButton(ctx.getResources().getString(R.string.go_to_mobile_sys_settings), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    LogUtils.d("showConnectSettingDialog(): strSettingType=" + strSettingType);
                    Intent intent = new Intent(strSettingType);
                    ctx.startActivity(intent);
                }
            });
            builder.setNegativeButton(ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            if (alert != null)
            {
                alert.dismiss();
            }
            alert = builder.create();
            alert.show();

        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 調用系統請求系統設定參數
     */
    public static void showPermisssionRequestDialog(final Activity ctx, final String strRequsetMessage, final String strPermissionTypes[], final int requestCode)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // The OK button only opens the system permission prompt. The answer arrives later in
            // the activity's onRequestPermissionsResult with the given request code, and Cancel
            // just closes the dialog.
            builder.setMessage(strRequsetMessage).setCancelable(false).setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    ActivityCompat.requestPermissions(ctx, strPermissionTypes, requestCode);
                }
            });
            builder.setNegativeButton(ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            if (alert != null)
            {
                alert.dismiss();
            }
            alert = builder.create();
            alert.show();

        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * Show message dialog.
     *
     * @param ctx
     * @param strMsg
     * @param exitCurrentActivity
     */
    public static void showMessageDialog(Activity ctx, String strMsg, boolean exitCurrentActivity)
    {
        // Shorthand with no title and no custom listener, so the OK button only finishes the
        // activity when exitCurrentActivity is true.
        showMessageDialog(ctx, null, strMsg, exitCurrentActivity, null);
    }

    public static void showMessageDialog2(Activity ctx, String strMsg, boolean exitCurrentActivity)
    {
        // Same shorthand for the variant that uses the custom message layout.
        showMessageDialog2(ctx, null, strMsg, exitCurrentActivity, null);
    }

    public static void showMessageDialog2(final Activity ctx, final String strTitle, final String strMessage, final boolean isExitCurrentActivity, final DialogInterface.OnClickListener onClickListener)
    {
        try
        {
            LogUtils.e("### ctx=" + ctx + ", strTitle" + strTitle + ", msg=" + strMessage + ", isExitCurrentActivity=" + isExitCurrentActivity);

            // Runs on the UI thread, so Retrofit callbacks and other threads can call it. The
            // progress HUD is dismissed first so the message is not hidden behind the spinner, and
            // any visible shared alert is closed before the new one replaces it.
            ctx.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception ignore)
                    {
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    if (strTitle != null && strTitle.length() > 0)
                    {
                        builder.setTitle(strTitle);
                    }

                    builder.setMessage(strMessage).setCancelable(false);
                    try
                    {
                        if (alert != null && alert.isShowing())
                        {
                            alert.dismiss();
                        }
                    }
                    catch (Exception ignore)
                    {
                    }

                    alert = builder.create();

                    // The custom layout view_message_dialog supplies its own OK button,
                    // dlg_positive_btn, instead of a builder button. That button can only be
                    // looked up after setView, and its listener is attached after show.
                    View view = LayoutInflater.from(ctx).inflate(R.layout.view_message_dialog, null);

                    alert.setView(view);
                    alert.show();

                    TextView okBtn = (TextView)view.findViewById(R.id.dlg_positive_btn);
                    okBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // A supplied listener replaces the exit behaviour completely and
                            // receives the shared alert with BUTTON_POSITIVE. The dialog is
                            // dismissed in both cases.
                            if (onClickListener != null)
                            {
                                onClickListener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
                            }
                            else
                            {
                                if (isExitCurrentActivity && (ctx != null))
                                {
                                    ctx.finish();
                                }
                            }
                            alert.dismiss();
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    public static void showMessageDialog(final Activity ctx, final String strTitle, final String strMessage, final boolean isExitCurrentActivity, final DialogInterface.OnClickListener onClickListener)
    {
        try
        {
            LogUtils.e("### ctx=" + ctx + ", strTitle" + strTitle + ", msg=" + strMessage + ", isExitCurrentActivity=" + isExitCurrentActivity);

            // Same flow as showMessageDialog2, but it uses the builder's standard positive button
            // with the localized OK text. AlertDialog closes itself when that button is pressed.
            ctx.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception ignore)
                    {
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    if (strTitle != null && strTitle.length() > 0)
                    {
                        builder.setTitle(strTitle);
                    }

                    builder.setMessage(strMessage).setCancelable(false);
                    // When a listener is given, isExitCurrentActivity is ignored and the listener
                    // alone decides what OK does. The token error handlers use this to move to the
                    // login screen.
                    if (onClickListener != null)
                    {
                        builder.setPositiveButton(ctx.getResources().getString(R.string.ok), onClickListener);
                    }
                    else
                    {
                        builder.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (isExitCurrentActivity && (ctx != null))
                                {
                                    ctx.finish();
                                }
                            }
                        });
                    }
                    try
                    {
                        if (alert != null && alert.isShowing())
                        {
                            alert.dismiss();
                        }
                    }
                    catch (Exception ignore)
                    {
                    }

                    alert = builder.create();
                    alert.show();
                }
            });
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 檢查行動網路連線後的 Dialog
     *
     */
    public static void showConnectSettingDialog(Context ctx, String strMessage)
    {
        // Opens the general system settings screen. Bluetooth and GPS checks use this overload
        // with their own message.
        showConnectSettingDialog(ctx, strMessage, Settings.ACTION_SETTINGS);
    }

    /**
     * 檢查行動網路連線後的 Dialog
     *
     */
    public static void showConnectSettingDialog(Context ctx)
    {
        // Uses the localized mobile-network message and the general settings screen.
        showConnectSettingDialog(ctx, ctx.getResources().getString(R.string.open_mobile_newwork), Settings.ACTION_SETTINGS);
    }

    /**
     * 檢查目前 Mobile 裝置網路是否可使用
     *
     */
    public static boolean checkNetworkConnectStatus(Context context)
    {
        // Shows the settings dialog as a side effect when offline, so callers only need to act on
        // a false result, not explain it.
        boolean isNetworkOk = isNetworkConnected(context);
        if (isNetworkOk == false)
        {
            showConnectSettingDialog(context);
        }

        return isNetworkOk;
    }

    public static boolean checkGPStStatus(Activity context)
    {
        boolean isGPS_Ok = false;
        // Checks device support before checking whether the provider is on. Each failure shows its
        // own dialog, and only the case where both pass returns true.
        if (isSupportGPS(context) == false)
        {
            showMessageDialog(context, "GPS " + context.getResources().getString(R.string.not_found), false);
        }
        else if (isGPSEnable(context) == false)
        {
            showConnectSettingDialog(context, context.getResources().getString(R.string.basic_map_open_gps_and_reenter_dig_treasure));
        }
        else
        {
            isGPS_Ok = true;
        }
        return isGPS_Ok;
    }

    public static boolean checkBluetoothStatus(Activity context)
    {
        boolean isBluetoothOK = false;
        try
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The BLE feature check comes before the adapter check, so a device without BLE gets
            // that message even if it has classic Bluetooth. A present but switched-off adapter
            // leads to the settings dialog.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                UI_Utils.showMessageDialog(context, context.getResources().getString(R.string.ble_not_supported), false);
            }
            else if (bluetoothAdapter == null) // Device does not support Bluetooth
            {
                UI_Utils.showMessageDialog(context, context.getResources().getString(R.string.error_bluetooth_not_supported), false);
            }
            else if (!bluetoothAdapter.isEnabled()) // Bluetooth not enable
            {
                UI_Utils.showConnectSettingDialog(context, context.getResources().getString(R.string.open_mobile_bluetooth));
            }
            else
            {
                isBluetoothOK = true;
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        return isBluetoothOK;
    }

    public static boolean checkAll_Network_Bluetooth_GPS_Status(Activity context)
    {
        // The && chain stops at the first failing check, so only that check's dialog appears.
        // Example: when offline only the network dialog is shown, and Bluetooth and GPS are never
        // examined.
        return checkNetworkConnectStatus(context) && checkBluetoothStatus(context) && checkGPStStatus(context);
    }

    /**
     * 判斷相機是否可以使用
     */
    public static boolean isCameraCanOpen(Context ctx)
    {
        boolean isEnable = false;
        Camera mCamera = null;
        try
        {
            // Camera.open throws a RuntimeException when no camera can be opened. The finally
            // block releases the handle so the capture app started afterwards can open the camera
            // itself. A failure also shows the settings dialog.
            mCamera = Camera.open();
            isEnable = true;
        }
        catch (RuntimeException e)
        {
            LogUtils.e(e.getMessage(), e);
            showConnectSettingDialog(ctx, ctx.getResources().getString(R.string.sys_addon_camera_not_found));
        }
        finally
        {
            if (mCamera != null)
            {
                mCamera.release();
            }
        }

        return isEnable;
    }

    /**
     * 取得 Download 資料夾下的 puppyconfig.json 檔案
     */
    public static void getPuppyConfig(Activity context)
    {
        try
        {
            String downloadPath = FileUtils.getFileDownloadDir(context);
            if (!Utils.isEmptyString(downloadPath))
            {
                String jsonPath = downloadPath + "/puppyconfig.json";
                // available() sets the buffer size, the file is read in a single call and decoded
                // with the default charset. A missing file throws, the catch logs it, and the
                // debug flags keep their values. checkBaseURL runs only after the flags are set,
                // so it sees the new values.
                InputStream jsonStream = new FileInputStream(jsonPath);
                int size = jsonStream.available();
                byte[] buffer = new byte[size];
                jsonStream.read(buffer);
                String jsonStr = new String(buffer);
                jsonStream.close();

                Gson gson = new Gson();
                PuppyConfig puppyConfig = gson.fromJson(jsonStr, PuppyConfig.class);
                if (puppyConfig != null)
                {
                    gisDebugURL = puppyConfig.isDebug;
                    if (!Utils.isEmptyString(puppyConfig.altUri))
                        gstrAltURL = puppyConfig.altUri;

                    APIClient.checkBaseURL();
                }
            }

        }
        catch (Exception ignore)
        {
            LogUtils.e(ignore.getMessage(), ignore);
        }
    }

    /**
     * 取得存放拍照檔案的資料夾
     */
    public static File getPhotoDir(Activity activity)
    {
        try
        {
            // The directory is cached only after a successful lookup. A failed lookup shows the
            // storage message and returns null, and the next call tries again.
            if (PHOTO_DIR == null)
            {
                String photoPath = FileUtils.getImageDownloadDir(activity);
                if (Utils.isEmptyString(photoPath))
                {
                    UI_Utils.showMessageDialog(activity, activity.getResources().getString(R.string.storage_card_not_existed), false);
                    LogUtils.e("--- getPhotoDir(): Photo Dir/externalStorage Not existed !!!");
                }
                else
                {
                    PHOTO_DIR = new File(photoPath);
                    LogUtils.d("--- getPhotoDir():  PHOTO_DIR=" + PHOTO_DIR);
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }

        return PHOTO_DIR;
    }

    /**
     * 設定 CURRENT_PHOTO_FILE
     *
     */
    public static void setCurrentPhotoFile(File photoFile)
    {
        try
        {
            // Replaces only the file. CURRENT_PHOTO_URI keeps the URI created for the last camera
            // launch.
            CURRENT_PHOTO_FILE = photoFile;
            LogUtils.d("setCurrentPhotoFile(): CURRENT_PHOTO_FILE=" + CURRENT_PHOTO_FILE);
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 取得 CURRENT_PHOTO_FILE
     *
     */
    public static File getCurrentPhotoFile()
    {
        LogUtils.d("getCurrentPhotoFile(): CURRENT_PHOTO_FILE=" + CURRENT_PHOTO_FILE);
        return CURRENT_PHOTO_FILE;
    }

    /**
     * 取得 CURRENT_PHOTO_URI
     *
     */
    public static Uri getCurrentPhotoUri()
    {
        return CURRENT_PHOTO_URI;
    }

    /**
     * 從手機相簿選擇照片
     *
     */
    private static void doAlbumPhotoAction2(Activity activity)
    {
        try
        {
            // 開啟手機的媒體庫，準備將裡面的所以圖片資料顯示出來
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    public static void doAlbumPhotoAction(final Activity activity)
    {
        // Below Android M, permissions were granted at install time, so the picker opens at once.
        // Otherwise WRITE_EXTERNAL_STORAGE is required. Nothing here opens the picker after a
        // grant, so the activity has to call this again from its permission result for
        // PERMISSION_REQUEST_RWSTORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            doAlbumPhotoAction2(activity);
        }
        else
        {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // Display a dialog with rationale.
                    LogUtils.d("------ onRequestPermissionsResult(): No WRITE_EXTERNAL_STORAGE Permission");
                    UI_Utils.showPermisssionRequestDialog(activity, activity.getResources().getString(R.string.Permission_Req_RWSTORAGE), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_RWSTORAGE);
                }
                else
                {
                    // Storage permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_RWSTORAGE);
                }
            }
            else
            {
                doAlbumPhotoAction2(activity);
            }
        }
    }

    /**
     * 以相機拍照取得照片
     */
    public static void doPickPhotoAction(final Activity activity)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            doPickPhotoAction2(activity);
        }
        else
        {
            // Both camera and storage permission are needed. If either one needs a rationale, the
            // explanation dialog asks for both together. As with the gallery flow, the activity
            // must call this again after the PERMISSION_REQUEST_CAMERA result.
            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            {
                doPickPhotoAction2(activity);
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display a dialog with rationale.
                LogUtils.d("------ onRequestPermissionsResult(): No CAMERA Permission");
                UI_Utils.showPermisssionRequestDialog(activity, activity.getResources().getString(R.string.Permission_Req_CAMERA), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CAMERA);
            }
            else
            {
                // Camera and storage permissions have not been granted yet. Request them directly.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CAMERA);
            }
        }
    }

    private static void doPickPhotoAction2(Activity activity)
    {
        try
        {
            // Clearing both fields first means an attempt that stops before launch leaves null
            // behind instead of the previous capture's file.
            CURRENT_PHOTO_FILE = null;
            CURRENT_PHOTO_URI = null;
            if (isCameraCanOpen(activity))
            {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    if (getPhotoDir(activity) != null)
                    {
                        // 以目前時間作為檔名，可以防止檔案覆蓋
                        String photoFileName = System.currentTimeMillis() + ".jpg";
                        CURRENT_PHOTO_FILE = new File(PHOTO_DIR, photoFileName);
                        LogUtils.d("=== PHOTO_DIR=" + PHOTO_DIR + ", CURRENT_PHOTO_FILE=" + CURRENT_PHOTO_FILE);

                        //将拍照结果保存至photo_file的PATH的Uri中，不保留在相册中
                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                        // The FileProvider authority is the package name plus ".fileprovider" and
                        // must match a provider declared by the app. The camera app writes the
                        // full image to that URI instead of returning it in the result, so the
                        // result handler reads CURRENT_PHOTO_FILE.
                        CURRENT_PHOTO_URI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", CURRENT_PHOTO_FILE);
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, CURRENT_PHOTO_URI); // 更改系统默认存储地址
                        activity.startActivityForResult(intentFromCapture, CAMERA_WITH_DATA);
                    }
                }
                else
                {
                    UI_Utils.showMessageDialog(activity, activity.getResources().getString(R.string.storage_card_not_existed), false);
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 等候/進度畫面是否正在顯示
     */
    public static boolean isWaitingOrProgressDialogShowing(final Activity ctx)
    {
        boolean isShow = false;
        try
        {
            if (progressDialog != null)
            {
                // Reports only the one shared HUD, whichever activity created it.
                isShow = progressDialog.isShowing();
            }
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        LogUtils.d("### isWaitingOrProgressDialogShowing=" + isShow);
        return isShow;
    }

    /**
     * 等候畫面顯示，預設為120秒後會自動關閉，除非自行用方法強制關閉
     *
     * @param ctx   parent activity
     * @param isShow （true : 顯示等候畫面, false : 關閉等候畫面）
     * @param delaySecsDissmis 自動關閉前的秒數 (顯示時 0 或 -1 代表預設 120 秒)
     */
    public static void showWaitingDialog(final Activity ctx, final boolean isShow, int delaySecsDissmis)
    {
        try
        {
            // When showing, 0 or -1 become the default of 120 seconds. When hiding, the value is
            // passed through unchanged, so 0 dismisses as soon as the posted runnable runs.
            if (isShow && (delaySecsDissmis == 0 || delaySecsDissmis == -1))
                delaySecsDissmis = 120;
            showProgressDialog(ctx, isShow, ctx.getResources().getString(R.string.please_wait), delaySecsDissmis, true);
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public static void showProgressDialog(final Activity ctx, final boolean isShow, final String strMsg, final int delaySecsDissmis, final boolean isCancellable)
    {
        try
        {
            // Work is moved onto the UI thread. If a HUD exists and was created by the same
            // activity, only its label changes, and its style and cancellable setting stay as
            // first built. For a different activity, the old HUD is dismissed and a new one is
            // built for the new activity's window.
            ctx.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (isShow)
                    {
                        if (progressDialog != null)
                        {
                            // 如果 Activity 相同，則不需要 Dismiss
                            if (currentContext != null && currentContext.equals(ctx))
                            {
                                progressDialog.setLabel(strMsg);
                            }
                            else
                            {
                                progressDialog.dismiss();
                                progressDialog = KProgressHUD.create(ctx)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setLabel(strMsg)
                                        .setCancellable(isCancellable)
                                        .setAnimationSpeed(1)
                                        .setDimAmount(0.5f);
                                currentContext = ctx;
                            }
                        }
                        else
                        {
                            progressDialog = KProgressHUD.create(ctx)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel(strMsg)
                                    .setCancellable(isCancellable)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f);
                            currentContext = ctx;
                        }

                        final Handler handler = new Handler();
                        final Runnable runnable = new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    progressDialog.dismiss();
                                }
                                catch (Exception ignore)
                                {
                                }
                            }
                        };
                        // Each show posts its own delayed dismiss on a Handler created on the UI
                        // thread. The delay is seconds times 1000, for example 120 becomes 120000
                        // ms.
                        handler.postDelayed(runnable, delaySecsDissmis * 1000);

                        progressDialog.show();
                    }
                    else
                    {
                        // Hiding is also delayed by the given seconds. When no HUD is showing,
                        // nothing is posted.
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        progressDialog.dismiss();
                                    }
                                    catch (Exception ignore)
                                    {
                                    }
                                }
                            };
                            handler.postDelayed(runnable, delaySecsDissmis * 1000);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * 依據 api 結果回傳的代碼，顯示系統標準錯誤訊息
     *
     */
    public static void showErrorMessage(final Activity context, String errorCode)
    {
        // 常用 API or 通用錯誤
        if ("1001".equals(errorCode))
        {
            // Compares the server code string with equals against each known code and shows the
            // matching localized text. A null code matches nothing and reaches the final branch.
            showMessageDialog(context, context.getResources().getString(R.string.error_code_1001_incorrect_direct_type), false);
        }
        else if ("1002".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_1002_default_param_incorrect), false);
        }
        else if ("1003".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_1003_must_or_not_param_incorrect), false);
        }
        else if ("1004".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_1004_need_param_not_exist), false);
        }

        // Token Error
        else if ("3001".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3001_user_token_not_correct), false);
            // Code 3001 shows the message, then immediately opens the login screen and finishes
            // the current activity without waiting for the user.
            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            context.finish();
        }
        else if ("3002".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3002_token_querry_db_abnormal), false);
        }
        else if ("3003".equals(errorCode))
        {
            try
            {
                // Codes 3003 and 3009 clear the token and expiry first. They then show a dialog
                // whose listener opens the login screen and finishes the activity, which replaces
                // the exit flag passed alongside.
                clearUserToken_ExpireTimeInPreferences(context);
                showMessageDialog(context, null, context.getResources().getString(R.string.error_code_3003_account_relogin), true, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        context.finish();
                    }
                });
            }
            catch (Exception e)
            {
                LogUtils.e(e.getMessage(), e);
            }
        }
        else if ("3004".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3004_user_token_not_authorized), false);
        }
        else if ("3005".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3005_request_token_param_insufficient), false);
        }
        else if ("3006".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3006_request_token_error), false);
        }
        else if ("3007".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3007_account_not_exist), false);
        }
        else if ("3008".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_3008_account_something_wrong), false);
        }
        // Token 過期，清除 Token 後回到登入畫面
        else if ("3009".equals(errorCode))
        {
            try
            {
                clearUserToken_ExpireTimeInPreferences(context);
                showMessageDialog(context, null, context.getResources().getString(R.string.error_code_3009_token_expired), true, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        context.finish();
                    }
                });
            }
            catch (Exception e)
            {
                LogUtils.e(e.getMessage(), e);
            }
        }

        // Register User Error
        else if ("4001".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_4001_account_upload_s4_error), false);
        }

        // Account Status Error
        else if ("5001".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_5001_user_id_abnormal), false);
        }
        else if ("5002".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_5002_user_account_inactive), false);
        }
        else if ("5003".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_5003_server_user_account_inactive), false);
        }
        else if ("5004".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_5004_user_account_existed), false);
        }

        // Collar Device Error
        else if ("7011".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_7011_pet_collar_paired), false);
        }

        // Other API Error
        else if ("9001".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_9001_write_db_error), false);
        }
        else if ("9002".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_9002_querry_db_error), false);
        }
        else if ("9003".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_9003_modify_db_error), false);
        }
        else if ("9004".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_9004_stop_db_error), false);
        }
        else if ("9005".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_9005_sql_error), false);
        }
        else if ("9006".equals(errorCode))
        {
            showMessageDialog(context, context.getResources().getString(R.string.error_code_9006_unexpected_error), false);
        }

        // Unexpected Parameter Error
        else if ("8888".equals(errorCode))
        {
            LogUtils.e("Error Code: 8888");
            // Code 8888 shows no dialog. It clears the session and opens the login screen while
            // leaving the current activity running.
            clearUserToken_ExpireTimeInPreferences(context);
            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Server Internal Exception Error
        else
        {
            // Every other code is appended to the generic server-exception text; for example
            // "2001" or a plain server message is shown after that prefix.
            showMessageDialog(context, context.getResources().getString(R.string.ServerInternalException) + errorCode, false);
        }
    }

    /**
     * 計算 Bitmap 的縮放比例
     *
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // 原始图片的高宽
        int[] cur = {options.outHeight, options.outWidth};
        // Rounds each height and width ratio and keeps the smaller one, so neither side falls far
        // below its request. Example: a 3000x2000 (height x width) source with a 600x800 request
        // gives heightRatio 5 and widthRatio round(2.5) = 3, so the result is 3. An image no
        // larger than the request in both dimensions keeps 1.
        int[]tar = {reqHeight, reqWidth};
        int inSampleSize = 1; //初始化压缩比例为1
        if ((cur[0] > tar[0]) || (cur[1] > tar[1]))
        {
            try
            {
                int heightRatio = Math.round((float)cur[0] / (float)tar[0]);
                int widthRatio = Math.round((float)cur[1] / (float)tar[1]);
                if (heightRatio >= widthRatio)
                {
                    inSampleSize = widthRatio;
                }
                else
                {
                    inSampleSize = heightRatio;
                }
            }
            catch (Exception e)
            {
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
        }
        return inSampleSize;
    }

    /**
     * 把圖片檔案依據 width , height 比例縮小並回傳 Bitmap
     *
     */
    public static Bitmap getSmallBitmap(String filePath, int width, int height)
    {
        // 获取这个图片的宽和高 final
        BitmapFactory.Options options = new BitmapFactory.Options();
        try
        {
            // The first decode only fills outWidth and outHeight without allocating pixels.
            // inJustDecodeBounds must be reset to false, or the second decode would return no
            // bitmap. A file that cannot be decoded makes the final call return null.
            options.inJustDecodeBounds = true; //不需要真的解码出一个图片自身（那会吃掉很多内存空间），就能够获得这个图片的大小
            BitmapFactory.decodeFile(filePath, options);

            // 调用上面定义的方法計算inSampleSize值
            options.inSampleSize = calculateInSampleSize(options, width, height); //根據 options 來計算圖像寬度，才有辦法去解出圖檔
            // 使用获取到的inSampleSize值再次解析图片
            options.inJustDecodeBounds = false;
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 取得目前APP 的 version Info
     *
     * @see android.content.pm.PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo pi = null;

        try
        {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // Also asks for the activity list. Any failure prints the stack trace and returns
            // null, so callers must handle a null result.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return pi;
    }

    public static MySampleDialogFragment showDialog(View view, int gravity)
    {
        // Falls back to the platform Holo light dialog theme.
        return showDialog(view, gravity, android.R.style.Theme_Holo_Light_Dialog);
    }

    public static MySampleDialogFragment showDialog(View view, int gravity, int style)
    {
        // The view's context must be a FragmentActivity, because the cast is unchecked. The
        // platform fragment manager is used, and the fixed tag "dialog" is what removeDialog looks
        // up.
        FragmentActivity activity = (FragmentActivity)view.getContext();

        MySampleDialogFragment dialog = MySampleDialogFragment.newInstance(DialogFragment.STYLE_NO_TITLE, style, gravity);
        dialog.setContentView(view);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        dialog.show(ft, "dialog");
        return dialog;
    }

    public static void removeDialog(Context context)
    {
        try
        {
            FragmentActivity activity = (FragmentActivity)context;
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            // Removes the fragment tagged "dialog" if present. The transaction is committed and
            // added to the back stack even when nothing was found. A context that is not a
            // FragmentActivity fails the cast, and the catch prints it.
            Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 取得顯示尺寸
     *
     */
    public static DisplayMetrics getResourceDisplayMetrics(Context context)
    {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * This function converts the given dp to pixel according to the display density
     *
     *
     * @return the converted pixel
     */
    public static int dip2px(Context context, float dp)
    {
        float scale = getResourceDisplayMetrics(context).density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. Example: 10dp
        // at density 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (int)(dp * scale + 0.5f);
    }

    public static float calcDistance(MotionEvent event)
    {
        // Reads pointer indexes 0 and 1, so the event must carry at least two pointers, as in a
        // pinch gesture.
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        return calcDistance(x1, y1, x2, y2);
    }

    /**
     * 回傳兩個點之間的距離
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static float calcDistance(float x1, float y1, float x2, float y2)
    {
        float delta_x = x2 - x1;
        float delta_y = y2 - y1;
        // Straight-line Euclidean distance; for example, points (0,0) and (3,4) are 5 apart.
        return (float)Math.sqrt(delta_x * delta_x + delta_y * delta_y);
    }

    /**
     * 回傳兩個點的旋轉角度
     *
     * @param event
     * @return
     */
    public static float calcRotation(MotionEvent event)
    {

        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        return calcRotation(x1, y1, x2, y2);
    }

    /**
     * 回傳兩個點的旋轉角度
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static float calcRotation(float x1, float y1, float x2, float y2)
    {
        double delta_x = (x2 - x1);
        double delta_y = (y2 - y1);
        // atan2 returns an angle between -180 and 180 degrees from the positive x axis. Screen y
        // grows downward, so positive angles turn clockwise on screen; for example, (0,0) to
        // (0,10) gives 90.
        double radians = Math.atan2(delta_y, delta_x);
        return (float)Math.toDegrees(radians);
    }

    public static void requestFocusAndShowKeyboard(Context context, EditText edit_keyword)
    {
        // 主动弹出系统键盘
        edit_keyword.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the input method attaches to this field. SHOW_FORCED keeps
        // the keyboard open until it is hidden explicitly.
        inputManager.showSoftInput(edit_keyword, InputMethodManager.SHOW_FORCED);
    }

    public static void hideSystemKeyBoard(Context context, View actv)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so any attached view in the same window can close
        // the keyboard.
        imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
    }

    public static void showSoftKeyBoard(Context ctx, View view)
    {
        if (ctx != null && view != null)
        {
            //调用系统输入法
            InputMethodManager inputManager =
                    (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A null context or view does nothing. Otherwise it requests the keyboard for the view
            // and then toggles the input method with SHOW_FORCED.
            inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    }

    /**
     * 移除 List 中重複的 Prize ID 並且 Cache 圖片
     */
    public static ArrayList<UserBag> clearListFromDuplicatePrizeIDAndCache(Context ctx, ArrayList<UserBag> ubList)
    {
        ArrayList<UserBag> ubCleanList = null;
        try
        {
            Map<String, UserBag> cleanMap = new HashMap<String, UserBag>();
            for (UserBag ub : ubList)
            {
                // Keyed by prize_id, so a later item with the same id replaces the earlier one and
                // the last occurrence wins. put returns null only for the first occurrence, so
                // each image is prefetched once. Example: ids A, B, A give two entries, A holding
                // the third item. A null input list throws, the catch logs it, and null is
                // returned.
                UserBag tmpUB = cleanMap.put(ub.prize_id, ub);
                if (tmpUB == null)
                {
                    try
                    {
                        // fetch loads the avatar resized to 120x120 into Picasso's cache without a
                        // target view. A failure for one item is logged and the loop continues.
                        Picasso.with(ctx).load(ub.prizeData.avatarPath).resize(120, 120).fetch();
                    }
                    catch (Exception e)
                    {
                        LogUtils.e("### Exception: " + e.getMessage(), e);
                    }
                }
            }

            // 以去除重複後的 cleanMap 內容建立新的 List
            ubCleanList = new ArrayList<>(cleanMap.values());
        }
        catch (Exception e)
        {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return ubCleanList;
    }

    public static String caculateBatteryLevel(Activity context, String batteryValue, String collar_firmware_version)
    {
        // 抓不到電量時，顯示無法取得
        String strBatteryLevel = context.getResources().getString(R.string.collar_data_not_available);
        try
        {
            if ("1".equals(collar_firmware_version))
            {
                if (batteryValue != null && !"".equals(batteryValue.trim()))
                {
                    double row = Double.parseDouble(batteryValue.trim()) - 80;
                    if (row <= 0)
                    {
                        strBatteryLevel = context.getResources().getString(R.string.low);
                    }
                    else
                    {
                        row = row / 20;
                        int value = (int)Math.floor(row * 100);
                        strBatteryLevel = context.getResources().getString(R.string.normal);
                    }
                }
            }
            else
            {
                double row = Double.parseDouble(batteryValue.trim()) - 40;
                if (row <= 0)
                {
                    strBatteryLevel = context.getResources().getString(R.string.low);
                }
                else
                {
                    row = row / 60;
                    int value = (int)Math.floor(row * 100);
                    strBatteryLevel = context.getResources().getString(R.string.normal);
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.e("#### Exception: " + e.getMessage(), e);
        }

        return strBatteryLevel;
    }
}
