/*
 * Builds the Retrofit client for the pet service's HTTP API and holds helpers around it.
 * checkBaseURL picks the server host from the UI_Utils debug settings and rebuilds the two base
 * URL strings. It must run before getServiceInstance, which reads newBASEURL when it builds
 * Retrofit. getServiceInstance wires an OkHttp client whose interceptors append lang and user_zone
 * to most requests and set common headers, then creates an APIService proxy whose annotated
 * methods describe each endpoint. isTokenOverDue compares a stored expiry date with today, and the
 * other static methods only log locale or checksum details.
 */
package com.alronix.pettime.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alronix.pettime.model.AnnouncementResult;
import com.alronix.pettime.model.CollarResult;
import com.alronix.pettime.model.CollarUploadResult;
import com.alronix.pettime.model.ContactusResult;
import com.alronix.pettime.model.FindpassResult;
import com.alronix.pettime.model.ImageResult;
import com.alronix.pettime.model.LeftDigCountResult;
import com.alronix.pettime.model.LoginData;
import com.alronix.pettime.model.LogoutResult;
import com.alronix.pettime.model.NationResult;
import com.alronix.pettime.model.NearPointResult;
import com.alronix.pettime.model.OnePointResult;
import com.alronix.pettime.model.PetListResult;
import com.alronix.pettime.model.PetPhotoListResult;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.PetTypeInfoResult;
import com.alronix.pettime.model.PrizeResult;
import com.alronix.pettime.model.RandomChestDataResult;
import com.alronix.pettime.model.RegisterData;
import com.alronix.pettime.model.RegisterUserResult;
import com.alronix.pettime.model.TokenResult;
import com.alronix.pettime.model.UserBagByPartResult;
import com.alronix.pettime.model.UserResult;
import com.alronix.pettime.model.VersionResult;
import com.alronix.pettime.utils.log.LogUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class APIClient {
	
	/**
	 * Host names only, without scheme or path; the scheme and path are added when the base URLs
	 * are built.
	 */
	public static String gURL_release = "release-server.example";
	public static String gURL_debug = "debug-server.example";

	/**
	 * Starts as the release host; only checkBaseURL switches it to the debug host or an alternate
	 * host.
	 */
	public static String gURL = gURL_release;
	/**
	 * Computed once from the initial gURL, so it stays on the release host until checkBaseURL
	 * rebuilds it.
	 */
	public static String newBASEURL = "https://" + gURL + "/api/";
	public static String wbBASEURL = "https://" + gURL + "/";

	public static boolean isFacebook = false;
	/**
	 * Both timeouts are in seconds; getServiceInstance passes them with TimeUnit.SECONDS.
	 */
	public static final int HTTP_READ_TIME_OUT = 10;
	public static final int HTTP_CONNECT_TIME_OUT = 5;




	/**
	 * Every path here begins with "/", so Retrofit resolves it against the host of newBASEURL and
	 * drops that URL's "/api/" path; each endpoint carries its own "/api" prefix instead.
	 */
	public interface APIService {

		/**
		 * Sends the RegisterData as a JSON body, so the request interceptor skips it and does not
		 * try to rebuild it as a form.
		 */
		@POST("/api/xfile/createNew")
		Call<RegisterUserResult> registerUserData(
				@Body RegisterData registerData
		);



		/**
		 * Both sign-in calls post LoginData as JSON; their "_sign_in" paths exempt them from the
		 * form rewriting in the interceptor.
		 */
		@POST("/api/xfile/common_sign_in")
		Call<TokenResult> common_sign_in(
				@Body LoginData loginData
		);

		@POST("/api/xfile/third_sign_in")
		Call<TokenResult> third_sign_in(
				@Body LoginData loginData
		);



		@GET("/api/Nation")
		Call<NationResult> getAllNationData(
				@Query("userToken") String userToken
		);



		@GET("/api/User")
		Call<UserResult> getUserData(
				@Query("userToken") String userToken
		);

		/**
		 * Same PUT endpoint as changePassword; which fields are sent decides which update the
		 * server performs.
		 */
		@PUT("/api/User")
		@FormUrlEncoded
		Call<UserResult> updateUserData(
				@Field("name") String name,
				@Field("tel") String tel,
				@Field("nation") String nation,
				@Field("birthday") String birthday,
				@Field("sex") String sex,
				@Field("address") String address,
				@Field("avatarPath") String avatarPath,
				@Field("userToken") String userToken
		);

		/**
		 * Reuses PUT /api/User with only the token and the new password as form fields.
		 */
		@PUT("/api/User")
		@FormUrlEncoded
		Call<UserResult> changePassword(
				@Field("userToken") String userToken,
				@Field("password") String password
		);


		@DELETE("/api/Map_user_bag")
		Call<PrizeResult> deletePrizeByBagID(
				@Query("id") String id,
				@Query("userToken") String userToken
		);


		// Pet CRUD

		@FormUrlEncoded
		@POST("/api/Pet")
		Call<PetResult> createPetData(
				@Field("name") String name,
				@Field("birthday") String birthday,
				@Field("sex") String sex,
				@Field("pet_type_id") String pet_type_id,
				@Field("detail") String detail,
				@Field("weight") String weight,
				@Field("avatarPath") String avatarPath,
				@Field("isActive") String isActive,
				@Field("userToken") String userToken,
				@Field("ligation") String ligation
		);

		@PUT("/api/Pet")
		@FormUrlEncoded
		Call<PetListResult> updatePetData(
				@Field("id") String id,
				@Field("name") String name,
				@Field("birthday") String birthday,
				@Field("sex") String sex,
				@Field("pet_type_id") String pet_type_id,
				@Field("detail") String detail,
				@Field("weight") String weight,
				@Field("avatarPath") String avatarPath,
				@Field("isActive") String isActive,
				@Field("userToken") String userToken,
				@Field("ligation") String ligation
		);

		/**
		 * Reuses PUT /api/Pet with only id and did_no, unlike updatePetData, which sends the full
		 * pet record.
		 */
		@PUT("/api/Pet")
		@FormUrlEncoded
		Call<PetListResult> bindCollarWithPet(
				@Field("id") String id,
				@Field("did_no") String did_no,
				@Field("userToken") String userToken
		);

		@DELETE("/api/Pet")
		Call<PetListResult> deletePetData(
				@Query("id") String id,
				@Query("userToken") String userToken
		);

		@GET("/api/Pet")
		Call<PetListResult> getAllPetDataByUserID(
				@Query("userToken") String userToken,
				@Query("isActive") String isActive
		);

		@GET("/api/Pet")
		Call<PetListResult> getOnePetData(
				@Query("userToken") String userToken,
				@Query("id") String id
		);



		@FormUrlEncoded
		@POST("/api/Pet_photo")
		Call<PetPhotoResult> updatePetPhoto(
				@Field("pet_id") String pet_id,
				@Field("pet_photo") String pet_photo,
				@Field("userToken") String userToken,
				@Field("isActive") String isActive
		);

		/**
		 * Overload of the call above that also sends a platform field; Retrofit builds the form
		 * from whichever signature is called.
		 */
		@FormUrlEncoded
		@POST("/api/Pet_photo")
		Call<PetPhotoResult> updatePetPhoto(
				@Field("pet_id") String pet_id,
				@Field("pet_photo") String pet_photo,
				@Field("userToken") String userToken,
				@Field("isActive") String isActive,
				@Field("platform") String platform
		);

		@DELETE("/api/Pet_photo")
		Call<PetPhotoListResult> deletePetPhoto(
				@Query("id") String id,
				@Query("userToken") String userToken
		);

		@GET("/api/Pet_photo")
		Call<PetPhotoListResult> getPetPhoto(
				@Query("pet_id") String pet_id,
				@Query("userToken") String userToken
		);


		@GET("/api/xfile/pet_type")
		Call<PetTypeInfoResult> getAllPetTypeData(
		);

		@GET("/api/xfile/pet_type")
		Call<PetTypeInfoResult> getOnePetTypeDataByID(
				@Query("id") String id
		);



		@POST("/api/xfile/version")
		Call<VersionResult> checkVersion(
		);

		@GET
		Call<ResponseBody> checkVersion2(
				@Url String fileUrl
		);



		/**
		 * Multipart upload; the "/xfile/upload" check in the interceptor keeps this body from
		 * being cast to a form, so lang and user_zone are sent here as explicit parts.
		 */
		@POST("/api/xfile/upload")
		@Multipart
		Call<ImageResult> uploadImageFile(
				@Part("userToken") RequestBody userToken,
				@Part("lang") RequestBody lang,
				@Part("user_zone") RequestBody user_zone,
				@Part MultipartBody.Part avatar
		);

		@FormUrlEncoded
		@POST("/api/xfile/forgetPwApp")
		Call<FindpassResult> forgetPassword(
				@Field("email") String email
		);

		@FormUrlEncoded
		@POST("/api/Contact_us")
		Call<ContactusResult> contactUs(
				@Field("name") String name,
				@Field("email") String email,
				@Field("tel") String tel,
				@Field("context") String context,
				@Field("userToken") String userToken
		);

		@FormUrlEncoded
		@POST("/api/xfile/getOnePoint")
		Call<OnePointResult> getOnePointChest(
				@Field("userToken") String userToken,
				@Field("did_no") String did_no,
				@Field("long") String on_long,
				@Field("lat") String lat
		);

		@FormUrlEncoded
		@POST("/api/xfile/getNearPoint")
		Call<NearPointResult> getNearPointChest(
				@Field("userToken") String userToken,
				@Field("did_no") String did_no,
				@Field("long") String on_long,
				@Field("lat") String lat,
				@Field("range") String range
		);


		@FormUrlEncoded
		@POST("/api/xfile/find_prize")
		Call<PrizeResult> getPrizeByID_UserID(
				@Field("prize_id") String prize_id,
				@Field("user_id") String user_id,
				@Field("userToken") String userToken
		);


		@FormUrlEncoded
		@POST("/api/xfile/logout")
		Call<LogoutResult> logout(
				@Field("userToken") String userToken,
				@Field("mac_address") String mac_address
		);


		@FormUrlEncoded
		@POST("/api/xfile/getRandom")
		Call<RandomChestDataResult> getRandomChest(
				@Field("point_id") String point_id,
				@Field("chest_id") String chest_id,
				@Field("userToken") String userToken,
				@Field("did_no") String did_no
		);



		@GET("/api/xfile/getBag")
		Call<UserBagByPartResult> getUserBagByPart(
				@Query("userToken") String userToken
		);

		@GET("/api/Announcement")
		Call<AnnouncementResult> getAnnouncement(
				@Query("userToken") String userToken
		);


		@GET("/api/Pet_mood")
		Call<CollarResult> getCollarData(
				@Query("pet_id") String pet_id,
				@Query("day") String day,
				@Query("userToken") String userToken
		);

		/**
		 * With encoded = false, Retrofit URL-encodes the data value itself before it goes into the
		 * form body.
		 */
		@FormUrlEncoded
		@POST("/api/Pet_mood")
		Call<CollarUploadResult> setCollarData(
				@Field("pet_id") String pet_id,
				@Field("day") String day,
				@Field(value = "data", encoded = false) String data,
				@Field("userToken") String userToken
		);



		@FormUrlEncoded
		@POST("/api/xfile/getCounts")
		Call<LeftDigCountResult> getLeftDigCount(
				@Field("userToken") String userToken,
				@Field("did_no") String did_no,
				@Field("pet_id") String pet_id
		);

	}



	/**
	 * If reading the UI_Utils settings throws, gURL keeps its previous host, but both base URLs
	 * are still rebuilt from it below.
	 */
	public static void checkBaseURL() {
		try {
			if (UI_Utils.gisDebugURL) {
				gURL = gURL_debug;
				if (!Utils.isEmptyString(UI_Utils.gstrAltURL))
					gURL = UI_Utils.gstrAltURL;
			} else {
				gURL = gURL_release;
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		// Rebuilt on every call so that a Retrofit instance created afterwards uses the chosen
		// host.
		newBASEURL = "https://" + gURL + "/api/";
		wbBASEURL = "https://" + gURL + "/";
	}



	/**
	 * Only writes every available locale and every ISO language code to the debug log; nothing is
	 * returned.
	 */
	public static void testLocalLanguageList() {
		try {
			Locale[] locales = Locale.getAvailableLocales();
			LogUtils.d("=============== locales size=" + locales.length);
			for (int i = 0; i < locales.length; i++) {
				LogUtils.d("------------- getDisplayLanguage()=" + locales[i].getDisplayLanguage());
				LogUtils.d("------------- getDisplayName()=" + locales[i].getDisplayName());
				LogUtils.d("------------- getLanguage()=" + locales[i].getLanguage());
				LogUtils.d("------------- getISO3Language()=" + locales[i].getISO3Language());
				LogUtils.d("");
			}

			String[] isoLangArray = Locale.getISOLanguages();
			LogUtils.d("=============== isoLangs size=" + isoLangArray.length);
			for (int i = 0; i < isoLangArray.length; i++)
				LogUtils.d("----- " + isoLangArray[i]);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}


	public static String getWebBaseURL(String strAppend) {
		String strWeb = "";
		try {
			strWeb = wbBASEURL + strAppend;
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
		LogUtils.d("################# getWebBaseURL(): " + strWeb);
		return strWeb;
	}




	/**
	 * Each call builds a new OkHttp client and Retrofit instance from the current newBASEURL, and
	 * it returns null if any step throws, so callers must check the result.
	 */
	public static APIService getServiceInstance(Context cont) {

		APIService myService = null;

		try {

			// OK HTTP Client Builder

			OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

			builder.readTimeout(HTTP_READ_TIME_OUT, TimeUnit.SECONDS);
			builder.connectTimeout(HTTP_CONNECT_TIME_OUT, TimeUnit.SECONDS);

			// This is a network interceptor, so it runs after the application interceptor below
			// has already added the lang and user_zone parameters.
			builder.addNetworkInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					final Request request = chain.request().newBuilder()
							.addHeader("content-type", "application/json; charset=utf-8")
							.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.43 BIDUBrowser/6.x Safari/537.31")
							.addHeader("Accept-Encoding", "gzip")
							.build();
					LogUtils.d("###========= request=" + request.toString());
					return chain.proceed(request);
				}
			});

			// This is an application interceptor, so its rewrite happens once per call, before the
			// network interceptor adds headers.
			builder.addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request request = chain.request();
					String strURL = request.url().toString();
					LogUtils.d("### requestURL=" + strURL);
					// GET and DELETE carry their data in the URL, so the locale language and time
					// zone number are appended as query parameters, for example
					// "?userToken=t&lang=en&user_zone=8".
					if ("GET".equals(request.method()) || "DELETE".equals(request.method())) {
						HttpUrl url = request.url().newBuilder()
								.addQueryParameter("lang", Locale.getDefault().getLanguage())
								.addQueryParameter("user_zone", "" + Utils.getCurrentTimeZoneNumber())
								.build();
						request = request.newBuilder().url(url).build();
					} else {
						// These endpoints send JSON, multipart or empty bodies rather than a
						// FormBody, so they are left untouched; every other POST or PUT is assumed
						// to be form-encoded.
						if (!strURL.contains("/xfile/upload") && !strURL.contains("/xfile/version") && !strURL.contains("_sign_in") && !strURL.contains("createNew")) {
							FormBody.Builder formBuilder = new FormBody.Builder();
							// The existing fields are copied in their encoded form, so they are
							// not encoded a second time when the new form is built.
							FormBody formBody = (FormBody) request.body();
							//若POST Body中有其他參數
							for(int i=0; i<formBody.size(); i++){
								formBuilder.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
							}

							// The two extra fields are added after the original fields, for
							// example "pet_id=1&userToken=t&lang=en&user_zone=8".
							formBuilder.addEncoded("lang", Locale.getDefault().getLanguage());
							formBuilder.addEncoded("user_zone", "" + Utils.getCurrentTimeZoneNumber());

							request = request.newBuilder().method(request.method(), formBuilder.build()).build();
						}
					}
					LogUtils.d("#### request=" + request + ", request url=" + request.url());



					return chain.proceed(request);
				}
			});

			OkHttpClient client = builder.build();




			// Lenient parsing lets Gson accept response JSON that does not strictly follow the
			// format.
			Gson gson = new GsonBuilder().setLenient().create();
			GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);

			// baseUrl must end with "/", which newBASEURL always does.
			Retrofit retrofit =  new Retrofit.Builder()
					.baseUrl(newBASEURL)
					.client(client)
					.addConverterFactory(converterFactory)
					.build();

			// Returns a dynamic proxy; each method call produces a Call that does nothing until it
			// is executed or enqueued.
			myService = retrofit.create(APIService.class);

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}

		return myService;
	}





	/**
	 * Logs the checksum results for a fixed set of sample strings by passing each one to checkCRC.
	 */
	public static void testCRC() {
		String strTarget = "HelloMunch";
		checkCRC(strTarget);

		strTarget = "HelloAlronix2";
		checkCRC(strTarget);

		strTarget = "on";
		checkCRC(strTarget);

		strTarget = "ok";
		checkCRC(strTarget);

		strTarget = "fail";
		checkCRC(strTarget);

		strTarget = "running";
		checkCRC(strTarget);

		strTarget = "router1";
		checkCRC(strTarget);

		strTarget = "123456789";
		checkCRC(strTarget);

		strTarget = "ok";
		checkCRC(strTarget);

		strTarget = "success";
		checkCRC(strTarget);
	}

	/**
	 * Logs the CRC32 of the UTF-8 bytes, a running XOR and a running sum, each computed once with
	 * byte width and once with int width.
	 */
	public static void checkCRC(String strTarget) {
		try {
			byte[] dataBytes = strTarget.getBytes("UTF8");
			Checksum checksum = new CRC32();
			checksum.update(dataBytes, 0, dataBytes.length);
			long checksumValue = checksum.getValue();
			LogUtils.d("---Start----------------------------------------");
			LogUtils.d("##### strTarget=" + strTarget + ", dataBytes length=" + dataBytes.length);
			LogUtils.d("##### CRC32 :  " + String.format("0x%08X", checksumValue));

			byte crc8 = 0;
			int crc8_2 = 0;
			// XOR over the bytes; for "ok" (0x6F, 0x6B) both variants give 0x04, and they differ
			// only when bytes at or above 0x80 sign-extend into the int.
			for (int i = 0; i < dataBytes.length; i++) {
				crc8 = (byte) (crc8 ^ dataBytes[i]);
				crc8_2 = crc8_2 ^ dataBytes[i];
			}
			LogUtils.d("##### CRC8 : " + String.format("0x%08X", crc8));
			LogUtils.d("##### CRC8 : " + String.format("0x%08X", crc8_2));

			// Additive sum; for "ok", 111 + 107 = 218, which wraps the byte to -38, yet both are
			// logged as 0x000000DA because the formatter prints a negative byte as unsigned.
			byte byteSum = 0;
			int intSum = 0;
			for (int i = 0; i < dataBytes.length; i++) {
				byteSum = (byte) (byteSum + dataBytes[i]);
				intSum = intSum + dataBytes[i];
			}
			LogUtils.d("##### CheckSum : " + String.format("0x%08X", byteSum));
			LogUtils.d("##### CheckSum : " + String.format("0x%08X", intSum));

			LogUtils.d("---End----------------------------------------");
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}



	/**
	 * Returns true unless a stored "expired" date parses and lies strictly after today, so a
	 * missing value, a parse failure or an expiry of today all count as overdue.
	 */
	public static boolean isTokenOverDue(Context cont) {
		String strExpiredDate = "";
		boolean isOverDue = true;

		try {

			strExpiredDate = UI_Utils.getUserInfoInPreferencesByName("expired", cont);

			// An empty stored value skips the comparison, so the default of true is returned.
			if  (!"".equals(strExpiredDate)) {
				// check token if over due?
				Calendar calendar = Calendar.getInstance();
				// Month and day are not zero-padded, but SimpleDateFormat still parses a value
				// like "2-5" against "MM-dd", and both dates are taken at midnight.
				String strNow = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date dateExpired = dateFormat.parse(strExpiredDate);
				Date dateNow = dateFormat.parse(strNow);

				long lExpiredSec = dateExpired.getTime() / 1000;
				long lNowSec = dateNow.getTime() / 1000;

				// Strictly greater, so an expiry of tomorrow gives false and an expiry equal to
				// today stays overdue.
				if (lExpiredSec > lNowSec) {
					isOverDue = false;
				}  // end of if which checks overdue or not

			}

		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}

		LogUtils.i("isTokenOverDue(): strExpiredDate=" + strExpiredDate + ", isTokenOverDue=" + isOverDue);
		return isOverDue;
	}


}
