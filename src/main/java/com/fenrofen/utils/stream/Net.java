package com.fenrofen.utils.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.fenrofen.utils.task.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static HTTP helpers built on a single shared OkHttpClient.
 */
public class Net {
    /**
     * 30-second connect and read timeouts. The interceptor logs request lines and response codes,
     * without headers or bodies.
     */
    private static OkHttpClient sClient = new OkHttpClient.Builder()
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build();

    /**
     * Replaces the client for every later call, including ones from AsyncGetRequest.
     */
    public static void setClient(OkHttpClient client) { sClient = client; }

    /**
     * Perform an HTTP GET request to a specific url
     * 
     * @param url
     * @return the string of the response
     * @throws IOException
     */
    public static String get(String url) throws IOException {
        return get(url, null);
    }

    /**
     * Perform an HTTP GET request to a specific url
     * 
     * @param url
     * @param header
     * @return the string of the response
     * @throws IOException
     */
    public static String get(String url, SortedMap<String, String> header) throws IOException {
        // Query values are re-encoded first. An HTTP error status is not thrown; its body text is
        // returned like any other.
        Response response = fetch(encodeUrlParams(url), header, null);
        ResponseBody body = response.body();
        try {
            return body.string();
        } finally {
            body.close();
        }
    }

    /**
     * Post some data to a specific url with specific header properties
     * 
     * @param url
     * @param header
     * @param content
     * @return the response string
     * @throws IOException
     * @throws IllegalArgumentException when content is null or isEmpty
     */
    public static String post(String url, SortedMap<String, String> header, Map<String, Object> content)
            throws IOException, IllegalArgumentException {

        // An empty map is rejected because fetch would silently turn it into a GET.
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("a POST should have request properties");
        } else {
            Response response = fetch(encodeUrlParams(url), header, content);
            ResponseBody body = response.body();
            try {
                return body.string();
            } finally {
                body.close();
            }
        }
    }

    /**
     * Perform an HTTP POST or GET request to a specific url
     * 
     * @param url
     *            - the URL of the HTTP server
     * @param header
     *            - the HTTP request header strings
     * @param content
     *            - the multipart form data to POST
     *            (a null or empty map will do a GET request instead of a POST)
     * @return the server response
     * @throws IOException when the request fails
     */
    public static Response fetch(String url, SortedMap<String, String> header, Map<String, Object> content)
            throws IOException {

        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body = null;

        // A null or empty content map gives a bodiless GET.
        if (content != null && !content.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MediaType.parse("multipart/form-data"));

            Set<String> contentKeySet = content.keySet();
            for (String key : contentKeySet) {
                Object contentValue = content.get(key);
                // Image parts are sent under postImage.getName(), and the map key is ignored.
                // Other values go through String.valueOf, so null is sent as "null".
                if (contentValue instanceof HttpPostImage) {
                    HttpPostImage postImage = (HttpPostImage) contentValue;
                    builder.addFormDataPart(
                            postImage.getName(),
                            postImage.getFileName(),
                            RequestBody.create(postImage.getContentType(), postImage.getRawData())
                    );
                } else {
                    builder.addFormDataPart(key, String.valueOf(contentValue));
                }
            }
            body = builder.build();
        }

        if (header != null) {
            Set<String> headerKeySet = header.keySet();
            for (String key : headerKeySet) {
                // SortedMap keys are unique, so each header is added once, in key order.
                requestBuilder.addHeader(key, header.get(key));
            }
        }

        if (body != null) {
            requestBuilder.post(body);
        } else {
            requestBuilder.get();
        }

        Request request = requestBuilder.url(url).build();
        return sClient.newCall(request).execute();
    }

    /**
     * Parse an xml from a specific url using the given handler
     *
     * @param xmlUrl The url of the xml
     * @param handler default handler
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static void parseXmlFromUrl(String xmlUrl, DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException {
        // Unlike get and post, the URL is sent as given, without encodeUrlParams.
        Response response = fetch(xmlUrl, null, null);

        InputStream stream = response.body().byteStream();

        try {
            //prepare the file for parsing
            Reader reader = new InputStreamReader(stream, "UTF-8");
            InputSource inputSource = new InputSource(reader);
            inputSource.setEncoding("UTF-8");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities of remote documents
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            xr.setContentHandler(handler);
            xr.parse(inputSource);
        } finally {
            stream.close();
        }
    }

    /**
     * Perform HTTP GET request and get the Bitmap from stream.
     * Use this method instead of getBitmapFromUrl(File, url) if you don't want to
     * store the file on disk
     *
     * @param url
     * @return Bitmap object
     */
    public static Bitmap getBitmapFromUrl(String url) {
        return getBitmapFromUrl(null, url);
    }

    /**
     * Perform HTTP GET request and store the file in a specific folder
     * if the path is different than null. If you don't want to store the file just use the signature with only url
     *
     * @param pathToSaveFile
     * @return Bitmap object
     */
    public static Bitmap getBitmapFromUrl(File pathToSaveFile, String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                // The file name comes from the URL hash. For example, a hash of -123 gives "123",
                // and two URLs with equal hashes map to the same file.
                String fileName = String.valueOf(Math.abs(url.hashCode()));

                if (pathToSaveFile != null) {
                    File saveFileTo = new File(pathToSaveFile, fileName);
                    downloadFile(saveFileTo, url);
                    // decodeFile returns null if the download failed.
                    return BitmapFactory.decodeFile(saveFileTo.getAbsolutePath());
                }

                Response response = fetch(url, null, null);
                InputStream stream = response.body().byteStream();

                try {
                    return BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                // Any failure is only logged, and the method falls through to return null.
                Log.e("getBitmap", e.getClass().getSimpleName() + ": "
                        + e.getLocalizedMessage());
            }
        }

        return null;
    }

    public static void downloadFile(File f, String url) {
        try {
            Response response = fetch(url, null, null);

            InputStream stream = response.body().byteStream();

            try {

                InputStream input = new BufferedInputStream(stream);

                IO.write(input, f);

            } finally {
                stream.close();
            }
        } catch (IOException e) {
            // Errors are logged and the partly written file is deleted, so no stale file is read.
            Log.e("saveToDisk", e.getClass().getSimpleName() + ": "
                    + e.getLocalizedMessage());
            f.delete();
        }
    }

    /**
     * Process an url and encode it in a correct way in order to
     * avoid spaces, umlauts, accent in url params
     *
     * @param url url to encode
     * @return the encoded url
     */
    public static String encodeUrlParams(String url) {
        String[] urlParts = url.split("\\?");

        if (urlParts.length >= 2) {

            String encodedUrl = urlParts[0] + "?";
            String fieldsStr = url.replace(encodedUrl, "");
            // This replacement applies only to the part before "?".
            encodedUrl = encodedUrl.replace("ñ", "%C3%B1").replace("Ñ", "%C3%91");

            String[] fields = fieldsStr.split("&");

            for (int i = 0; i < fields.length; i++) {
                String[] keyValue = fields[i].split("=");

                try {
                    // The value is the field text after "key=", so "t=a=b" gives "t=a%3Db". A
                    // field without "=" gets an empty value.
                    String value = (keyValue.length > 1) ? URLEncoder.encode(URLDecoder.decode(fields[i].substring(keyValue[0].length() + 1), "UTF-8"), "UTF-8") : "";
                    encodedUrl += keyValue[0] + '=' + value + ((i != fields.length - 1) ? '&' : "");
                } catch (UnsupportedEncodingException e) { /* something went wrong ignore this field :) */ }
            }
            url = encodedUrl;
        }

        return url;
    }

    /**
     * Fetches each URL in params in order on the background thread. Results are index-aligned with
     * the inputs.
     */
    public static class AsyncGetRequest extends AsyncTask<String, Void, String[]> {

        /**
         * Listener for get request result
         */
        public interface OnRequestResult {
            void onRequestResult(String[] result);
        }

        private OnRequestResult mOnRequestResult;

        public AsyncGetRequest() {
            super();
        }

        public AsyncGetRequest(OnRequestResult callback) {
            super();
            mOnRequestResult = callback;
        }

        @Override
        protected String[] doInBackground(String... params) {
            // At least one URL is required.
            if (params.length == 0) {
                throw new IllegalArgumentException("Url cannot be empty");
            } else {
                String[] ret = new String[params.length];
                for (int i = 0; i < params.length; i++) {
                    try {
                        // A failed URL leaves null at its index, and the remaining URLs are still
                        // fetched.
                        ret[i] = Net.get(params[i]);
                    } catch (IOException e) {
                        Log.w("AsyncGetRequest", "There was an error fetching url");
                    }
                }

                return ret;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            // The listener is optional, and without one the result is dropped.
            if (mOnRequestResult != null) {
                mOnRequestResult.onRequestResult(result);
            }
        }

        /**
         * Set on request result listener
         *
         * @param listener
         */
        public void setOnRequestResult(OnRequestResult listener) {
            mOnRequestResult = listener;
        }
    }
}
