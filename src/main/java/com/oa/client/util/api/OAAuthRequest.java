/*
 * Builds a signed copy of an OkHttp request. The constructor reads the body as UTF-8 text, stamps
 * the current time in UTC, and gives method, body text, content type, date and encoded path to
 * OASignature. It then adds Content-Type, Date and an Authorization header that joins the key and
 * the signature after an OTA prefix.
 */
package com.oa.client.util.api;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

/**
 * Authorized request
 * - This one is intended for requests to API
 */
public class OAAuthRequest {

    private Request request;
    private SimpleDateFormat sdf;

    /**
     * Constructor
     *
     * @param privateKey key retrieved from strings
     * @param request    request to be signed, without "content-type" or "date" fields
     */
    public OAAuthRequest(String privateKey, Request request) {
        // init must run first, because the date below is formatted with sdf.
        init();

        // Build initial content
        final String contentType = "application/json; charset=UTF-8";
        // The US locale and the UTC zone make the day and month names English and the offset
        // +0000, whatever the device settings are.
        final String date = sdf.format(new Date());

        // Content
        String content = "";
        RequestBody body = request.body();
        if (body != null) {
            try {
                // The body is written into an in-memory buffer only to get its text for the
                // signature, and the same body object is then passed to the new request.
                BufferedSink sink = new Buffer();
                body.writeTo(sink);
                content = sink.buffer().readUtf8();
                sink.close();
            }
            catch (IOException e) {
                // If the body can't be written, the signature is computed over an empty body.
                content = "";
            }
        }

        // Build Signature
        OASignature signature = new OASignature(request.method(), content, contentType, date, request.url().encodedPath());

        // newBuilder copies the original URL and headers, and addHeader appends these three
        // headers rather than replacing existing ones.
        this.request = request.newBuilder()
                .method(request.method(), body)
                .addHeader("Content-Type", contentType)
                .addHeader("Date", date)
                .addHeader("Authorization", "OTA " + privateKey + ":" + signature.toString())
                .build();
    }

    void init() {
        sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Public ----------------------------------------------------------------------------------------------------------

    public Request getRequest() {
        return request;
    }
}
