/*
 * Signs each outgoing request meant for the app's API.
 */
package com.oa.client.util.api;

import com.oa.client.OctopusApplication;
import com.oa.client.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OARequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // Add Authorization headers to requests to our API
        if (originalRequest.url().toString().contains(API.HOST)) {
            // The key is read from string resources on every matching request.
            String privateKey = OctopusApplication.getResourceString(R.string.oa_api_key);
            OAAuthRequest authRequest = new OAAuthRequest(privateKey, originalRequest);
            return chain.proceed(authRequest.getRequest());
        }
        else {
            return chain.proceed(originalRequest);
        }
    }
}
