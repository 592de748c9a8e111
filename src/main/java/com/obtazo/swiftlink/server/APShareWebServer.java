/*
 * Wraps each account, device, feedback and update call to the remote API as a static method that
 * posts or gets against a fixed or caller-given endpoint through NetRequestUtil. Methods that
 * return NetRequestResult block the calling thread until the request finishes, while the void ones
 * hand a NetRequestListener to the async variants. Calls made before a user is signed in (email
 * login, registration, password reset, third-party login) send getVersionHeader, and calls on the
 * signed-in account send getDefaultHeader, whose Authorization value comes from AccountManager.
 */
package com.obtazo.swiftlink.server;

import android.text.TextUtils;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.httpclient.ContentType;
import com.obtazo.swiftlink.httpclient.NetRequestListener;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.httpclient.NetRequestUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class APShareWebServer
{
    private final static Logger Log4j = Logger.getLogger(APShareWebServer.class);
    /**
     * Passed as the retry argument of every NetRequestUtil call in this class, both blocking and
     * async.
     */
    private final static int RETRY_COUNT = 1;
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object, not one whose constructor is still running.
     */
    private volatile static APShareWebServer _instance = null;

    /**
     * Double-checked locking: the class lock is taken only while the instance is null, and the
     * second check inside the lock keeps two racing threads from each creating one.
     */
    public static APShareWebServer getInstance()
    {
        if (_instance == null)
        {
            synchronized (APShareWebServer.class)
            {
                if (_instance == null)
                {
                    _instance = new APShareWebServer();
                }
            }
        }
        return _instance;
    }

    private APShareWebServer()
    {
    }

    /**
     * Builds a new mutable map on each call, so callers such as getNewVersionInfoAsync can add
     * entries without affecting other requests. With no stored authorization token the map comes
     * back empty, so the client version and channel headers are left out as well.
     */
    public static Map<String, String> getDefaultHeader()
    {
        Map<String, String> headers = new HashMap<>();
        String token = AccountManager.getInstance().getRemoteAuthorization();
        if (!TextUtils.isEmpty(token))
        {
            headers.put("Authorization", AccountManager.getInstance().getRemoteAuthorization());
            headers.put("Client-Version", "1.8.0.0");

            headers.put("Channel", APShareApplication.getInstance().getUmengChannel());
        }
        return headers;
    }

    /**
     * Same client version and channel entries as getDefaultHeader but with no Authorization, and
     * it does not depend on a token being present.
     */
    private static Map<String, String> getVersionHeader()
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("Client-Version", "1.8.0.0");
        headers.put("Channel", APShareApplication.getInstance().getUmengChannel());
        return headers;
    }

    public static NetRequestResult login(String data)
    {
        return NetRequestUtil
                .executePostRequest("https://api.service.example/api/user/login/email", getVersionHeader(), data,
                        ContentType.App_Json, RETRY_COUNT, false,
                        false);
    }

    /**
     * The caller supplies the full endpoint, so the same blocking post and version headers serve
     * whichever login URL is passed in.
     */
    public static NetRequestResult oauthLogin(String data, String url)
    {
        return NetRequestUtil.executePostRequest(url, getVersionHeader(), data, ContentType.App_Json, RETRY_COUNT,
                false, false);
    }

    public static void changePassword(String data, NetRequestListener listener)
    {
        NetRequestUtil.executePostRequestAsync("https://api.service.example/api/user/change_password", getDefaultHeader(),
                data, ContentType.App_Json,
                RETRY_COUNT, false, false, listener);
    }

    public static void changeProfile(String data, NetRequestListener listener)
    {
        NetRequestUtil.executePostRequestAsync("https://api.service.example/api/user/profile", getDefaultHeader(), data,
                ContentType.App_Json,
                RETRY_COUNT, false, false, listener);
    }

    /**
     * Blocking overload of the listener-based changeProfile, posting to the same profile endpoint
     * with the same headers.
     */
    public static NetRequestResult changeProfile(String data)
    {
        return NetRequestUtil
                .executePostRequest("https://api.service.example/api/user/profile", getDefaultHeader(), data, ContentType.App_Json, RETRY_COUNT, false,
                        false);
    }

    /**
     * Facebook and Twitter logins post to the same third-party endpoint, so the provider can only
     * be told apart by what the caller puts in data.
     */
    public static NetRequestResult oauthFaceBookLogin(String data)
    {
        return NetRequestUtil.executePostRequest("https://api.service.example/api/user/login/third_party_mobile", getVersionHeader(), data,
                ContentType.App_Json, RETRY_COUNT, false,
                false);
    }

    public static NetRequestResult oauthTwitterLogin(String data)
    {
        return NetRequestUtil.executePostRequest("https://api.service.example/api/user/login/third_party_mobile", getVersionHeader(), data,
                ContentType.App_Json, RETRY_COUNT, false, false);
    }

    public static void logout(String data, NetRequestListener listener)
    {
        NetRequestUtil.executePostRequestAsync("https://api.service.example/api/user/logout", getDefaultHeader(), data,
                ContentType.App_Json, RETRY_COUNT,
                false, false, listener);
    }

    public static NetRequestResult forgetPassword(String data)
    {
        return NetRequestUtil.executePostRequest("https://api.service.example/api/user/reset_password/email/step1", getVersionHeader(), data,
                ContentType.App_Json, RETRY_COUNT, false, false);
    }

    public static void register(String data, NetRequestListener listener)
    {
        NetRequestUtil.executePostRequestAsync("https://api.service.example/api/user/register/email", getVersionHeader(),
                data, ContentType.App_Json,
                RETRY_COUNT, false, false, listener);
    }

    public static void bindMail(String data, NetRequestListener listener)
    {
        NetRequestUtil.executePostRequestAsync("https://api.service.example/api/user/bind_email", getDefaultHeader(),
                data, ContentType.App_Json,
                RETRY_COUNT, false, false, listener);
    }

    public static NetRequestResult getPairedDevices()
    {
        return NetRequestUtil.executeGetRequest("https://api.service.example/api/devices", getDefaultHeader(), RETRY_COUNT, false,
                false);
    }

    public static NetRequestResult getProfile()
    {
        return NetRequestUtil.executeGetRequest("https://api.service.example/api/user/profile", getDefaultHeader(), RETRY_COUNT, false,
                false);
    }

    /**
     * Passes null headers through the shorter executeGetRequest overload, so neither authorization
     * nor version headers are sent to the caller's URL.
     */
    public static NetRequestResult getWeChatProfile(String url)
    {
        return NetRequestUtil.executeGetRequest(url, null, RETRY_COUNT, false);
    }

    public static NetRequestResult sendFeedback(String data)
    {
        return NetRequestUtil.executePostRequest("https://api.service.example/api/support/feedback", getDefaultHeader(), data,
                ContentType.App_Json, RETRY_COUNT,
                false, false);
    }

    public static void getNewVersionInfoAsync(NetRequestListener listener)
    {
        // The %1d pattern formats the integer as plain decimal, so the query ends in type=4.
        String url = String.format("https://api.service.example/api/files/download/client?type=%1d", 4);

        Map<String, String> headers = getDefaultHeader();
        // Adds to the fresh map from getDefaultHeader; a locale of English in the United States
        // gives "en-US", and a locale with no country gives "en-".
        headers.put("accept-language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        NetRequestUtil.executeGetRequestAsync(url, headers, RETRY_COUNT, false, false, listener);
    }
}
