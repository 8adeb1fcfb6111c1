/*
 * Static helpers that send GET requests to a SIP account web service and to a card-payment page,
 * each returning 0 once a request is queued and -1 when a precondition or setup step fails, never
 * the server's answer. Registration and login share one lazily built client and parse their own
 * JSON replies, saving the number, pin code, API token and password into the default
 * SharedPreferences. Every other method reads that stored token back, adds its own parameters and
 * passes the reply to a handler the caller supplies. All of them first need ImApp to report a
 * server login and to hold an api_key. loginSipUser depends on the context and activity that
 * registerSipUser stores, so registration must run before it.
 */
package com.dalvozo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dalvozo.R;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.app.ImApp;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.ui.CreateProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SipWebAPIUtility {

    
    /**
     * Assigned only in registerSipUser and read later inside both success callbacks, to open
     * preferences and to show the failure toast, so it outlives the call that set it.
     */
    static Context mContext;
    
     /**
      * Target of setAddCredits alone; unlike the other endpoints it is not the account server, yet
      * the same login and api_key gate still applies before it is called.
      */
     private static final String URL_ADD_CREDITS = GlobalConstrants.serverRoot("https://voguepay.com/");
    
  
    /**
     * Account-server endpoints, each passed through GlobalConstrants.serverRoot once when the
     * class loads; the methods below use them exactly as stored.
     */
    private static String URL_REGISTER = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/reg");
    private static String URL_LOGIN = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/login");
    private static String URL_RENDEEM_VOUCHER = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/voucher");
    
    private static String URL_SEARCH_NUMBER = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/did_list");
    
    private static String URL_GET_BALANCE = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/balance");
    
    private static String URL_BUY_NUMBER = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/did_buy");
    
    private static String URL_GET_MY_NUMBER = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/did_mine_list");
    
    private static String URL_SET_CANCEL_NUMBER = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/did_release");
    private static String URL_SET_CREATE_PIN = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/conf_create");
    private static String URL_GET_SEARCH_PIN = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/conf_list");
    private static String URL_SET_DELETE_PIN = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/conf_del");
   
    private static String URL_GET_CHARGELIST = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/call_history");
    private static String URL_SET_CALLBACK = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/callback_create");
   
    private static String URL_SEND_SMS = GlobalConstrants.serverRoot("http://203.0.113.10/oneworld/send_sms_message");
   
    /**
     * Shared handle reassigned on almost every call from the default preferences of whichever
     * context is at hand; the callbacks and the request builders both write to it.
     */
    private static SharedPreferences mConfiguration;
    
    /**
     * Built on first use and kept for the life of the process; only registration and login use it,
     * and no timeout is set on it, so the library default applies rather than DEFAULT_TIMEOUT.
     */
    static AsyncHttpClient mSipClient;
    
    /**
     * 1000 * 10 = 10,000 ms, so each per-call client gives up on a connection or socket read after
     * ten seconds.
     */
    private static int DEFAULT_TIMEOUT = 1000 * 10;
    
    /**
     * Set by registerSipUser so that the login reply, which arrives later on a callback, can call
     * doUploadProfileInfo on the same activity.
     */
    static CreateProfileActivity mCreateProfileActivity;
    
    /**
     * Queues a registration request and, through its callback, chains into login. The returned 0
     * only means the GET was handed to the client; success or failure of registration is known
     * only inside the handler.
     */
    public static int registerSipUser(String countrycode, String phonenumber,String strEmail,String strFullname, Context context,CreateProfileActivity activity) {
        
        // Stays -1 unless the request is actually queued, so the caller sees -1 for a missing
        // login, a missing api_key or a throw while building the request.
        int ret = -1;
        mCreateProfileActivity = activity;
        // Nothing is sent unless the app reports a server login; the method then returns -1 with
        // no log or toast.
        if (ImApp.getInstance().isServerLogined()) {
            // One attempt to fill a missing api_key; if checkFirstSetting leaves it null, the next
            // check skips the request.
            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {

                try {
                    RequestParams params = new RequestParams();
                    // The "country" field is a fixed literal; the caller's country code travels
                    // separately under "countrycode".
                    params.put("country", "tt");
                    params.put("number", phonenumber);
                    params.put("countrycode", countrycode);
                    params.put("name", strFullname);
                    params.put("email", strEmail);

                     // Stored before the request starts so the success callback, which runs after
                     // this method has returned, still has a context to work with.
                     mContext = context;
                    
                    // The shared client is reused across registration and login calls once
                    // created.
                    if (mSipClient == null) {
                        
                         mSipClient = new AsyncHttpClient();
                       
                    }

                    try {
                        // All fields go as query parameters of a GET; the anonymous handler below,
                        // not the caller, processes the reply.
                        mSipClient.get(URL_REGISTER, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                              
                                try {
                                    
                                   
                                    // Preferences are opened again from the stored context inside
                                    // the callback, because the method's own locals are not in
                                    // scope at reply time.
                                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    
                                    SharedPreferences.Editor editor = mConfiguration.edit();
                                    
                                   
                                    
                                        JSONObject json = new JSONObject(response);
                                        // getString throws JSONException when "success" is absent,
                                        // which lands in the catch and shows the failure toast;
                                        // any value other than the text true skips all writes
                                        // without a message.
                                        String strResult = json.getString("success");
                                        if(strResult.equals("true"))
                                        {
                                             // A missing "user" object also throws and is treated
                                             // the same way as malformed JSON.
                                             JSONObject user = json.getJSONObject("user");
                                             
                                             String strNumber = user.getString("number");
                                            
                                            if(strNumber != null)
                                            {
                                                editor.putString("key_sip_user_phone", strNumber);
                                            }
                                            
                                            // As with "number", a missing "pincode" field throws
                                            // before anything is committed, so neither value is
                                            // saved.
                                            String strPinCode = user.getString("pincode");
                                            if(strPinCode != null)
                                            {
                                                // The pin code is saved here and then passed
                                                // straight to loginSipUser together with the number
                                                // read above.
                                                editor.putString("key_sip_user_pincode", strPinCode);
                                                
                                                // A successful registration logs the new user in right away
                                                SipWebAPIUtility.loginSipUser(strNumber, strPinCode, mContext);
                                               
                                            }
                                            // Runs after the login request has been queued;
                                            // because the login reply comes back through its own
                                            // callback and editor, its writes land after these.
                                            editor.commit();
                                        }
                                    
                                        
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed reply fails the step: the user is told.
                                    GlobalFunc.showToast(mContext, R.string.alert_operation_failed, false);
                                }
                                
                                
                            }
                            
                            @Override
                            public void onFailure(Throwable e, String response) {
                                // Failure is only logged: no toast, no preference change, and the
                                // caller has already received 0.
                                DebugConfig.debug("wwww", "Sip Registration Failed " + e.toString());
                            }
                        });
                        // Reached only when get returns without throwing; an exception here leaves
                        // ret at -1.
                        ret = 0;
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        // Returns right after queuing; the preference writes and the login chain happen later on
        // the callback.
        return ret;
    }
    
    /**
     * Logs in with a number and pin code and stores the credentials the other methods need. The
     * context argument is never read: the callback uses mContext and mCreateProfileActivity, which
     * only registerSipUser sets, so this must follow a registration call in the same process.
     */
    public static int loginSipUser(String strNumber, String strPinCode, Context context) {
        
        int ret = -1;
        
        // Same gate as every other method: a server login and an api_key, with a single
        // checkFirstSetting attempt in between.
        if (ImApp.getInstance().isServerLogined()) {
            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {

                try {
                    RequestParams params = new RequestParams();
                    // Only the number and pin code are sent; no api_key or token goes with this
                    // request.
                    params.put("number", strNumber);
                    params.put("pincode", strPinCode);

                   
                    
                    // Reuses the client built by registration when one exists, otherwise creates
                    // it.
                    if (mSipClient == null) {
                        
                         mSipClient = new AsyncHttpClient();
                       
                    }

                    try {
                        // The reply is handled here rather than by the caller, since this method
                        // takes no handler parameter.
                        mSipClient.get(URL_LOGIN, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    // Relies on mContext left behind by registerSipUser; the
                                    // caller's context is not used here.
                                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    
                                    SharedPreferences.Editor editor = mConfiguration.edit();
                                    
                                   
                                        JSONObject json = new JSONObject(response);
                                        // Only the text true counts as success; any other value
                                        // drops the reply without writing or telling the user.
                                        String strResult = json.getString("success");
                                        if(strResult.equals("true"))
                                        {
                                             JSONObject user = json.getJSONObject("user");
                                             
                                              // The token is what every later request sends as
                                              // api_token, read back from key_sip_user_apitoken.
                                              String api_Token = user.getString("api_token");
                                              if(api_Token != null)
                                              {
                                                  editor.putString("key_sip_user_apitoken", api_Token);
                                                  // The activity is notified as soon as the token has
                                                  // been read, before the remaining fields are parsed
                                                  // and before commit writes anything to storage.
                                                  mCreateProfileActivity.doUploadProfileInfo();
                                              }
                                               
                                             
                                              String strNumber = user.getString("number");
                                              if(strNumber != null)
                                              {
                                                  // Stored under key_sip_username, which buyNumber
                                                  // later reads and sends as the destination of a
                                                  // purchased number.
                                                  editor.putString("key_sip_username", strNumber);
                                              }
                                              
                                              String strPassword = user.getString("password");
                                              if(strPassword != null)
                                              {
                                                  // The same password is written under two separate
                                                  // keys.
                                                  editor.putString("key_sip_user_password", strPassword);
                                                  editor.putString("key_sip_password", strPassword);
                                              }
                                              
                                            
                                              String strPinCode = user.getString("pincode");
                                              if(strPinCode != null)
                                              {
                                                  // Overwrites the pin code that registration already
                                                  // saved, with the value the server returns at login.
                                                  editor.putString("key_sip_user_pincode", strPinCode);
                                              }
                                              // Single synchronous commit for every field written
                                              // above; if any getString throws first, none of them
                                              // are saved.
                                              editor.commit();
                                        }
                                   
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed reply fails the step: the user is told.
                                    GlobalFunc.showToast(mContext, R.string.alert_operation_failed, false);
                                }
                                
                            }

                            @Override
                            public void onFailure(Throwable e, String response) {
                                // Logged with the same message text as a registration failure, so
                                // the log alone does not tell the two apart.
                                DebugConfig.debug("wwww", "Sip Registration Failed " + e.toString());
                            }
                        });
                        ret = 0;
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        return ret;
    }
    
    /**
     * Redeems a voucher for the stored account. From here on every method follows one shape: read
     * the saved token, build the query, create a fresh client with a ten-second timeout, queue a
     * GET whose reply goes to the caller's handler, then return.
     */
    public static int setRendeemVoucher(String voucher,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        // -1 is returned for a missing login or api_key, for a throw while building parameters,
        // and also when the sleep below is interrupted.
        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    // Preferences come from the caller's context this time, not from the stored
                    // mContext.
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    // If login has never stored a token, the default value is sent in its place
                    // and the server decides what to do with it.
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    params.put("voucher_id", voucher);
                    params.put("api_token", strApiToken);
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    // Setup failure returns -1 at once, before any client is created.
                    return ret;
                }

                // A new client per call, separate from the shared one used by registration and
                // login, so the timeout below affects only this request.
                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_RENDEEM_VOUCHER, params, asyncHttpResponseHandler);
                    // Blocks the calling thread for one second after the request is queued. If
                    // that thread is interrupted, the InterruptedException is caught and -1 is
                    // returned even though the request is already on its way.
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Opens a card payment for the given amount. It sends no api_token: every field except total
     * is a fixed literal, and the reply goes to the caller's handler.
     */
    public static int setAddCredits(int balance,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        // Although the target is the payment page rather than the account server, the account
        // login and api_key checks still gate the request.
        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                   
                    
                    params.put("p", "linkToken");
                    params.put("v_merchant_id", "YOUR_MERCHANT_ID");
                    params.put("memo", "mobiletopup");
                    // The int is turned into text by concatenation, e.g. 250 becomes "250"; zero
                    // or negative amounts are sent as they are.
                    params.put("total",balance+"");
                    params.put("success_url", "http://www.voiceshop.example/users/success");
                    params.put("fail_url", "http://www.voiceshop.example/users/cancel_return");
                    // The currency is fixed, so the amount in total is always read in that
                    // currency.
                    params.put("cur", "NGN");

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    // Goes to URL_ADD_CREDITS, the only request here not sent to the account
                    // server.
                    client.get(URL_ADD_CREDITS, params, asyncHttpResponseHandler);
                    // Same one-second block as the other methods; an interrupt turns the return
                    // value into -1 after the request is queued.
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Looks up numbers that can be bought, filtered by country, prefix and a rate ceiling, all
     * passed through as given; the results arrive in the caller's handler.
     */
    public static int getSearchNumber(String country, String prefix,String max_rate,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    
                    
                    // The token comes first, followed by the three search filters exactly as the
                    // caller supplied them.
                    params.put("api_token", strApiToken);
                    params.put("country", country);
                    params.put("prefix", prefix);
                    params.put("max_rate", max_rate);
                    
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    // Queued with the caller's handler; this method never parses the list it gets
                    // back.
                    client.get(URL_SEARCH_NUMBER, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    
    /**
     * Asks for the account balance with just the stored token. It is the only method after login
     * that does not sleep, so it returns as soon as the request is queued.
     */
    public static int getBalance(Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    
                    params.put("api_token", strApiToken);
                  
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    // No pause follows, so an interrupt cannot affect the return value here.
                    client.get(URL_GET_BALANCE, params, asyncHttpResponseHandler);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Buys the number identified by did_id and routes it to the account's own SIP username.
     */
    public static int buyNumber(String did_id,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    // key_sip_username is written only by the login callback, so before a login
                    // the default value goes out as the destination.
                    String strDestination = mConfiguration.getString("key_sip_username", "");
                    
                    params.put("api_token", strApiToken);
                    params.put("destination", strDestination);
                    // The same did_id field name is used later by setCancelNumber to release the
                    // number.
                    params.put("did_id", did_id);
                  
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_BUY_NUMBER, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Lists the numbers the account owns, sending only the token.
     */
    public static int getMyNumber(Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    
                    params.put("api_token", strApiToken);
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_GET_MY_NUMBER, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Releases an owned number, identified by the same did_id that buyNumber used.
     */
    public static int setCancelNumber(String did_id,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    
                    
                    params.put("api_token", strApiToken);
                    params.put("did_id", did_id);
                   
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_SET_CANCEL_NUMBER, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Creates a conference entry protected by the given pin, sent under "pin" with the token.
     */
    public static int setCreatePin(String pin,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    
                    params.put("api_token", strApiToken);
                    params.put("pin", pin);
                   
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_SET_CREATE_PIN, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Lists the account's conference entries; only the token is sent.
     */
    public static int getSearchPin(Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                    
                    
                    params.put("api_token", strApiToken);
                   
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_GET_SEARCH_PIN, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Deletes a conference entry, addressed by confno rather than by the pin used to create it.
     */
    public static int deletePin(String confno, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                   
                    params.put("api_token", strApiToken);
                    params.put("confno", confno);
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_SET_DELETE_PIN, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Fetches call history; the category argument is sent under the "hours" parameter name.
     */
    public static int getChargeList(String category,Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                   
                    params.put("api_token", strApiToken);
                    // The value goes out unchanged under "hours"; no conversion or range check
                    // happens here.
                    params.put("hours", category);
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_GET_CHARGELIST, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Asks the server to set up a callback to the given number.
     */
    public static int setCallback(String number, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                   
                    params.put("api_token", strApiToken);
                    params.put("number", number);
                    
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    client.get(URL_SET_CALLBACK, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    
    /**
     * Sends a text message through the account server, using "to" for the number and "text" for
     * the body.
     */
    public static int sendSMSMessage(String number,String message, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler) {

        int ret = -1;

        if (ImApp.getInstance().isServerLogined()) {

            if (ImApp.getInstance().api_key == null) {
                ImApp.getInstance().checkFirstSetting();
            }

            if (ImApp.getInstance().api_key != null) {
                RequestParams params = new RequestParams();

                try {
                    
                    
                    mConfiguration = PreferenceManager.getDefaultSharedPreferences(context);
                    String strApiToken = mConfiguration.getString("key_sip_user_apitoken", "");
                  
                    params.put("api_token", strApiToken);
                    params.put("to", number);
                    // The message is placed in the GET query along with every other field, as with
                    // all requests here.
                    params.put("text", message);
                    

                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }

                AsyncHttpClient client = new AsyncHttpClient();

                client.setTimeout(DEFAULT_TIMEOUT);

                try {
                    // Like the others, this returns 0 once the request is queued and the pause
                    // ends; delivery is reported only to the caller's handler.
                    client.get(URL_SEND_SMS, params, asyncHttpResponseHandler);
                    Thread.sleep(1000);
                    ret = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return ret;
    }
    

}
