package com.oa.client.util.gcm;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;

/**
 * Signature of a push server call: Base64 of SHA-256 over the method, the uri
 * and the parameters in their sorted order (k1=v1&k2=v2...), one per line.
 */
public class Signature {

    private final String sig;

    public Signature(String uri, String method, SortedMap<String, Object> params) {
        StringBuilder data = new StringBuilder(method).append("\n").append(uri).append("\n");
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!first) data.append("&");
            data.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.toString().getBytes(Charset.forName("UTF-8")));
            sig = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSig() {
        return sig;
    }
}
