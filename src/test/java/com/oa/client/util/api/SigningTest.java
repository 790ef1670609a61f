/*
 * Tests request signing from two sides. One test sends a request through a copy of the OkHttp
 * client stored in Net's static field, with one more interceptor added last that captures the
 * request and answers 200 itself; it then checks that a request to the stats URL carries no
 * Authorization or Date header. The other test builds the push signature on its own, as Base64 of
 * SHA-256 over method, path and the sorted parameters, and compares it with Signature.getSig.
 */
package com.oa.client.util.api;

import com.fenrofen.utils.stream.Net;
import com.oa.client.util.gcm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {

    /**
     * Filled by the capturing interceptor in send order. Tests read index 0 because JUnit 4 builds
     * a new SigningTest for each test method.
     */
    private final List<Request> sent = new ArrayList<Request>();

    /** Sends through the client that OctopusApplication.onCreate gave Net; the last hop records instead of calling out. */
    private void send(Request request) throws Exception {
        // The field is private and static, so it is read by reflection with get(null). If the
        // field is still null, newBuilder below throws NullPointerException.
        Field field = Net.class.getDeclaredField("sClient");
        field.setAccessible(true);
        // newBuilder keeps the client's own interceptors and appends this one after them. It
        // therefore sees the request as they left it, and since it never calls proceed, nothing
        // reaches the network.
        OkHttpClient client = ((OkHttpClient) field.get(null)).newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) {
                        // chain.request() is recorded rather than the request passed to send, so
                        // headers added by earlier interceptors are visible.
                        sent.add(chain.request());
                        // OkHttp's Response.Builder refuses to build without a request, protocol,
                        // code and message, so all four are set.
                        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                                .code(200).message("OK").body(ResponseBody.create(null, "")).build();
                    }
                }).build();
        // execute runs synchronously, so the request is already in sent when this returns. close
        // releases the empty body.
        client.newCall(request).execute().close();
    }

    /**
     * Standard padded Base64 of the 32-byte digest, which always gives 44 characters.
     */
    private static String sha256(String data) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash);
    }

    @Test
    public void otherUrlPassesUnsigned() throws Exception {
        send(new Request.Builder().url("https://stats.appstats.example/api/app").build());
        assertNull(sent.get(0).header("Authorization"));
        assertNull(sent.get(0).header("Date"));
    }

    @Test
    public void pushSignatureOverSortedParams() throws Exception {
        SortedMap<String, Object> params = new TreeMap<String, Object>();
        params.put("token", "reg-1");
        params.put("appid", 42);
        params.put("publickey", "pk");
        // The TreeMap orders the keys appid, publickey, token, so the signed text is
        // "POST\nandroid/register\nappid=42&publickey=pk&token=reg-1". The integer 42 appears as
        // "42", and the path has no leading slash.
        assertEquals(sha256("POST\nandroid/register\nappid=42&publickey=pk&token=reg-1"),
                new Signature("android/register", "POST", params).getSig());
    }
}
