/*
 * Holds fixed keys, message codes, sizes and URLs, plus a few shared mutable fields, all read as
 * statics by the rest of the app. Every server URL is built from a root passed through serverRoot,
 * and every local path from LOCAL_PATH. Fields are built in the order they are declared, so all of
 * them are fixed once, when the class is first initialized. Later changes to the dalvozo.server
 * property, to external storage or to the non-final root strings do not reach the fields already
 * derived from them.
 */
package com.dalvozo.global;

import android.app.Activity;
import android.os.Environment;

import com.dalvozo.util.EncDecDes;
import com.dalvozo.util.datamodel.HistoryListItem;

import java.util.ArrayList;

public class GlobalConstrants {
	public static final String RESEND = "RESEND";
	public static final String REUPLOAD = "REUPLOAD";

	public static final String hasPasscode = "HasPasscode";
	public static final String Passcode = "Passcode";
	public static final String PROFILE_DOWNLOAD = "profile_download";
	public static final String ACCOUNT_DOWNLOAD = "account_download";
	public static final String UPLOAD_PROGRESS = "UPLOADPROGRESS";
	public static final String UPLOAD_SUCCESS = "UPSUCCESS";
	public static final String UPLOAD_FAILED = "UPFAILED";

	public static final String APK_DOWNLOAD_PROGRESS = "APKDOWNLOADPROGRESS";
	public static final String APK_DOWNLOAD_SUCCESSED = "APKDOWNLOADSUCCESSED";
	public static final String APK_DOWNLOAD_FAILED = "APKDOWNLOADFAILED";
	public static final String THEME_DOWNLOAD_PROGRESS = "THEMEDOWNLOADPROGRESS";
	public static final String THEME_DOWNLOAD_SUCCESS = "THEMEDOWNLOADSUCCESS";
	public static final String THEME_DOWNLOAD_FAILED = "THEMEDOWNLOADFAILED";
	public static final String STICKER_PACKAGE_DOWNLOAD_SUCCESS = "STICKERPACKAGEDOWNLOADSUCCESS";
	public static final String STICKER_PACKAGE_DOWNLOAD_FAILED = "STICKERPACKAGEDOWNLOADFAILED";
	public static final String THUMBNAIL_DOWNLOAD_SUCCESSED = "thumbnaildownloadsuccessed";
	public static final String THUMBNAIL_DOWNLOAD_FAILED = "thumbnaildownloadfailed";
	public static final String STICKER_DOWNLAOD_SUCCESSED = "STICKERDOWNLOADSUCCESS";
	public static final String STICKER_DOWNLAOD_FAILED = "STICKERDOWNLOADFAILED";

	public static final String STICKER_PACKAGE_DOWNLOAD_PROGRESS = "STICKERPACKAGEDOWNLOADPROGRESS";
	public static final String START_DOWNLOAD = "STARTDOWNLOAD";
	public static final String DOWNLOAD_PROGRESS = "DOWNLOADPROGRESS";
	public static final String DOWNLOAD_FAILED = "DOWNLOADFAILED";
	public static final String DOWNLOAD_SUCCESS = "DOWNLOADSUCCESS";
	public static final String TIME_DIFF_WITH_SERVER = "time_diff_with_server";
	public static final String MAIN_TAB_STATE = "main_tab_state";

	public static final String NEARBY_OPTION_KEY = "nearby_option_key";

	public static final String APK_DOWNLOAD_ACTION = "apk_download_action";

	public static final String isSent_location = "sent_location";

	//---------------Account information key for shared preference
	public static final String store_picaProviderId = "PicaProviderID";
	public static final String store_picaAccountId = "PicaAccountID";
	public static final String store_phone = "PHONE_NUMBER";
	public static final String store_phone_format = "PHONE_NUMBER_FORMAT";
	public static final String store_phonelength = "PHONE_LENGTH";
	public static final String store_phoneprefix = "PHONE_PREFIX";
	public static final String store_planpassword = "plan_password";
	public static final String store_encpassword = "enc_password";
	public static final String store_latitude = "latitude";
	public static final String store_longitude = "longitude";
	public static final String store_step = "STATE_STEP";
	public static final String store_encryptKey = "encryption_key";
	//---------------Account information key for shared preference

	public static final String API_KEY = "api_key";

	public static final String IS_SETTING_VALUES_IN_DB = "is_setting_values_in_db";

	public static final int NOTIFICATION_ID = 2019;
	public static final int REQUEST_CODE = 2019;
	public static final int RESULT_CODE_FINISH = 2019;
	public static final int RESULT_CODE_CHAT = 6019;
	
	public static final String LOCALE = "app_locale";

	/**
	 * Connection states take the values 0 to 5, and the step constants below reuse 0 to 4. A bare
	 * int therefore does not tell which set it belongs to, so compare it only against the set it
	 * came from.
	 */
	public static final int STATE_STARTING = 0;
	public static final int STATE_NOT_CONNECT = 1;
	public static final int STATE_NO_CENTER_SERVER = 2;
	public static final int STATE_NO_CHAT_SERVER = 3;
	public static final int STATE_NEED_LOGIN = 4;
	public static final int STATE_OK_CHAT = 5;
	/**
	 * Step values rise from STEP_PHONE to STEP_MAIN with no gaps.
	 */
	public static final int STEP_PHONE = 0;
	public static final int STEP_VERICODE = 1;
	public static final int STEP_CREATE_PROFILE = 2;
	public static final int STEP_ACCOUNT = 3;
	public static final int STEP_MAIN = 4;

	public static final int IMAGE_SIZE = 600;
	public static final int IMAGE_SMALL_SIZE = 200;
	public static final int PHOTO_COVER_SIZE = 864;
	public static final String PROMOTION_SEEN = "promotion_seen";
	public static final String DELIMIT = "$";
	/**
	 * DELIMIT is the literal separator that is written out, while this is the same character
	 * escaped for regex use. A bare "$" passed to String.split is an end anchor and would not
	 * split "a$b" at all, whereas this pattern splits it into "a" and "b".
	 */
	public static final String RECV_DELIMIT = "\\$";
	public static final String ENDMARK = "\n";
	/**
	 * Unlike its neighbours, this is not final, so code may overwrite it at run time and every
	 * later reader sees the new value.
	 */
	public static String APP_ID = "APP_ID_PLACEHOLDER";
	
	//chip price
	public static final int CHIP_PRICE = 550;
	
	// Store key
	public static final String NOTICES_ID_KEY = "notices_id_key";
	public static final String HELP_ID_KEY = "help_id_key";
	public static final String THEME_NAME = "theme_name";
	/**
	 * In the usual Java date pattern syntax this gives a four-digit year and a two-digit month and
	 * day joined by dots. TIME_ONLY_FORMAT gives 24-hour hours and minutes.
	 */
	public static final String DATE_ONLY_FORMAT = "yyyy.MM.dd";
	public static final String TIME_ONLY_FORMAT = "HH:mm";

	public static final int DEFAULT_STICKER_SIZE = 240;
	public static final String INSTALLED_STICKERS_MAX_ORDER = "installed_stickers_max_order";
	public static final String SYNC_FACEBOOK_FRIENDS = "sync_facebook_friends";
	public static final String SYNC_CONTACT_FRIENDS = "sync_contact_friends";
	public static final String FRIEND_REQUESTS = "friend_requests";
	public static final String NEED_SHOW_SETTING_ACTIVITY = "need_show_setting_activity";

	// TokenData
	public static final String TOKEN_ACCOUNTID = "AccountID";

	// Xmpp Connection
	public static final String XMPP_RESOURCE = "android";
	public static final String server_domain = "server.example";
	public static final String real_server_domain = "server.example";

	public static final String sip_web_domain = "203.0.113.10";
	public static final String web_server_domain = "server.example";
	/**
	 * This is evaluated once during class initialization, so dalvozo.server must be set as a
	 * system property before GlobalConstrants is first touched. Setting it afterwards leaves this
	 * root, and every URL built from web_server_root, unchanged.
	 */
	public static final String sip_web_root = serverRoot("http://203.0.113.10/oneworld/");
	public static final String web_server_root = serverRoot("http://server.example/SECRET_PATH_PLACEHOLDER/");

	// The setting dalvozo.server (e.g. http://127.0.0.1:18080) takes the place of the scheme and
	// host of every server root, keeping each path.
	public static String serverRoot(String url) {
		// The property is read on every call, but all callers here are static field initializers,
		// so it is read once per field at class load.
		String server = System.getProperty("dalvozo.server");
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}
	
	public static final String[] sms_server = {
		"+97699990000",
		"99990000",
		"9999-0000"
	};

	/**
	 * These two are mutable and nothing in this class derives from them, so a run-time change is
	 * seen by every later reader.
	 */
	public static String PhonePrefix = "976";
	public static int PhoneNumberLength = 8;
	private static String LOCAL_DIR_NAME = "Microtaling Test";
	/**
	 * This is built once from the external storage root when the class initializes. The
	 * directories below are concatenations of it, so assigning a new LOCAL_PATH later does not
	 * move them.
	 */
	public static String LOCAL_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/" + LOCAL_DIR_NAME + "/";
	/**
	 * Each directory path ends with "/" so that a file name can be appended directly, as
	 * CAMERA_TEMP_IMAGE_PATH does.
	 */
	public static String LOCAL_MEDIA_DIR_PATH = LOCAL_PATH + "Media/";
	public static String STICKER_DIR_PATH = LOCAL_PATH + ".Stickers/";
	public static String THEME_DIR_PATH = LOCAL_PATH + "Themes/";
	public static String AVATAR_DIR_PATH = LOCAL_PATH + "Avatars/";
	public static String CAMERA_TMP_DIR_PATH = LOCAL_PATH + "Cameratmp/";
	public static String CAMERA_TEMP_IMAGE_PATH = CAMERA_TMP_DIR_PATH + "camera.jpg";
	public static String CAMERA_TEMP_VIDEO_PATH = CAMERA_TMP_DIR_PATH + "camera.mp4";

	public static String PATH_SIMPLEPAY = serverRoot("http://messenger.example/users/ws_topup");
	
	public static String MOVIE_DIR_PATH = LOCAL_MEDIA_DIR_PATH
			+ "Dalvozo Videos/";
	public static String IMAGE_DIR_PATH = LOCAL_MEDIA_DIR_PATH
			+ "Dalvozo Images/";
	public static String AUDIO_DIR_PATH = LOCAL_MEDIA_DIR_PATH
			+ "Dalvozo Audios/";
	public static String IMAGE_LOADER_DIR_PATH = "file://" + LOCAL_PATH;

	public static String STICKER_DIR_PATH_IL = IMAGE_LOADER_DIR_PATH
			+ ".Stickers/";
	/**
	 * The file name is whatever EncDecDes.getInstance().generateFileName returns for the fixed
	 * base name, computed once here.
	 */
	public static String USER_PHOTO_PATH = AVATAR_DIR_PATH
			+ (EncDecDes.getInstance().generateFileName("myprofile_photo.jpg"));
	
	/**
	 * This points into the same Avatars folder as a URI. It matches USER_PHOTO_PATH only while
	 * generateFileName returns the same name for the same input, because the two fields call it
	 * separately. The same holds for the group and cover pairs below.
	 */
	public static String USER_PHOTO_PATH_IL = IMAGE_LOADER_DIR_PATH + "/"
			+ "Avatars/"
			+ (EncDecDes.getInstance().generateFileName("myprofile_photo.jpg"));
	
	public static String GROUP_PHOTO_PATH = AVATAR_DIR_PATH
			+ (EncDecDes.getInstance().generateFileName("mygroupprofile_photo.jpg"));
	
	public static String GROUP_PHOTO_PATH_IL = IMAGE_LOADER_DIR_PATH + "/"
			+ "Avatars/"
			+ (EncDecDes.getInstance().generateFileName("mygroupprofile_photo.jpg"));
	
	public static String USER_COVER_PATH = AVATAR_DIR_PATH
			+ (EncDecDes.getInstance().generateFileName("myprofile_photo_cover.jpg"));
	
	public static String USER_COVER_PATH_IL = IMAGE_LOADER_DIR_PATH + "/"
			+ "Avatars/"
			+ (EncDecDes.getInstance().generateFileName("myprofile_photo_cover.jpg"));

	/**
	 * These pages and the endpoints below are plain concatenations onto web_server_root, so any
	 * dalvozo.server override reaches them. They depend on web_server_root being declared, and so
	 * initialized, above them.
	 */
	public static String PRIVACY_PAGE_URL_EN = web_server_root + "privacy_en.htm";
	public static String PRIVACY_PAGE_URL_MN = web_server_root + "privacy_mn.htm";
	public static String EVENTHELP_PAGE_URL_EN = web_server_root
			+ "eventhelp_en.htm";
	public static String EVENTHELP_PAGE_URL_MN = web_server_root
			+ "eventhelp_mn.htm";
	
	// php file send/receive
	public static String STICKER_DOWNLOAD_URL = web_server_root + "getsticker.php?";
	public static String STICKER_PACKAGE_DOWNLOAD_URL = web_server_root + "getstickerpackage.php?";
	public static String PROFILE_IMAGE_DOWNLOAD_URL = web_server_root + "getphoto.php?";
	public static String USER_FEEDBACK_URL = web_server_root + "userfeedback.php";
	public static String NOTICES_URL = web_server_root + "notice.php";
	public static String HELP_PAGE_URL = web_server_root + "help.php";
	public static String TERMSOFSERVICEMN_URL = web_server_root + "terms_mn.htm";
	public static String GET_STICKER_LIST_URL = web_server_root + "getstickerlist.php";  
	public static String GET_STICKER_MAIN_IMAGE_URL = web_server_root + "getmainsticker.php";
	public static String GET_STICKER_ALL_COUNT_URL = web_server_root + "getstickerallcount.php";
	public static String ADD_STICKER_DOWNLOAD_COUNT_URL = web_server_root + "adddownloadstickercount.php";
	public static String GET_THEME_ALL_COUNT_URL = web_server_root + "getthemeallcount.php";
	public static String GET_THEME_LIST_URL = web_server_root + "getthemelist.php";
	public static String GET_THEME_MAIN_IMAGE_URL = web_server_root + "getthememainimage.php";
	public static String GET_THEME_IMAGE_URL = web_server_root + "getthemeimage.php";
	public static String ADD_THEME_DOWNLOAD_COUNT_URL = web_server_root + "adddownloadthemecount.php";
	public static String THEME_DOWNLOAD_URL = web_server_root + "getthemepackage.php?";

	public static String GIF_STICKER_DOWNLOAD_URL = web_server_root + "getstickergif.php?";
	public static String GET_BANNER_LIST_URL = web_server_root + "getbannerlist.php";
	/**
	 * The URL ends mid-query, so the caller appends only the banner file name; the gallery
	 * parameter is already fixed.
	 */
	public static String GET_BANNER_IMAGE_URL = web_server_root + "image.php?gallary=banner&filename=";
	public static String GET_MY_CHIPS = web_server_root + "getmychips.php";
	
	public static String CHARGE_CHIPS = web_server_root + "picasms.php";
	public static String STICKER_BUY_YN= web_server_root + "getstickerbuyyn.php";
	public static String STICKER_BUY = web_server_root + "buysticker.php";
	public static String THEME_BUY = web_server_root + "buytheme.php";

	public static String GET_CHIP_CHARGE_HISTORY= web_server_root + "getchipchargelist.php";
	public static String GET_CHIP_USED_HISTORY= web_server_root + "getchipuselist.php";
	public static String CHARGE_CHIP_BY_NUMBER= web_server_root + "picachargebynumber.php";
	public static String GET_MY_STICKER_LIST = web_server_root + "getmystickerlist.php";
	public static String GET_SERVER_TIME_URL = web_server_root + "gettime.php";
	public static String GET_PICA_STAR_LIST_URL = web_server_root + "getpicastarlist.php";
	public static String GET_PICA_STAR_PROFILE_URL = web_server_root + "getpicastarprofile.php";
	public static String GET_PICA_STAR_LOGO = web_server_root + "getpicastarlogo.php";
	public static String GET_PICA_STAR_COVER = web_server_root + "getpicastarbackground.php";
	public static String FOLLOW_PICA_STAR = web_server_root + "followpicastar.php";
	public static String UNFOLLOW_PICA_STAR = web_server_root + "unfollowpicastar.php";
	public static String GET_MY_PICA_STAR_LIST = web_server_root + "getmypicastarlist.php";
	public static String GIFT_PHOTO_URL = web_server_root + "getgiftimage.php";

	/**
	 * This also passes through serverRoot, but it has no path. The pattern therefore matches the
	 * whole string, and an override replaces the entire value with the property.
	 */
	public static String PICA_DOWNLOAD_URL = serverRoot("http://www.messenger.example");

	public enum LockedUserState {
		OVERFLOWED, DELETED, OTHER_MOBILE_LOGINED, OTHER_EMAIL_LOGINED, REPORTED
	}

	/**
	 * Both fields start null and stay so until assigned elsewhere, so readers must check for null
	 * before use.
	 */
	public static ArrayList<HistoryListItem> listCallHistory = null;
	public static Activity foregroundActivity = null;

	// Socket message codes
	public static final String RCV_OK_LOGIN = "OKLOG";
	public static final String RCV_NO_LOGIN = "NOLOG";
	public static final String RCV_FIND_SERVER = "OKSAP";
	public static final String RCV_CHAT_MSG = "CHATR";
	public static final String RCV_TEST = "TESTP";
	public static final String RCV_OK_CHAT_SEND = "OKCTS";
	public static final String RCV_NO_CHAT_SEND = "NOCTS";
	public static final String RCV_REFRESH_CONTENT = "REFSH";

	public static final String SND_LOGIN = "LOGIN";
	public static final String SND_LOGOUT = "LGOUT";

	public static final String SND_FIND_SERVER = "FDSAP";
	public static final String SND_CHAT_MSG = "CHATS";
	public static final String SND_CONFIRM_CHAT = "CSTAT";
	public static final String SND_TEST = "OKLIV";

	public static final String NEED_UNZIP_DEFAULT_STICKER = "need_unzip_default_sticker_new";


	/**
	 * The declared order sets each constant's ordinal, so moving one changes any ordinal that is
	 * stored or compared.
	 */
	public enum UploadState {
		NOTUPLOADED, UPLOADING, COMPLETE
	}
	
	public static final String LOADED_MAINTABACTIVITY = "loaded_maintabactivity";
    public static final String ITEM_STORE_STICKER_LAST_TIME = "item_store_sticker_last_time";
    public static final String ITEM_STORE_THEME_LAST_TIME = "item_store_theme_last_time";

}
