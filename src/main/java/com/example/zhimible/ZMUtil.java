/*
 * Decides whether the plugin is licensed and keeps the answer in the static enable flag and msg
 * text. Offline, checkAuth reshapes a key string into Base64, decodes it, and compares the MD5
 * hash it carries against one computed from the plugin code, the app package name and an optional
 * expiry date; initAuth feeds it a key read from the app manifest meta-data. Online, checkZhimi
 * queries a web endpoint on a background thread and posts the parsed JSON to a Handler, which
 * updates the flag and message and then calls the listener. showAuthState shows a trial toast
 * while the flag is false.
 */
package com.example.zhimible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class ZMUtil {

    /**
     * False until initAuth, a caller assigning a checkAuth result, or a server response sets it.
     */
    public static boolean enable = false;
    /**
     * Content text from the last server response handled by checkZhimi; stays empty until one
     * arrives.
     */
    public static String msg = "";

    private static ZMUtil instance = null;

    /**
     * 参与 MD5 校验串计算的插件编码
     */
    private final static String ZhiMiPlugInCode = "Zhimi-BLE_plugin";
    private ZMUtil() {
    }

    public static ZMUtil getInstance() {
        if (instance == null) {
            synchronized (ZMUtil.class) {
                if (instance == null) {
                    instance = new ZMUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 效验接口
     *
     * @param context
     * @param key
     * @return
     */
    public static boolean checkAuth(Context context, String key) {
        // Null keys and keys of 5 characters or fewer are rejected. The first two and last two
        // characters are dropped and the first character picks padding, e.g. "TxABCDEFyz" becomes
        // "ABCDEF==", with 't' adding one "=" and any other start adding none.
        if (key != null && key.length() > 5) {
            char start = key.charAt(0);
            key = key.substring(2, key.length() - 2);
            if (start == 'T') {
                key = key + "==";
                return validKey(context, key);
            } else if (start == 't') {
                key = key + "=";
                return validKey(context, key);
            } else {
                return validKey(context, key);
            }
        }
        return false;
    }

    /**
     * 效验key
     *
     * @param context
     * @param key     base64密钥
     * @return
     */
    private static boolean validKey(Context context, String key) {

        String inStr = decodeBase64(key);
        // The decoded text must be 34 or 44 characters long: two header characters plus a
        // 32-character hex MD5, or plus a 10-character yyyy-MM-dd date before the MD5.
        if (inStr == null || !(inStr.length() == 34 || inStr.length() == 44)) {
            return false;
        }

        char start = inStr.charAt(0);

        char br = inStr.charAt(1);

        // Only the lowest bit of the second character counts, e.g. '1' or '3' give 1 and let the
        // check continue, while '0' or '2' give 0 and the key is rejected.
        int auth = (br - '0') & 1;

        if (auth == 1) {
            // A 'T' key has no date, so its hash covers only the plugin code and package name; an
            // 'F' key holds the expiry date at positions 2 to 11, which must both pass validDate
            // and be part of the hash. Any other first character is rejected.
            if (start == 'T') {
                String encodeMd5 = inStr.substring(2);
                // Case is ignored because md5 produces lowercase hex.
                return encodeMd5.equalsIgnoreCase(getMd5Str(context, null));
            } else if (start == 'F') {
                String expiredata = inStr.substring(2, 12);
                boolean isdate = validDate(expiredata);
                String encodeMd5 = inStr.substring(12);
                return encodeMd5.equalsIgnoreCase(getMd5Str(context, expiredata)) && isdate;
            }
        }
        return false;
    }

    /**
     * base64 解码
     *
     * @param encode
     * @return
     */
    private static String decodeBase64(String encode) {
        // Returns null when the text is not valid Base64, which validKey treats as a rejected key;
        // the bytes are read in the platform default charset.
        try {
            byte[] data = Base64.decode(encode, Base64.DEFAULT);
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 验证使用时间是否过期
     *
     * @param date
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    private static boolean validDate(String date) {
        try {
            // Parsed in the device time zone, so the deadline is midnight at the start of the
            // given day: a key stops passing as soon as its day begins. Text that cannot be parsed
            // gives false.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date _key = format.parse(date);
            long expiredTime = _key.getTime();
            if (System.currentTimeMillis() <= expiredTime) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * MD5加密。
     *
     * @param str
     * @return
     */
    private static String md5(String str) {

        // Null or empty input gives an empty string, which never equals a key's 32-character hash.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        String reStr = "";

        try {
            // 获取消息摘要，指定MD5算法
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = messageDigest.digest(str.getBytes());

            // Each byte becomes two lowercase hex digits, with a leading zero where needed, e.g.
            // 0x0A gives "0a", so a full digest gives 32 characters.
            for (byte b : bytes) {
                String hexString = Integer.toHexString(b & 0xFF);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                reStr = reStr + hexString;
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return reStr;
    }

    /**
     * 获取验证加密字符串
     *
     * @param context
     * @param expiredate
     * @return
     */
    private static String getMd5Str(Context context, String expiredate) {
        // The hashed text follows a fixed order: plugin code, package name, then the expiry date
        // only when one is given. Any change to a label, a separator or the order changes the hash
        // and breaks existing keys.
        StringBuilder builder = new StringBuilder();

        builder.append("ZhiMiPlugInCode:");
        builder.append(ZhiMiPlugInCode);
        builder.append(";");

        builder.append("NameSpace:");
        // The context must not be null; the package name ties a key to one app.
        builder.append(context.getPackageName());
        builder.append(";");

        if (!TextUtils.isEmpty(expiredate)) {
            builder.append("ExpirtDate:");
            builder.append(expiredate);
            builder.append(";");
        }
        return md5(builder.toString());
    }

    /**
     * 从应用 meta-data 读取授权 key 并校验
     */
    public static void initAuth(Context context) {
        // A missing meta-data bundle or an empty key returns without touching enable, so an
        // earlier result stays in place; only a present key sets the flag, to true or false.
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return;
            }
            String svgaKey = appInfo.metaData.getString("Zhimi_Svga_Key");
            if (!TextUtils.isEmpty(svgaKey)) {
                enable = checkAuth(context, svgaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the toast only while the plugin is unlicensed; does nothing once enable is true.
     */
    public static void showAuthState(Context context) {
        if (!enable) {
            Toast.makeText(context, "感谢您试用此插件", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the online check with the store id fixed here.
     */
    public void check(Context context, OnResultListener listener) {
        String AppId = "YOUR_PLUGIN_STORE_ID";
        checkZhimi(context, listener, AppId);
    }

    public void checkZhimi(Context context, OnResultListener listener, String AppId) {
        // The request sends platform 1, the package name and the store id as query parameters,
        // without URL encoding.
        String req_url = "https://plugin.vendor.example/api/Reg/CheckReg?platForm=1&nameSpace=" + context.getPackageName()
                + "&plugInStoreId=" + AppId;
        // A Handler built without a Looper binds to the calling thread's looper, so the listener
        // runs on the thread that called checkZhimi, and that thread must have a Looper.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject jsonObject = (JSONObject) msg.obj;
                // A null object, from a network or parse failure, leaves enable and msg as they
                // were but still calls the listener with those values. enable changes only when
                // the response has a Type field, and becomes true only for Type 200.
                if (jsonObject != null) {
                    if (jsonObject.containsKey("Type")) {
                        ZMUtil.enable = jsonObject.getIntValue("Type") == 200;
                    }
                    ZMUtil.msg = jsonObject.getString("Content");
                }
                if (listener != null) {
                    listener.onResult(enable, ZMUtil.msg);
                }
            }
        };

        // Network I/O runs on a new thread because Android forbids it on the main thread; the
        // result, null on any failure, is then posted back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection httpConn = null;
                BufferedReader reader = null;
                JSONObject result = null;
                try {
                    URL url = new URL(req_url);
                    httpConn = (HttpsURLConnection) url.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(10000);
                    // getInputStream throws for HTTP error statuses, and the catch below turns
                    // that into a null result.
                    InputStream in = httpConn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined without separators before JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    result = JSON.parseObject(response.toString());

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The reader and the connection are closed in finally, so they are released on
                    // both success and failure.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
                Message message = Message.obtain();
                message.obj = result;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Alternative check against another endpoint: here enable follows data.state only when code is
     * 0 and the field is present, and msg is never set, so the listener receives the previous
     * message.
     */
    private void checkYam(Context context, OnResultListener listener, String key) {
        String req_url = "http://203.0.113.10:8888/tb/plugin/get-or-insert?name=" + context.getPackageName() + "&key="
                + key;
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject jsonObject = (JSONObject) msg.obj;
                if (jsonObject != null) {
                    if (jsonObject.containsKey("code")) {
                        int code = jsonObject.getIntValue("code");
                        if (code == 0 && jsonObject.containsKey("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null && data.containsKey("state")) {
                                ZMUtil.enable = data.getBooleanValue("state");
                            }
                        }
                    }
                }
                if (listener != null) {
                    listener.onResult(enable, ZMUtil.msg);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection httpConn = null;
                BufferedReader reader = null;
                JSONObject result = null;
                try {
                    URL url = new URL(req_url);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(10000);
                    InputStream in = httpConn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    result = JSON.parseObject(response.toString());

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
                Message message = Message.obtain();
                message.obj = result;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Receives the licence flag and the server's message text after an online check.
     */
    public interface OnResultListener {

        void onResult(boolean enable, String msg);
    }
}
