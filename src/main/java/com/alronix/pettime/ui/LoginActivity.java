/*
 * Presents a login screen that signs the user in with an e-mail and password or through Facebook,
 * and opens MainActivity when either path succeeds. The e-mail path runs from onClick's field
 * checks into doLoginWithEmailTask, which hands the login data to UI_Utils.doGetNewTokenTask. The
 * Facebook path starts a web-only Facebook login in onClick; the result comes back through
 * onActivityResult to the callback registered in initFacebook. That callback fetches the profile
 * with a Graph request and saves it to preferences. handleFacebookAccessToken then turns the
 * Facebook token into a Firebase sign-in, and doLoginWithFacebookOKTask finishes on the platform
 * with the Firebase UID. The static APIClient.isFacebook flag and the "isfacebook" preference link
 * the Facebook flow to onResume, which prefills saved credentials and starts a background version
 * check that can force an upgrade.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.alronix.pettime.R;
import com.alronix.pettime.application.MyApplication;
import com.alronix.pettime.model.VersionResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.API_Task_Callback;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.Version;
import com.alronix.pettime.utils.log.LogUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: account (e-mail) / password, or Facebook login.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText useredt;
	private EditText passedt;
	private Button btn_login;
	private TextView txtRegister;
	private TextView txtForgetPassword;
	MyApplication myapp;
	private String email, name, photo, userId;
	URL profile_pic;
	/**
	 * Obtained in onCreate before initFacebook runs, and used by handleFacebookAccessToken both to
	 * sign in and to read the signed-in user.
	 */
	private FirebaseAuth mAuth;

	private Process logProcess;

	//FB (Facebook sdk)
	CallbackManager facebookCallbackManager;
	private ImageView imageFacebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Android requires window features to be requested before setContentView, so this call
			// has to stay above it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAuth = FirebaseAuth.getInstance();
			setContentView(R.layout.login_activity);
			myapp = (MyApplication) getApplication();
			// The order matters: initView must find the views before setView attaches listeners to
			// them, and initFacebook creates the callback manager that onActivityResult forwards
			// Facebook results to.
			initView();
			setView();
			initFacebook();

			// The result is ignored here; onClick checks the connection again before acting on any
			// tap.
			UI_Utils.checkNetworkConnectStatus(this);
		} catch (Exception ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
			UI_Utils.showWaitingDialog(this, false, 0);
		}
	}

	public void initView() {
		try {
			useredt = (EditText) findViewById(R.id.useredt);
			passedt = (EditText) findViewById(R.id.passedt);
			txtRegister = (TextView) findViewById(R.id.txt_register);
			txtForgetPassword = (TextView) findViewById(R.id.txt_forget_password);
			btn_login = (Button) findViewById(R.id.btn_login);
			imageFacebook = (ImageView) findViewById(R.id.image_facebook);
			TextView msgTitle = (TextView) findViewById(R.id.debug_msg_title);

			// The debug message title is always hidden on this screen.
			msgTitle.setVisibility(View.GONE);
		} catch (Exception ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		}
	}

	public void setView() {
		try {
			btn_login.setOnClickListener(this);
			txtRegister.setOnClickListener(this);
			txtForgetPassword.setOnClickListener(this);
			imageFacebook.setOnClickListener(this);

			// Clears the flag that the Facebook Graph callback sets to true, so a newly built
			// login screen starts with the e-mail mode assumed.
			if (APIClient.isFacebook) {
				LogUtils.i("######### isFacebook Login !!! ");
				APIClient.isFacebook = false;
			}
		} catch (Exception ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.d("--- onResume()");
		
		try {
			String strSavedUserName = UI_Utils.getUserInfoInPreferencesByName("user_email", this);
			String strSavedPasswd = UI_Utils.getUserInfoInPreferencesByName("password", this); // encoded

			// After a Facebook login, don't prefill the saved account/password
			String strFB = UI_Utils.getUserInfoInPreferencesByName("isfacebook", this);
			// The Facebook flow saves this preference as APIClient.isFacebook + "", which is
			// "true", so a previous Facebook login blanks both values and the e-mail fields are
			// not prefilled.
			if (Boolean.TRUE.toString().equalsIgnoreCase(strFB)){
				strSavedUserName = "";
				strSavedPasswd = "";
			}

			// Fields are filled only when both values are non-empty. For example, a saved e-mail
			// with an empty password leaves both fields blank. A null from the lookup would throw
			// here and skip the privacy text setup below.
			if ( strSavedUserName.length() >0 && strSavedPasswd.length() >0){
				useredt.setText(strSavedUserName);
				passedt.setText(strSavedPasswd);
				LogUtils.d("### LoginActivity: username="+strSavedUserName );
			}
			
			// Privacy policy text: clickable links without underline
			TextView tv = (TextView) findViewById(R.id.privacy_policy);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
	    	// Html.fromHtml returns a Spannable text, so the cast lets spans be added to the
	    	// converted link string.
	    	Spannable sp =  (Spannable) Html.fromHtml(getResources().getString(R.string.login_privacy_policy_link));
	    	URLSpan[] spans = sp.getSpans(0,sp.length(), URLSpan.class);
	    	// Each link range gets an extra span whose draw step turns underlining off. The links
	    	// stay clickable through LinkMovementMethod but are drawn without an underline.
	    	for(URLSpan span: spans) {
	    	    sp.setSpan(new UnderlineSpan() {
	    	        public void updateDrawState(TextPaint tp) {
	    	            tp.setUnderlineText(false);
	    	        }
	    	    }, sp.getSpanStart(span), sp.getSpanEnd(span), 0);
	    	}
	    	tv.setText(sp);

		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
		
		// Kept in its own try block so that a failure in the prefill or privacy setup cannot stop
		// the version check. It runs on every resume, so returning to this screen checks again.
		try {
			doCheckVersion();
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns true only when the announced version is strictly newer than the installed
	 * versionName. For example, installed 1.2.0 against announced 1.3.0 gives compareTo > 0 and
	 * returns true, while equal versions return false. Any exception, including a version string
	 * that Version rejects, leaves the result false, so a bad value never forces an upgrade.
	 */
	private boolean isMustUpgrade(String newVersion){
		boolean result = false; //false: no update yet, true: need upgrade
		
		try {
			// read this app's own version
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String myAppVersion = packageInfo.versionName;
			
			if ( myAppVersion!=null && newVersion!=null ){
				Version myVersion = new Version(myAppVersion); 
				Version announceVersion = new Version(newVersion);
				//result:
				//1. announceVersion < myVersion return < 0
				//2. announceVersion = myVersion return 0
				//3. announceVersion > myVersion return > 0
				int check1 = announceVersion.compareTo( myVersion );
				if ( check1 > 0){
					result= true; // need upgrade
				}
				
			} // end of if ( myAppVersion!=null && newVersion!=null )
			
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(e.getMessage(), e);
		} catch (IllegalArgumentException e){
			LogUtils.e("### isMustUpgrade: IllegalArgumentException: " + e.getMessage(), e);
		} catch (Exception e) {
			LogUtils.e("### isMustUpgrade: Exception: " + e.getMessage(), e);
		}
		
		return result;
	}
	
	private void doCheckVersion(){
		try {
			// The request uses the blocking execute(), so it must run off the main thread. Each
			// call to this method starts a new thread.
			new Thread( new Runnable(){
				@Override
				public void run() {
					APIClient.APIService myRest = APIClient.getServiceInstance(LoginActivity.this);
					try {
						VersionResult announceResult = myRest.checkVersion().execute().body();

						String strAndroidNewVersion = "";
						if ( announceResult.result.success ) {
							if ( announceResult.data != null ) {
								// Takes the msg of the first data entry whose type is
								// "android_version". If no entry matches, the string stays empty
								// and no comparison is made.
								for (int i = 0; i < announceResult.data.size(); i++) {
									VersionResult.VersionData tmp = announceResult.data.get(i);
									if (  "android_version".equals(tmp.type) ){
										strAndroidNewVersion = tmp.msg;
										break;
									}
								} // end of for (int i=0; ...

								if ( strAndroidNewVersion.length() > 0 ){
									boolean isNeedUpdate = isMustUpgrade( strAndroidNewVersion );
									if (isNeedUpdate) {
										// Dialogs must be built on the UI thread, so the upgrade
										// notice is posted back to it from the worker thread.
										runOnUiThread(new Runnable() {
											public void run() {
												UI_Utils.showWaitingDialog(LoginActivity.this, false, 0);
												showAppVersionUpgradeNoticeDialog();
											} // run()
										});
									}
								} //end of if ( strAndroidNewVersion.length() > 0 )

							} else {
								LogUtils.e("### --- announceResult.data=null");
							}
						} else {
							// When the server reports failure, its own message is shown instead of
							// a version result.
							UI_Utils.showErrorMessage(LoginActivity.this, announceResult.result.message);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				} // end of run()
			}).start(); // end of new Thread( new Runnable(){
		} catch (Exception ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Shows a notice that forces the user to download the new app version.
	 */
	public void showAppVersionUpgradeNoticeDialog(){
		try {
			// setCancelable(false) stops back or an outside tap from dismissing the notice, so the
			// user can only upgrade or leave the app.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( getResources().getString(R.string.main_upgrade_remind) ) 
			.setMessage( getResources().getString(R.string.main_upgrade_new_version_download) ) 
			.setCancelable(false)
			.setPositiveButton( getResources().getString(R.string.main_upgrade), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// open the app's page in Google Play
					final String PACKAGE_NAME = getPackageName();
					LogUtils.d("##### sParam="+PACKAGE_NAME);
					
					try {
						// The market: scheme opens the installed store app. When nothing can
						// handle it, ActivityNotFoundException switches to the store's web page
						// for the same package.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
						startActivity(intent);
					} catch ( ActivityNotFoundException exc ) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
						startActivity(intent);
					}
			    }
			}) 
			.setNegativeButton( getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel closes the app, so the installed version cannot be used past this
					// notice.
					UI_Utils.exitApp(LoginActivity.this );
				}
			});
				
			builder.create();
			builder.show();
		}catch (Exception ex){
			LogUtils.e(ex.getMessage(), ex);
		}
	}


	@Override
	public void onBackPressed() {
		// Back exits the app rather than returning to an earlier screen.
		UI_Utils.exitApp( this );
	}

	@Override
	public void onClick(View arg0) {
		try {
			// Every tap requires a connection; without one the method returns and nothing happens.
			if ( !UI_Utils.checkNetworkConnectStatus(this)) {
				return;
			}
			switch (arg0.getId()) {
				case R.id.btn_login:
					// account field empty
					if (useredt.getText().toString().trim().equals("") || useredt.getText().toString().trim() == null) {
						UI_Utils.showMessageDialog(this
								, getResources().getString( R.string.login_account_name_cannot_be_empty)
								, false);

					// password field empty
					} else if (passedt.getText().toString().trim().equals("") ||  passedt.getText().toString().trim() == null) {
						UI_Utils.showMessageDialog(this
								, getResources().getString( R.string.login_account_password_cannot_be_empty)
								, false);

					} else if ( Utils.checkEmailFormat(useredt.getText().toString().trim()) || useredt.getText().toString().trim().length() > 31 ) {
						if ( Utils.checkPasswordFormat(passedt.getText().toString().trim()) ){
							doLoginWithEmailTask(useredt.getText().toString().trim(), passedt.getText().toString().trim()); 
						} else {
							UI_Utils.showMessageDialog(this
									, getResources().getString( R.string.password_length_format_incorrect)
									, false);
						}
					} else {
						UI_Utils.showMessageDialog(this
								, getResources().getString( R.string.email_address_format_incorrect)
								, false);
					}

				break;
				
				case R.id.image_facebook:
					try {
						// Logging out first drops any earlier Facebook session, so each tap starts
						// a fresh login. WEB_ONLY forces the web dialog. The outcome arrives
						// through onActivityResult.
						LoginManager.getInstance().logOut();
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
						LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos", "email", "public_profile"));


					} catch (Exception ex) {
						LogUtils.e(ex.getMessage(), ex);
					}
					break;
					
					
				case R.id.txt_forget_password:
					// Forgot-password and register each open their own activity on top of this
					// screen.
					Intent intentForgetPassword = new Intent(this, ForgotPasswordActivity.class);
					startActivity(intentForgetPassword);
					break;

				case R.id.txt_register:
					Intent intentRgister = new Intent(this, RegisterActivity.class);
					startActivity(intentRgister);
					break;
					
				default:
					break;
			} // end of switch (arg0.getId()) 
		} catch (Resources.NotFoundException ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		}
	}


	/**
	 * Passes activity results on to the Facebook callback manager.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			LogUtils.d("### onActivityResult(): requestCode="+requestCode+", resultCode="+resultCode + ", data="+data);
			
			super.onActivityResult(requestCode, resultCode, data);
			// Without this forwarding, the callback registered in initFacebook would never receive
			// the login outcome. If initFacebook failed, the manager is null and the resulting
			// exception is logged.
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
			
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
		
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// Logs out of Facebook and clears WebView cookies so the next web login cannot reuse
			// this session. CookieSyncManager.createInstance must come before getInstance, which
			// throws if no instance exists.
			LoginManager.getInstance().logOut();
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync();


		} catch (Exception ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		}
	}


	/**
	 * Registers the Facebook login callback; a successful login continues with Firebase sign-in.
	 */
	private void initFacebook() {
		try {
			// The callback manager has to exist before registerCallback and before any
			// onActivityResult forwards to it.
			facebookCallbackManager = CallbackManager.Factory.create();// Create a callbackManager to handle the login responses.
			
			// Callback registration
			LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(final LoginResult loginResult) {
					// The waiting dialog stays up while the Graph request and the sign-ins run.
					UI_Utils.showWaitingDialog(LoginActivity.this, true, 0);
					LogUtils.d("onCreate()-> FB.onSuccess()");
					
					AccessToken accessToken= loginResult.getAccessToken();
					LogUtils.d("######## FB.accessToken="+accessToken);
					LogUtils.d("######## accessToken.getExpires()="+accessToken.getExpires());
					LogUtils.d("######## accessToken.getLastRefresh()="+accessToken.getLastRefresh());
					LogUtils.d("######## accessToken.getPermissions()="+accessToken.getPermissions());
					LogUtils.d("######## accessToken.getSource()="+accessToken.getSource());
					
					// This current token, not loginResult's, is the one later handed to
					// handleFacebookAccessToken.
					AccessToken accessToken2 = AccessToken.getCurrentAccessToken();
					LogUtils.d("######## accessToken2="+accessToken2);
					
					GraphRequest request = GraphRequest.newMeRequest(
							loginResult.getAccessToken()
							, new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject object, GraphResponse response) {
									// Set before the profile is saved, so the stored "isfacebook"
									// value becomes "true"; onResume reads it and skips
									// prefilling.
									APIClient.isFacebook = true;

									LogUtils.d("####### JSON object="+object);
									
									LogUtils.d("####### LoginMainActivity-FB="+response.toString());
									UI_Utils.showWaitingDialog(LoginActivity.this, true, 0);

									try {
										// id and name are required. If either is missing,
										// getString throws JSONException, and the catch below
										// shows its message.
										String strFB_UserID = object.getString("id");
										String strFB_UserName = object.getString("name");
										URL strFB_Avatar_URL = null;
										try {
											// The avatar URL is built from the Facebook user id;
											// if it is malformed, an empty string is saved
											// instead.
											strFB_Avatar_URL = new URL("https://graph.facebook.com/" + strFB_UserID + "/picture?type=large");
											LogUtils.i("##### strFB_Avatar_URL ="+strFB_Avatar_URL);
										} catch (MalformedURLException ex) {
											LogUtils.e("### Exception: "+ ex.getMessage(),ex);
										}
										String strFB_Avatar_String = (strFB_Avatar_URL==null) ? "" : strFB_Avatar_URL.toString() ;
										String strFB_Email = null; // FB Account may be a phone number
										try {
											// E-mail is optional in the profile because the
											// Facebook account may be a phone number. A missing
											// field leaves it null and is only logged.
											strFB_Email = object.getString("email");
										} catch (Exception ex) {
											LogUtils.e("### Exception(FB Account bay be a phone number, Not email): "+ ex.getMessage(),ex);
										}
										
										LogUtils.d("####### strFB_UserName="+strFB_UserName+", strFB_UserID="+strFB_UserID +", email="+strFB_Email );
                                        // Only a well-formed e-mail continues to Firebase sign-in.
                                        // A null, empty or malformed one shows the "not supported"
                                        // message, and the login stops there.
                                        if (strFB_Email!=null && strFB_Email.length() != 0 && Utils.checkEmailFormat(strFB_Email) ) {
                                            // Stores the e-mail, the Facebook flag, the avatar URL
                                            // and the Facebook user id; the other fields are
                                            // passed as null.
                                            UI_Utils.saveUserInfoInPreferences( // save the FB profile basics
                                                    strFB_Email,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    APIClient.isFacebook + "",
                                                    strFB_Avatar_String,
                                                    null,
                                                    strFB_UserID,
                                                    LoginActivity.this);

                                            // sign in to Firebase Auth with the FB token
									 		handleFacebookAccessToken(accessToken2, strFB_UserName );
										} else {
											UI_Utils.showMessageDialog(LoginActivity.this
													, getResources().getString(R.string.facebook_phone_num_not_support)
													, false);
										}
									} catch (JSONException e) {
										LogUtils.e(e.getMessage(), e);
										UI_Utils.showMessageDialog(LoginActivity.this, e.getMessage(), false);
									}

								}
							});
					
					Bundle parameters = new Bundle();
					// The fields parameter limits the Graph reply to id, name and email.
					// executeAsync returns at once, and onCompleted runs later.
					parameters.putString("fields", "id,name,email");
					request.setParameters(parameters);
					request.executeAsync();
				}

				@Override
				public void onCancel() {
					LogUtils.d("### FB.onCancel()");
					// A cancelled login clears the Facebook session and WebView cookies the same
					// way onDestroy does.
					LoginManager.getInstance().logOut();
					CookieSyncManager.createInstance(LoginActivity.this);
					CookieManager.getInstance().removeAllCookie();
					CookieSyncManager.getInstance().sync();
				}

				@Override
				public void onError(FacebookException exception) {
					LogUtils.e("### FB.onError() FacebookException: "+ exception.getMessage(),exception);
					// The Facebook SDK's own error message is shown to the user.
					UI_Utils.showMessageDialog( LoginActivity.this, exception.getMessage(), false );
				}

			});
		} catch( Exception ex ){
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		} // end of try
	} // end of initFacebook()
	
	//FB+GG
	private void handleFacebookAccessToken(final AccessToken token, final String strFB_UserName ) {
		LogUtils.d("#### GG: handleFacebookAccessToken:" + token);

		// Builds a Firebase credential from the Facebook token string, so Firebase signs in the
		// same person.
		AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// Sign in success, update UI with the signed-in user's information
							final FirebaseUser user = mAuth.getCurrentUser();
							LogUtils.d("###### GG: signInWithCredential:success, user email="+user.getEmail()+", name=" + user.getDisplayName() + ", UUID="+user.getUid() );

							// On success, the platform login uses the Firebase UID and the
							// Facebook name, with an empty avatar source.
							doLoginWithFacebookOKTask(user.getUid(), strFB_UserName, "" );

						} else {
							// If sign in fails, display a message to the user.
							LogUtils.w("###### GG signInWithCredential:failure="+task.getException());
							// On failure, the exception message from the sign-in task is shown in
							// a dialog.
							UI_Utils.showMessageDialog( LoginActivity.this
									, "Third Login Failed:\n"+task.getException().getMessage()
									, false );
						}
					}
				});
	} // FB + GG

	/**
	 * Calls the login API to complete the Facebook login on the platform.
	 * @param strUserUID Firebase user UID
	 * @param strFB_UserName FB user name
	 * @param strAvatarSourceUrl FB avatar source URL
	 */
	private void doLoginWithFacebookOKTask(final String strUserUID, final String strFB_UserName, final String strAvatarSourceUrl ){
		try {
			// The e-mail comes from the value saved by the Graph callback. If no password is
			// stored, as on a first Facebook login, the random password from
			// UI_Utils.getRandomPassword is sent instead.
			String strSavedUserName = UI_Utils.getUserInfoInPreferencesByName("user_email", this);
			String strSavedPasswd = UI_Utils.getUserInfoInPreferencesByName("password", this); // encoded; may be empty for FB users
			String strRan = UI_Utils.getRandomPassword();

			UI_Utils.doGetNewTokenTask( this
					, UI_Utils.getLoginData( strSavedUserName,  strSavedPasswd.length()!=0 ? strSavedPasswd : strRan, "none", "fb", strUserUID,  strAvatarSourceUrl, strFB_UserName, this )
					, new API_Task_Callback () {
				// MainActivity opens only when the token task reports success; otherwise the user
				// stays on this screen.
				public void onAPI_Task_OK(String response){
 					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
				} // end of onAPI_Task_OK(
			});
		} catch (Exception ex) {
			LogUtils.e("### Exception: " + ex.getMessage(), ex);
		} // end of try
	}


	private void doLoginWithEmailTask(final String emailInput, final String passwdInput){
		// Clears the Facebook flag so that code reading it treats this as an e-mail login.
		APIClient.isFacebook = false;

		// Sends only the e-mail and password; the third-party fields used by the Facebook path are
		// passed as null.
		UI_Utils.doGetNewTokenTask( this
				, UI_Utils.getLoginData(emailInput, passwdInput, "none", null, null, null, null, this)
				, new API_Task_Callback () {
					public void onAPI_Task_OK(String response){
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);

					} // end of onAPI_Task_OK(
				});
	}

} // end of class LoginActivity
