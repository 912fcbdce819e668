package com.obnomex.util;

import android.net.Uri;

import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.C;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;

/**
 * Simple synchronous HTTP requests (okhttp). Requests to the P4P server answer the server's
 * basic auth challenge with C.get.HTTP_USERNAME / HTTP_PASSWORD.
 */
public class HttpHelper {

    /**
     * Connecting may take up to 30 s; each read or write step of the body may take up to 60 s.
     */
    private static final int HTTP_CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
    private static final int HTTP_READ_TIMEOUT_MILLIS = 60 * 1000;
    private static final int HTTP_WRITE_TIMEOUT_MILLIS = 60 * 1000;

    private static final MediaType BINARY_FILE = MediaType.parse("application/octet-stream");

    /**
     * Built once and shared. The authorized clients derive from it via newBuilder, so they share
     * its connection pool and interceptors.
     */
    private static OkHttpClient smHttpClient;
    /**
     * One client per "username:password" key, kept for the life of the process.
     */
    private static final HashMap<String, OkHttpClient> smAuthorizedHttpClients = new HashMap<>();

    /**
     * The result of a request: whether the server answered (comm status), its HTTP code and the body.
     */
    public static class Response<T> {
        protected boolean mCommStatus = false;
        protected int mHttpCode = -1;
        protected T mContent;
        protected Throwable mThrownError;

        public Response() {
        }

        /** true if the server answered (whatever the HTTP code) */
        public boolean commStatusOk() {
            return mCommStatus;
        }

        public void setCommStatus(boolean commStatus) {
            mCommStatus = commStatus;
        }

        /** true if the server answered with a 2xx code */
        public boolean httpOK() {
            // A 3xx or 4xx answer has commStatusOk() true but httpOK() false.
            return mCommStatus && mHttpCode >= 200 && mHttpCode < 300;
        }

        public void setHttpCode(int httpCode) {
            mHttpCode = httpCode;
        }

        public T getContent() {
            return mContent;
        }

        public void setContent(T content) {
            mContent = content;
        }

        /** the error that made the request fail, null if it did not */
        public Throwable getThrownError() {
            return mThrownError;
        }
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (smHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            builder.readTimeout(HTTP_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            builder.writeTimeout(HTTP_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            // Must come before build(), since an interceptor added later would not reach the built
            // client.
            BuildTypeSettings.addNetworkInterceptor(builder);
            smHttpClient = builder.build();
        }
        return smHttpClient;
    }

    /**
     * A client that answers HTTP basic auth challenges with the given credentials.
     */
    public static synchronized OkHttpClient getAuthorizedHttpClient(final String username, final String password) {
        // The HashMap is only touched inside this synchronized method.
        String key = username + ":" + password;
        OkHttpClient client = smAuthorizedHttpClients.get(key);
        if (client == null) {
            client = getHttpClient().newBuilder().authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, okhttp3.Response response) {
                    // okhttp calls the authenticator again on each new 401. A request that already
                    // carried credentials means they were refused, and null ends the retries
                    // instead of resending them forever.
                    if (response.request().header("Authorization") != null) {
                        return null; // the credentials were refused
                    }
                    return response.request().newBuilder()
                            .header("Authorization", okhttp3.Credentials.basic(username, password))
                            .build();
                }
            }).build();
            smAuthorizedHttpClients.put(key, client);
        }
        return client;
    }

    /** the client for P4P server requests: authorized with the app's credentials when configured */
    private static OkHttpClient getClient(boolean authorize) {
        C config = C.get;
        // Without a full configuration the request goes out unauthenticated rather than failing.
        if (authorize && config != null && config.HTTP_USERNAME != null && config.HTTP_PASSWORD != null) {
            return getAuthorizedHttpClient(config.HTTP_USERNAME, config.HTTP_PASSWORD);
        }
        return getHttpClient();
    }

    private static Request.Builder newRequestBuilder(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        // A failing user agent lookup must not stop the request; it then goes out with okhttp's
        // default User-Agent.
        try {
            if (C.get != null) {
                builder.header("User-Agent", C.get.getHttpUserAgent());
            }
        } catch (Throwable ignore) {
        }
        return builder;
    }

    /** GET, authorized for the P4P server */
    public static Response<String> RequestGet(String url) {
        return RequestGet(url, true);
    }

    /**
     * @param authorize false for requests to other servers: no P4P credentials are sent
     */
    public static Response<String> RequestGet(String url, boolean authorize) {
        return execute(getClient(authorize), newRequestBuilder(url).get().build());
    }

    /** GET of an HTML page, authorized for the P4P server */
    public static Response<String> RequestGetHtml(String url) {
        return execute(getClient(true), newRequestBuilder(url)
                .header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8").get().build());
    }

    /** POST, authorized for the P4P server; the URL's query parameters go along as form fields too */
    public static Response<String> RequestPost(String url) {
        return RequestPost(url, null);
    }

    /**
     * POST of the params as form fields (of the URL's query parameters if params is null),
     * authorized for the P4P server.
     */
    public static Response<String> RequestPost(String url, Map<String, String> params) {
        return RequestPost(getClient(true), url, params);
    }

    /**
     * POST of the params as form fields (of the URL's query parameters if params is null)
     * with the given client, e.g. one whose cookie jar keeps a session.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        // Null values are skipped, so a form field always has a value.
        for (Map.Entry<String, String> e : formParams(url, params).entrySet()) {
            if (e.getValue() != null) {
                form.add(e.getKey(), e.getValue());
            }
        }
        return execute(client, newRequestBuilder(url).post(form.build()).build());
    }

    /**
     * Multipart POST of the params and the file (as the part fileParamName), authorized for the P4P server.
     */
    public static Response<String> RequestPostWithFile(String url, Map<String, String> params, String fileParamName, File file) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    body.addFormDataPart(e.getKey(), e.getValue());
                }
            }
        }
        // The part's filename is the file's local name; the content type is always
        // application/octet-stream.
        body.addFormDataPart(fileParamName, file.getName(), RequestBody.create(file, BINARY_FILE));
        return execute(getClient(true), newRequestBuilder(url).post(body.build()).build());
    }

    private static Map<String, String> formParams(String url, Map<String, String> params) {
        // Given params replace the query parameters entirely; the two are never merged. The URL
        // keeps its query string either way.
        if (params != null) return params;
        HashMap<String, String> res = new HashMap<>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            // For a repeated name, getQueryParameter gives only the first value.
            res.put(name, uri.getQueryParameter(name));
        }
        return res;
    }

    private static Response<String> execute(OkHttpClient client, Request request) {
        Response<String> res = new Response<>();
        // try-with-resources closes the response and frees its connection, so the body has to be
        // read inside the block.
        try (okhttp3.Response response = client.newCall(request).execute()) {
            res.setHttpCode(response.code());
            // string() reads the whole body into memory.
            res.setContent(response.body() != null ? response.body().string() : null);
            res.setCommStatus(true);
        } catch (Throwable t) {
            res.setCommStatus(false);
            res.mThrownError = t;
        }
        return res;
    }
}
