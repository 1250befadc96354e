/*
 * Connects Unity to the Matrix SDK's login and payment screens. Both flows open the SDK's
 * ContainerActivity through Matrix.invokeActivity. The SDK callback's JSON is parsed for an
 * authorization code. On a new thread, that code is exchanged with the game server by HTTP GET for
 * a "user|token" line. The outcome goes back to a caller-named Unity object as resultSuccess or
 * resultFailed. purchase runs the same login exchange and then opens the payment screen with the
 * returned token. init and destroy wrap Matrix setup and teardown on the UI thread.
 */
package com.melbevex.plugin360;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin360 {
	
	private static final String TAG = "melbevex_360";
	/**
	 * login passes these constants to getLoginIntent for a landscape screen with a transparent
	 * background; purchase passes literal true values instead.
	 */
	private static final boolean isLandScape = true;
	private static final boolean isBgTransparent = true;
	private static final boolean isFixed = true;
	
	/**
	 * Posts Matrix.init to the activity's UI thread and returns before it runs, so the SDK may not
	 * be ready when this method returns; the callback only logs the startup result.
	 */
	public static void init() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run(){	        	
	        	Matrix.init(UnityPlayer.currentActivity, true,  new IDispatcherCallback(){
	    			@Override
	    			public void onFinished(String data) {
	    				log("matrix startup callback,result is " + data);
	    			}
	    		});	
	        }
		});
		
	}

	/**
	 * Builds the intent that opens the SDK container in login mode (function_code 1); the two
	 * flags become the screen_orientation and login_bg_transparent extras.
	 */
	private static Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",	isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putInt("function_code", 1);
		Intent i = new Intent(UnityPlayer.currentActivity, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}
	
	/**
	 * Shows the SDK login UI, then moves the result onto a new thread so the blocking HTTP request
	 * does not run on the thread that delivered the callback; gameObject names the Unity object
	 * that gets resultSuccess with the user id or resultFailed with a reason.
	 */
	public static void login(final String gameObject)
	{
		Intent loginIntent = Plugin360.getLoginIntent(isLandScape, isBgTransparent);
		Matrix.invokeActivity(UnityPlayer.currentActivity, loginIntent, new IDispatcherCallback(){
			@Override
			public void onFinished(final String s) {
				Thread loginRequestThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							log("mLoginCallback, data is " + s);
				            // Null covers an empty callback, a nonzero errno and malformed JSON,
				            // and all three reach Unity as the same "login failed".
				            String authorizationCode = parseAuthorizationCode(s);
				            Log.e(TAG, "authorizationCode: " + authorizationCode);
				            if(authorizationCode == null)
				            {
				            	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", "login failed");
				            	return;
				            }
				            HttpClient httpClient = new DefaultHttpClient();
				            // The game server exchanges the authorization code for a credential
				            // line.
				            String url = "https://game-server.example/GetUserCh360Credential.ashx?ac=" + authorizationCode;
				            log(url);
				            HttpGet getMethod = new HttpGet(url);
				            HttpResponse getResponse = httpClient.execute(getMethod);
				            String responseStr = stream2String(getResponse.getEntity().getContent());
				            // The shutdown comes only after the body has been fully read into a
				            // string, because the content stream belongs to this client's
				            // connection.
				            httpClient.getConnectionManager().shutdown();
				            log("responseStr:" + responseStr);
				            
				            // The response is expected as user|token; for example "12345|abc\n"
				            // splits into ["12345", "abc\n"], while a reply with no pipe gives one
				            // element and is returned to Unity verbatim as the failure reason.
				            String[] output = responseStr.split("\\|");
				            if(output.length<2)
				            {
				            	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", responseStr);
				            }
				            else
				            {
				            	String ch360user = output[0];
				            	String accessToken = output[1];
				            	
				            	log("ch360user:" + ch360user);
				            	log("accessToken received");
				            	
				            	UnityPlayer.UnitySendMessage(gameObject, "resultSuccess", ch360user);
				            }
				            
						}
						catch(Exception err)
						{
							// Any network, parsing or SDK error ends the flow with resultFailed
							// carrying the exception message, which can be null.
							err.printStackTrace();
							UnityPlayer.UnitySendMessage(gameObject, "resultFailed", err.getMessage());
						}
					}
				});
				
				loginRequestThread.start();
		    }});
	}
	
	private static void log(String msg) {
		Log.d(TAG, msg);
	}
	
	/**
	 * Reads the stream as UTF-8 line by line and rejoins the lines with '\n', so every line ends
	 * with a newline, including the last, and "\r\n" becomes "\n"; a null stream gives "" and the
	 * reader is closed even if reading throws.
	 */
	public static String stream2String(InputStream is) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    if (is != null) {
	      BufferedReader br = new BufferedReader(new InputStreamReader(is,
	          "utf-8"));
	      try {
	        String line;
	        while ((line = br.readLine()) != null) {
	          sb.append(line).append('\n');
	        }
	      } finally {
	        br.close();
	      }
	    }
	    return sb.toString();
	  }
	
	/**
	 * Expects JSON such as {"errno":0,"data":{"code":"..."}} and returns data.code. It returns
	 * null for a null or empty callback, a nonzero errno, missing keys or unparseable JSON, and
	 * logs the raw callback in every non-empty case that yields no code.
	 */
	private static String parseAuthorizationCode(String callback) {
        String code = null;
        if (!TextUtils.isEmpty(callback)) {
            boolean isCallbackParseOk = false;
            try {
                JSONObject json = new JSONObject(callback);
                int error_code = json.getInt("errno");
                if (error_code == 0) {
                    JSONObject dataJson = json.getJSONObject("data");
                    if (dataJson != null) {
                        code = dataJson.getString("code");
                        isCallbackParseOk = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!isCallbackParseOk) {
                Log.e(TAG, "data_format_error: "+callback);
            }

        }
        log("parseAuthorizationCode=" + code);
        return code;
    }
	
	/**
	 * Copies each pay-info field into extras under the SDK's key names; no function_code is set
	 * here, so purchase adds 2 afterwards to select payment.
	 */
	protected static Intent getPayIntent(QihooPayInfo PayInfo, boolean isLandscape, boolean isFixed) {		
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putString("access_token",PayInfo.getAccessToken());
		bundle.putString("qihoo_user_id",PayInfo.getQihooUserId());
		
		bundle.putString("amount",PayInfo.getMoneyAmount());
		bundle.putString("rate",PayInfo.getExchangeRate());
		bundle.putString("product_name",PayInfo.getProductName());
		bundle.putString("product_id",PayInfo.getProductId());
		bundle.putString("notify_uri",PayInfo.getNotifyUri());
		
		bundle.putString("app_name",PayInfo.getAppName());
		bundle.putString("app_user_name",PayInfo.getAppUserName());
		bundle.putString("app_user_id",PayInfo.getAppUserId());
		bundle.putString("app_ext_1",PayInfo.getAppExt1());
		bundle.putString("app_ext_2",PayInfo.getAppExt2());
		bundle.putString("app_order_id",PayInfo.getAppOrderId());
		
		Intent i = new Intent(UnityPlayer.currentActivity, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}
	
	/**
	 * Like init, posts the teardown to the UI thread and returns before it runs.
	 */
	public static void destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run(){
	        	Matrix.destroy(UnityPlayer.currentActivity);
	        }
		});
		
	}
	
	/**
	 * Every call logs in first and then uses the server's credential to open the payment screen.
	 * gameObject gets resultSuccess with the product id, or resultFailed with the SDK's message
	 * for error codes -2, -1 and 1. Each call makes a new random UUID order id and fixes the rate
	 * at 100.
	 */
	public static void purchase(final String gameObject, String productName, String productId, String moneyAmount, String qihooUserId, String qihooUserName)
	{
		final QihooPayInfo info = new QihooPayInfo();
		info.setProductName(productName);
		info.setProductId(productId);
		info.setMoneyAmount(moneyAmount);
		info.setNotifyUri("http://game-server.example/Ch360CreditsCallback.ashx");
		info.setAppName("CHAOS");
		// The qihooUserId and qihooUserName arguments fill the app user fields; the SDK user id is
		// set later from the server response.
		info.setAppUserId(qihooUserId);
		info.setAppUserName(qihooUserName);
		info.setAppOrderId(UUID.randomUUID().toString());
		info.setExchangeRate("100");
		
		Intent loginIntent = Plugin360.getLoginIntent(true, true);
		Matrix.invokeActivity(UnityPlayer.currentActivity, loginIntent, new IDispatcherCallback(){
			@Override
			public void onFinished(final String s) {
				Thread loginRequestThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							log("mLoginCallback, data is " + s);
				            String authorizationCode = parseAuthorizationCode(s);
				            Log.e(TAG, "authorizationCode: " + authorizationCode);
				            if(authorizationCode == null)
				            {
				            	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", "login failed");
				            	return;
				            }
				            HttpClient httpClient = new DefaultHttpClient();
				            String url = "https://game-server.example/GetUserCh360Credential.ashx?ac=" + authorizationCode;
				            log(url);
				            HttpGet getMethod = new HttpGet(url);
				            HttpResponse getResponse = httpClient.execute(getMethod);
				            String responseStr = stream2String(getResponse.getEntity().getContent());
				            httpClient.getConnectionManager().shutdown();
				            log("responseStr:" + responseStr);
				            
				            String[] output = responseStr.split("\\|");
				            if(output.length<2)
				            {
				            	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", responseStr);
				            }
				            else
				            {
				            	String ch360user = output[0];
				            	// trim drops the newline that stream2String appends, so "abc\n"
				            	// becomes "abc" before it goes into the pay extras.
				            	String accessToken = output[1].trim();
				            	
				            	log("ch360user:" + ch360user);
				            	log("accessToken received");
				            	
				            	// info is final and shared with this worker thread; it must be
				            	// completed here before getPayIntent reads it.
				            	info.setAccessToken(accessToken);
				            	info.setQihooUserId(ch360user);
				            	
				            	Intent intent=getPayIntent(info, true, true);//first true means landscape orientation
					            // putExtra adds to the extras already copied from the bundle, so
					            // these two sit alongside the pay fields.
					            intent.putExtra("function_code", 2);//1 is for login function, while 2 is for payment function.
					            intent.putExtra("login_bg_transparent", true );
					            Matrix.invokeActivity(UnityPlayer.currentActivity, intent, new IDispatcherCallback(){
									@Override
									public void onFinished(String data) {
										log("mPayCallback, data is " + data);
										boolean isCallbackParseOk = false;
								        try {
								            JSONObject json = new JSONObject(data);
								            int error_code=json.getInt("error_code");
								            String error_msg=json.getString("error_msg");
								            // A code outside -2 to 1 matches no case and sends
								            // nothing to Unity, yet the parse still counts as
								            // successful.
								            switch(error_code){
								                case -2:
								                	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", error_msg);
								                    break;
								                case -1:
								                	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", error_msg);
								                    break;
								                case 0:
								                	UnityPlayer.UnitySendMessage(gameObject, "resultSuccess", info.getProductId());
								                    break;
								                case 1:
								                	UnityPlayer.UnitySendMessage(gameObject, "resultFailed", error_msg);
								                    break;
								            }
								            isCallbackParseOk = true;
								        } catch (JSONException e) {
								            e.printStackTrace();
								        }
								        // Only a JSON failure on the pay result reaches this line,
								        // and Unity is sent no message in that case.
								        if (!isCallbackParseOk) {
								            Log.e(TAG, "mPayCallback onFinished !isCallbackParseOk");
								        }
									}
								});
				            }
				            
						}
						catch(Exception err)
						{
							err.printStackTrace();
							UnityPlayer.UnitySendMessage(gameObject, "resultFailed", err.getMessage());
						}
					}
				});
				
				loginRequestThread.start();
		    }});
	}
}
