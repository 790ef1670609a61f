package com.oa.client.util.api;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signature of an API request: Base64 of SHA-256 over
 * method, content, content type, date and path, one per line.
 */
public class OASignature {

    private final String signature;

    public OASignature(String method, String content, String contentType, String date, String path) {
        String data = method + "\n" + content + "\n" + contentType + "\n" + date + "\n" + path;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(Charset.forName("UTF-8")));
            signature = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return signature;
    }
}
