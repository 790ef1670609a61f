package com.oa.client.util.gcm;

import android.util.Log;

import com.fenrofen.utils.stream.Net;
import com.oa.client.OctopusApplication;

import java.io.IOException;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * GcmUtils contiene metodos para hablar con el servidor de OA
 */
final public class GcmUtils {

    private static final String REGISTER_TOKEN_PATH = "android/register";
    private static final String UNREGISTER_TOKEN_PATH = "android/unregister";
    private static final String CONFIRM_READ_TOKEN_PATH = "android/read-all-notifications";
    /**
     * Unlike register and unregister, this URL is fixed and is not built from the serverUrl passed
     * by the caller.
     */
    private static final String CONFIRM_READ_SERVER_URL = "https://push.notify-server.example/" + CONFIRM_READ_TOKEN_PATH;
    private static final int MAX_ATTEMPTS = 3;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Registra este dispositivo en el servidor de Octopus
     * @param serverUrl  url del servidor de Octopus
     * @param pkey       clave publica de la app
     * @param appId      id de la app
     * @param regId      registration id del dispositivo
     * @return boolean si se pudo o no registrar en el servidor
     */
    public static boolean register(String serverUrl, String pkey, String appId, String regId) {
        // Runs only in debug builds, like every log call here.
        log("registering device (regId = " + regId + ")");
        // The path is appended as is, so serverUrl has to end with a slash.
        String url = serverUrl + REGISTER_TOKEN_PATH;

        // A TreeMap always iterates its keys in sorted order: appid, publickey, timestamp, token.
        // The same map is signed and posted.
        SortedMap<String, Object> smParams = new TreeMap<String, Object>();
        // The timestamp is taken once, so every retry sends and signs the same value.
        smParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
        smParams.put("publickey", pkey);
        smParams.put("appid", appId);
        smParams.put("token", regId);

        // Starts between 2000 and 2999 ms and doubles after each failed attempt. With a start of
        // 2500, it sleeps 2500 ms and then 5000 ms, for 7500 ms in total.
        long backoff = BACKOFF_MILLI_SECONDS + (new Random()).nextInt(1000);

        // Only IOException leads to a retry; any other exception propagates to the caller.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
             log("Attempt #" + i + " to register");
            try {
                // The signature is recomputed on each attempt, over the same parameters.
                Net.post(url, getAuthorizationParams(REGISTER_TOKEN_PATH, smParams), smParams);
                return true;
            } catch (IOException e) {
                log("Failed to register on attempt " + i, e);
                // There is no sleep after the last failed attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    log("Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted while waiting - stop retrying.
                    log("Thread interrupted: abort remaining retries!");
                    // An interrupt ends the retries, and the method returns false.
                    Thread.currentThread().interrupt();
                    break;
                }
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Cancela la registracion de este dispositivo en el servidor de Octopus
     * @param serverUrl  url del servidor de Octopus
     * @param pkey       clave publica de la app
     * @param appId      id de la app
     * @param regId      registration id del dispositivo
     */
    public static void unregister(String serverUrl, String pkey, String appId, String regId) {
        log("unregistering device (regId = " + regId + ")");
        String url = serverUrl + UNREGISTER_TOKEN_PATH;
        SortedMap<String, Object> smParams = new TreeMap<String, Object>();
        smParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
        smParams.put("publickey", pkey);
        smParams.put("appid", appId);
        smParams.put("token", regId);
        try {
            Net.post(url, getAuthorizationParams(UNREGISTER_TOKEN_PATH, smParams), smParams);
        } catch (IOException e) {
            // Failures are ignored.
        }
    }

    /**
     * Sends no appid, makes a single attempt, and only prints failures.
     */
    public static void readAllMessages(String pkey, String regId) {
        SortedMap<String, Object> smParams = new TreeMap<String, Object>();
        smParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
        smParams.put("publickey", pkey);
        smParams.put("token", regId);

        try {
            Net.post(CONFIRM_READ_SERVER_URL, getAuthorizationParams(CONFIRM_READ_TOKEN_PATH, smParams), smParams);
        } catch (IOException unexpected) {
            unexpected.printStackTrace();
        }
    }

    /**
     * Signs the relative path (for example "android/register"), the method "POST" and the
     * parameters. The result is returned as the only header, "Authorization".
     */
    private static SortedMap<String, String> getAuthorizationParams(String sUri, SortedMap<String, Object> smParams) {
        String authentication = new Signature(sUri, "POST", smParams).getSig();
        SortedMap<String, String> headers = new TreeMap<String, String>();
        headers.put("Authorization", authentication);
        return headers;
    }

    /**
     * Log messages in the console (debug builds only)
     * @param msg  message to log
     */
    private static void log(String msg) {
        log(msg, null);
    }

    private static void log(String msg, Exception e) {
        if (OctopusApplication.isDebug()) Log.i("ServerUtilities", msg, e);
    }
}
