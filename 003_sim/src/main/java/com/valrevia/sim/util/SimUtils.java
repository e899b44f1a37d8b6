/*
 * Collects static helpers for an Android app: a form-encoded HTTP POST that returns the response
 * body, a reflective mapper that fills an object's setters from a JSON string, lookups of the app
 * label and a manifest meta-data value, a parser that pulls the device name out of a BLE
 * advertisement, and hex conversion. The static helpers share no state; an instance only carries a
 * retry count, an enabled flag and a status through plain accessors. Failures are mostly logged or
 * printed and reported as null rather than thrown.
 */
package com.valrevia.sim.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SimUtils {

    private int retryCount;
    private boolean enabled;
    private int status;

    /**
     * Sends the pairs in the first list as a UTF-8 form body and returns the body text only on
     * HTTP 200; any other status or any exception yields null. Extra lists are ignored, and
     * calling with no list throws ArrayIndexOutOfBoundsException before any request is made. Each
     * call builds a new client.
     */
    public static String postForm(String url, List... params) {
        List nvps = params[0];

        String result = null;

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-type", "application/x-www-form-urlencoded");
        httpPost.addHeader("User-Agent", "imgfornote");
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);

            int ret = httpResponse.getStatusLine().getStatusCode();
            if (ret == 200) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Creates the object through its no-argument constructor, then, for each setter declared
     * directly on the class, derives a JSON key and calls the setter with the value converted to
     * its parameter type. Inherited setters are not seen. Any caught failure is logged and null is
     * returned, so a partly filled object is discarded.
     */
    public static Object parseJsonToBean(String jsonString, Class clazz) {

        Object t = null;
        try {
            t = clazz.newInstance();
            Method[] methods = clazz.getDeclaredMethods();
            // Each map holds a single key and setter pair, so the list keeps one entry per setter.
            List<Map<String, Method>> arrayList = new ArrayList<Map<String, Method>>();
            for (Method method : methods) {
                Map<String, Method> methodMap = new HashMap<String, Method>();
                String methodName = method.getName();
                String key = null;
                // The key is the name after set, with its first letter lower-cased: setUserName
                // reads the key userName.
                if (methodName.startsWith("set")) {
                    String jsonKey = methodName.substring(3);
                    if (TextUtils.isEmpty(jsonKey)) {
                        key = null;
                    } else {
                        StringBuffer nameBuffer = new StringBuffer(jsonKey);
                        char chars = Character.toLowerCase(nameBuffer.charAt(0)); // 把大写转为小写
                        nameBuffer.setCharAt(0, chars);
                        key = nameBuffer.toString();
                    }
                    methodMap.put(key, method);
                    arrayList.add(methodMap);
                }
            }

            JSONObject jsonObject = new JSONObject(jsonString);

            for (int i = 0; i < arrayList.size(); i++) {
                Map<String, Method> methodMap = arrayList.get(i);
                Iterator<Map.Entry<String, Method>> iterator = methodMap.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, Method> entry = iterator.next();
                    String key = entry.getKey();
                    Method method = entry.getValue();
                    // isNull is true both for a missing key and for a JSON null, so those setters
                    // are skipped and their fields keep their defaults.
                    if (!jsonObject.isNull(key)) {
                        // Every value is turned into text first and then parsed for the parameter
                        // type; {"age":30} with setAge(int) passes Integer.parseInt("30") = 30. A
                        // NumberFormatException is an IllegalArgumentException, so bad numbers end
                        // in the null result.
                        String value = jsonObject.get(key).toString();
                        Class<?> paramterClass = method.getParameterTypes()[0];
                        if ("int".equals(paramterClass.getName())) {
                            method.invoke(t, Integer.parseInt(value));
                        } else if ("long".equals(paramterClass.getName())) {
                            method.invoke(t, Long.parseLong(value));
                        } else if ("float".equals(paramterClass.getName())) {
                            method.invoke(t, Float.parseFloat(value));
                        } else if ("double".equals(paramterClass.getName())) {
                            method.invoke(t, Double.parseDouble(value));
                        } else if (Float.class == paramterClass) {
                            method.invoke(t, Float.parseFloat(value));
                        } else if (Long.class == paramterClass) {
                            method.invoke(t, Long.parseLong(value));
                        } else if (Double.class == paramterClass) {
                            method.invoke(t, Double.parseDouble(value));
                        } else if (Integer.class == paramterClass) {
                            method.invoke(t, Integer.parseInt(value));
                        } else if (boolean.class == paramterClass || Boolean.class == paramterClass) {
                            method.invoke(t, Boolean.parseBoolean(value));
                        } else {
                            // Any other parameter type receives the text itself, so a setter whose
                            // parameter cannot take a String fails with IllegalArgumentException.
                            method.invoke(t, value);
                        }
                    }

                }
            }
            return t;
        } catch (InstantiationException e) {
            Log.e("JSON", "InstantiationException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("JSON", "IllegalAccessException:" + e.getMessage());
        } catch (JSONException e) {
            Log.e("JSON", "JSONException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e("JSON", "IllegalArgumentException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("JSON", "InvocationTargetException:" + e.getMessage());
        }
        return null;
    }

    public void setRetryCount(int retyr) {
        retryCount = retyr;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setEnabled(boolean enabled_val) {
        enabled = enabled_val;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setStatus(int state_val) {
        status = state_val;
    }

    public int getStatus() {
        return status;
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Returns the app's display label as resolved by the package manager.
        return applicationInfo.loadLabel(pm).toString();
    }

    public static String getAppKey(Context context) {
        try {
            // The GET_META_DATA flag is needed for metaData to be filled; without it the bundle is
            // null.
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String msg = null;
            // Returns null when the app has no meta-data, when the NZ_APPKEY entry is absent, or
            // when the lookup throws.
            if (appInfo != null && appInfo.metaData != null) {
                msg = appInfo.metaData.getString("NZ_APPKEY");
            }
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For BLE4.0
     * A data type and Value can be found from the Advertisement report
     * extract the Local Name within that data.
     *
     * @param data [in] is the raw data from the Advertisement report.
     * @return a Unicode String for the Device name within the data.
     * Null is returned if Local Name not found, or no device details.
     */
    public static String parseLocalName(byte[] data) {

        String mDeviceName = null;
        int index = 0;
        // Walks length-type-value elements, where each length byte counts the type byte plus the
        // data bytes. For 02 01 06 05 09 41 42 43 44, the first element (type 01) is skipped up to
        // index 3, and the second has type 09 and yields the 4 bytes from index 5, "ABCD". data
        // must not be null.
        while (index < data.length) {

            int len = data[index++]; // Length of AD element.

            // A zero length ends the scan, and so does a length byte with no type byte after it.
            if (len == 0 || index >= data.length) {
                break;
            }

            int type = data[index++]; // AD Type.

            // Check if the AD Type is the Local Name (complete or short).
            if (type == 0x09 || type == 0x08) {
                // Local Name found, extract the name and return it as a
                // string.
                mDeviceName = toUtf8String(data, index, len - 1);
                break;
            }

            // Skips the element's data; its type byte was already consumed, hence len - 1.
            index += len - 1;
        }

        return mDeviceName;
    }

    /**
     * Converts a byte array to UTF-8 String object.
     */
    public static String toUtf8String(byte[] utf8Bytes, int offset, int count) {

        String stringValue;

        // A range that runs past the array, as from a truncated advertisement element, is logged
        // and returns null instead of throwing.
        try {
            stringValue = new String(utf8Bytes, offset, count, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e("ScannerServiceParser",
                  "Unable to convert the complete local name to UTF-8", ex);
            return null;
        } catch (IndexOutOfBoundsException e) {
            Log.e("ScannerServiceParser",
                  "Error when reading complete local name", e);
            return null;
        }

        return stringValue;
    }

    public static byte[] hexToBytes(String hex) {
        // A trailing odd character is dropped: "1aF" gives one byte, 0x1A. For "7F", n1 = 7 and n2
        // = 15, so value = 7*16 + 15 = 127.
        byte[] result = new byte[hex.length() / 2];
        // Nibbles keep their previous value when a character is not a hex digit
        int n1 = 0, n2 = 0, value;
        for (int i = 0; i < result.length; i++) {
            // Character 2i holds the high nibble of byte i, and character 2i+1 holds the low
            // nibble.
            char char1 = hex.charAt(i << 1);
            if ('0' <= char1 && char1 <= '9') {
                n1 = char1 - '0';
            } else if ('a' <= char1 && char1 <= 'f') {
                n1 = char1 - 'a' + 10;
            } else if ('A' <= char1 && char1 <= 'F') {
                n1 = char1 - 'A' + 10;
            }
            char char2 = hex.charAt((i << 1) + 1);
            if ('0' <= char2 && char2 <= '9') {
                n2 = char2 - '0';
            } else if ('a' <= char2 && char2 <= 'f') {
                n2 = char2 - 'a' + 10;
            } else if ('A' <= char2 && char2 <= 'F') {
                n2 = char2 - 'A' + 10;
            }
            value = (n1 << 4) + n2;
            // The cast keeps the low 8 bits, so "FF" (255) is stored as -1.
            result[i] = (byte) value;
        }
        return result;
    }

    /**
     * Returns at once on null; otherwise formats each byte as two upper-case hex digits and a
     * space, so {0x0A, -1} gives "0A FF ". Being static and synchronized, it locks on the class
     * object.
     */
    public static synchronized void printHex(byte[] b) {
        if (b == null) {
            return;
        }
        String hex = "";
        try {
            for (int i = 0; i < b.length; i++) {
                hex += String.format("%02X ", b[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
