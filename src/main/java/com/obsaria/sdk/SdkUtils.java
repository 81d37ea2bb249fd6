/*
 * Static helpers shared by the SDK. They build the hashed payment URL, turn a form-encoded
 * response into JSON, compute SHA-256 hex hashes, read asset text, pack results into an Intent and
 * check connectivity. buildPaymentUrl uses the same hashing scheme as the PaymentClient builders:
 * the password first, then the listed fields.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsaria.library.res.R;
import com.obsaria.sdk.request.PaymentFieldNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.json.JSONObject;

public class SdkUtils {

    /**
     * TxnStatus is stored as an int extra, so readers must use getIntExtra, while the message and
     * raw response are strings.
     */
    public static Intent createResultIntent(int statusCode, String message, String response) {
        Intent result = new Intent();
        result.putExtra("TxnStatus", statusCode);
        result.putExtra("TxnMessage", message);
        result.putExtra("RawResponse", response);
        return result;
    }

    /**
     * Returns null for a null bundle. Unlike the PaymentClient builders, entries with empty or
     * null values are left out of the URL, although they still count in the hash, which is taken
     * from the unfiltered copy.
     */
    public static String buildPaymentUrl(Context context, Bundle params, String url) {
        String querystring = null;
        if (params == null) {
            return null;
        } else {

            Bundle copy = new Bundle(params);

            // get the correct hash value
            PaymentClient client = PaymentClient.getInstance();
            // The password is resolved from the caller's bundle, which holds the same entries as
            // the copy at this point.
            String password = client.resolvePassword(context, params);

            StringBuilder hash = new StringBuilder();
            hash.append(password);
            for (String field : PaymentFieldNames.HASH_FIELDS) {
                hash.append(copy.getString(field));
            }

            String sha = sha256Hex(hash.toString()).trim();
            Uri uri = Uri.parse(url);
            // filter out the authentication information
            for (String field : PaymentFieldNames.REMOVED_FIELDS) {
                copy.remove(field);
            }
            Uri.Builder uBuilder = uri.buildUpon();
            for (String key : copy.keySet()) {
                String value = copy.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    uBuilder.appendQueryParameter(key, value);
                }
            }
            uBuilder.appendQueryParameter("HashValue", sha);
            uBuilder.appendQueryParameter("sdk", context.getString(R.string.version_code));
            querystring = uBuilder.toString();

            Logger.log("Utils", "buildPaymentURL: " + querystring);
        }
        return querystring;

    }

    /**
     * Lines are joined without separators, so a file with lines a and b reads as ab; an
     * IOException from open or readLine goes to the caller.
     */
    public static String readAssetFile(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

        // read line by line until end of file
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Maps each parameter name to its first value, so a=1&a=2 gives a:1. Any failure is logged and
     * returns an empty string, which callers treat as not converted.
     */
    public static String uriQueryToJson(Uri uri) {
        try {
            Set<String> names = uri.getQueryParameterNames();

            JSONObject json = new JSONObject();

            for (String name : names) {
                json.put(name, uri.getQueryParameter(name) != null ? uri.getQueryParameter(name) : "");
            }

            return json.toString();
        } catch (Exception e) {
            Logger.log("Utils", "Error converting to json", e);
        }

        return "";
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 64 lowercase hex
     * digits.
     */
    public static String sha256Hex(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            Logger.log("hash sha256", e.toString());
        }

        digest.reset();
        byte[] sha256Bytes = digest.digest(s.getBytes());
        return toHex(sha256Bytes, 0, sha256Bytes.length);
    }

    private static String toHex(byte[] bytes,
                                int start, int end) {
        String hexCode = "";

        for (int k = start; k < end; ++k) {
            // Java bytes are signed, and adding 256 maps -128..-1 to 128..255. For example, byte
            // -1 becomes 255 and is written as ff, while byte 10 is written as 0a.
            int aByte = bytes[k];
            if (aByte < 0) {
                aByte = 255 + aByte + 1;
            }

            hexCode += (Integer.toHexString(aByte / 16));
            hexCode += (Integer.toHexString(aByte % 16));
        }

        return hexCode;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
