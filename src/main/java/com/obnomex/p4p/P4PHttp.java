/*
 * Wraps OkHttp in a builder, request and response layer. The GET, HEAD, POST and DELETE factory
 * methods, and p4p variants that first pass the URI through the instance params'
 * standard-parameter setup, create a RequestBuilder bound to an OkHttpClient. The builder collects
 * headers, a body and a ResponseProcessor, and build() turns them into a Request. The Request's
 * execSync or execAsync runs the call and hands the OkHttp response to the processor, which fills
 * a Response with body content or records an error on it. Clients get the configured timeouts plus
 * BuildTypeSettings' network interceptor, and digest or basic authorized clients are cached per
 * credentials. Failures while executing are stored on the Response rather than thrown, and async
 * completion is announced by posting EV_ASYNC_REQUEST_DONE with the Request as payload.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;
import com.obnomex.BuildTypeSettings;
import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PHttp {
    public static final String TAG = "P4PHttp";
    public static final boolean DBG = false;
    /**
     * Event name posted by execAsync once a request has finished, successfully or not; listeners
     * receive the Request and read its getLastResponse().
     */
    public static final String EV_ASYNC_REQUEST_DONE = "P4PHttp_asyncReqDone";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";
    public static final String HTTP_UA_HEADER = "User-Agent";
    
    /**
     * Media type given to the file part of a multipart POST built from postDataFile.
     */
    private static final MediaType BINARY_FILE = MediaType.parse("application/octet-stream");
    
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType MEDIA_TYPE_XML = MediaType.parse("text/xml; charset=utf-8");

    static MediaType binaryMediaType() {
        return BINARY_FILE;
    }
    
    static MediaType textPlainMediaType() {
        return MEDIA_TYPE_TEXT_PLAIN;
    }
    /** Text XML */

    static MediaType xmlMediaType() {
        return MEDIA_TYPE_XML;
    }
 
    /**
     * getBaseHttpClient returns this client when it is non-null; otherwise it builds a fresh
     * client.
     */
    private OkHttpClient mHttpClient;
  
    /**
     * Timeouts in milliseconds, applied by getBaseHttpClient and by both authorized-client
     * factories. These fields are public and mutable, so a change only affects clients built
     * afterwards, and authorized clients already in the cache keep their old values.
     */
    public int HTTP_CONNECTION_TIMEOUT_MILLIS = 30 *1000;
    public int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60 *1000;
    public int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60 *1000;
    
    
    /**
     * Cache of authorized clients keyed by credential strings. Digest entries use
     * username+password, and basic-auth entries add the "BasicHttpAuth-" prefix, so the same
     * credentials produce two separate clients.
     */
    private HashMap<String, OkHttpClient> mAuthorizedHttpClients = new HashMap();
    
    
    /**
     * One built OkHttp request bound to its client and response processor. It can be executed more
     * than once, and mLastResponse holds the result of the latest run.
     */
    static public class Request {
        protected okhttp3.Request mOkRequest;
        protected ResponseProcessor mResponseProcessor;
        /**
         * Written by execSync on the caller's thread, and by the OkHttp callback thread when
         * execAsync is used.
         */
        protected Response mLastResponse;
        
        protected OkHttpClient mOkHttpClient;
        
        //guards against running the same request twice at once
        protected AtomicBoolean mIsInProgress = new AtomicBoolean(false);
        
        protected Request() {

        }
        
        /**
         * Enqueues the call on the client's dispatcher, so processing runs on an OkHttp callback
         * thread. A Throwable thrown by the processor becomes a Response carrying it as a
         * communication error with no OkHttp response attached.
         */
        public void execAsync() {
            mOkHttpClient.newCall(mOkRequest).enqueue(new Callback() {
                @Override public void onResponse(Call call, okhttp3.Response response) {
                    try {
                        Response resp = new Response(Request.this, response);
                        mLastResponse = mResponseProcessor.processResponse(resp);
                    } catch (Throwable t) {
                        mLastResponse = new Response(Request.this, t);
                    }
                    // The flag is cleared before the event is posted, so a listener reacting to
                    // the event sees the request as idle.
                    mIsInProgress.set(false);
                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failure: the Response has no OkHttp response, so code() returns -1
                    // and both commOk() and success() are false.
                    mLastResponse = new Response(Request.this, e);
                    mIsInProgress.set(false);
                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                }
            });
        }
        
        public boolean isInProgress() {
            return mIsInProgress.get();
        }
        
        /**
         * Blocks the calling thread. getAndSet atomically claims the request, so a second
         * concurrent call gets null instead of sending a duplicate call. The flag is released on
         * both the success path and the error path.
         */
        public Response execSync() {
            
        	//returns null if this request is already running
        	if (mIsInProgress.getAndSet(true)) return null;
    		mIsInProgress.set(true);
    		            
            try {
                okhttp3.Request req = mOkRequest;
                // execute() throws IOException on network failure, and that exception is caught
                // below together with anything the processor throws.
                okhttp3.Response response = mOkHttpClient.newCall(req).execute();
                Response resp = new Response(this, response);
                mLastResponse = mResponseProcessor.processResponse(resp);
            } catch (Throwable t) {
                // Any Throwable, from the call or from the processor, is stored as a communication
                // error, and no OkHttp response is kept.
                mLastResponse = new Response(this, t);
                mIsInProgress.set(false);
                return mLastResponse;
            }
            mIsInProgress.set(false);
            return mLastResponse;
        }

        /**
         * Null until a run has completed.
         */
        public Response getLastResponse() {
            return mLastResponse;
        }
    }
    
    /**
     * Keeps cookies in memory, keyed only by host. Each save replaces that host's whole list
     * rather than merging with it, and the stored list is returned unchanged for every URL on the
     * host.
     */
    static class MemoryCookieJar implements CookieJar {
        final HashMap cookiesByHost = new HashMap();

        @Override public void saveFromResponse(HttpUrl url, List cookies) {
            cookiesByHost.put(url.host(), cookies);
        }

        @Override public List loadForRequest(HttpUrl url) {
            List cookies = (List) cookiesByHost.get(url.host());
            // A host with nothing stored gets a new empty list.
            return cookies != null
                    ? cookies
                    : new ArrayList();
        }
    
    
    };
    
    
    /**
     * Collects the request settings; nothing is sent until build() or execSync(). Each setter
     * returns this so calls can be chained, and where two setters write the same field the last
     * call wins.
     */
    public static class RequestBuilder {
        protected Uri mUri;
        protected METHOD mMethod;
        protected okhttp3.Request.Builder mOkReqBuilder;
        protected RequestBody mAdditionalPostData;
        protected File mPostFile;
        protected String mPostFileNameParam;
        protected Map<String, String> mPostFormParams;
        protected Request mReq;
        protected OkHttpClient mOkHttpClient;
        /**
         * Filled only for POST. POST() strips the query from the URL, so these parameters travel
         * as body fields instead.
         */
        protected Map<String, String> mPostFormParamsFromUri;
        protected ResponseProcessor mRespProcessor;
        protected Map<String, String> mAddHeaders;
        protected Map<String, String> mForceHeaders;

        protected RequestBuilder(Uri uri, METHOD method, okhttp3.Request.Builder builder, OkHttpClient httpClient) {
            mAddHeaders = new HashMap();
            mPostFormParamsFromUri = new HashMap();
            mPostFormParams = new HashMap();
            mUri = uri;
            mMethod = method;
            mOkReqBuilder = builder;
            mOkHttpClient = httpClient;
            
            if (mMethod == METHOD.POST) {
            	Set<String> keys = uri.getQueryParameterNames();
            	for (String key : keys) {
            		String val = uri.getQueryParameter(key);
            		mPostFormParamsFromUri.put(key, val);
            	}
            }
        }
        
        /**
         * A second call with the same name overwrites the earlier value in the map, and build()
         * applies each entry with header(), which replaces any existing value.
         */
        public RequestBuilder addHeader(String name, String value) {
            mAddHeaders.put(name, value);
            return this;
        }
        
        public RequestBuilder addHeaders(Map<String, String> hdrs) {
            mAddHeaders.putAll(hdrs);
            return this;
        }
        
        /**
         * Header order matters: the User-Agent is set first, then the forced headers, then the
         * added headers. Headers.of passed to headers() removes everything set so far, including
         * the User-Agent. Each call creates a new Request, but the shared OkHttp builder keeps its
         * earlier state.
         */
        public Request build() {
            mReq = new Request();
            mReq.mOkHttpClient = mOkHttpClient;
            String userAgent = App.get().p4pInstanceParams().getUserAgent();
            mOkReqBuilder.header(P4PHttp.HTTP_UA_HEADER, userAgent);
            
            if (mForceHeaders != null) {
                // For example, setHeaders({"Accept": "x"}) sends Accept plus any addHeader
                // entries, and no User-Agent unless the map contains one.
                mOkReqBuilder.headers(Headers.of(mForceHeaders));
            }
            
            if (mAddHeaders != null) {
                for (String hdr : mAddHeaders.keySet()) {
                    String value = mAddHeaders.get(hdr);
                    mOkReqBuilder.header(hdr, value);
                }
            }
            
            // GET needs no call because OkHttp's Request.Builder defaults to GET.
            if (mMethod == METHOD.GET) {
                
            } else if (mMethod == METHOD.HEAD) {
                mOkReqBuilder.head();
                
            } else if (mMethod == METHOD.DELETE) {
                mOkReqBuilder.delete();
                
            } else if (mMethod == METHOD.POST) {
            	//fill in the post form data - from the uri's query params and from the form param map
            	Map<String, String> formParams = new HashMap(mPostFormParams);
            	// URI parameters are written after the explicit ones, so on a shared key the URI
            	// value wins. For example, postParams({"a": "x"}) with ?a=1 sends a=1.
            	for (Map.Entry<String, String> e : mPostFormParamsFromUri.entrySet()) {
            		formParams.put(e.getKey(), e.getValue());
            	}
            	
            	//fill in the post data fields
            	if (mAdditionalPostData == null && mPostFile == null) {
                    // With no raw body and no file, the POST is a URL-encoded form built from all
                    // the parameters, and the form is empty if there are none.
                    FormBody.Builder postBodyBuilder = new FormBody.Builder();            	    
            	    
            	    for (Map.Entry<String, String> e : formParams.entrySet()) {
            	        postBodyBuilder.add(e.getKey(), e.getValue());
            	    }
            	    FormBody body = postBodyBuilder.build();
                    mOkReqBuilder.post(body);

            	} else if (mAdditionalPostData != null) {
            		// A raw body (JSON, plain text or XML) is sent alone when there are no form
            		// fields. Otherwise it becomes an extra part without a name in a
            		// multipart/form-data body, after the fields.
            		if (formParams.isEmpty()) {
            			mOkReqBuilder.post(mAdditionalPostData);
            		} else {
            			MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            			for (Map.Entry<String, String> e : formParams.entrySet()) {
            				bodyBuilder.addFormDataPart(e.getKey(), e.getValue());
            			}
            			bodyBuilder.addPart(mAdditionalPostData);
            			RequestBody multipartBody = bodyBuilder.build();
            			mOkReqBuilder.post(multipartBody);
            		}
            	} else if (mPostFile != null && mPostFileNameParam != null) {
            		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            		for (Map.Entry<String, String> e : formParams.entrySet()) {
            			bodyBuilder.addFormDataPart(e.getKey(), e.getValue());
            		}
            		// The file is streamed from disk as an octet-stream part named by
            		// mPostFileNameParam, with the file's own name as the filename.
            		RequestBody fileBody = RequestBody.create(P4PHttp.binaryMediaType(), mPostFile);
            		MultipartBody postBody = bodyBuilder.addFormDataPart(mPostFileNameParam, mPostFile.getName(), fileBody).build();
            		mOkReqBuilder.post(postBody);
                }
            }
            
            mReq.mOkRequest = mOkReqBuilder.build();
             
            // Without an explicit choice, the body is read into getContentStr().
            if (mRespProcessor == null) {
                mReq.mResponseProcessor = new StringResponseProcessor();
            } else {
                mReq.mResponseProcessor = mRespProcessor;
            }
            
            return mReq;
        }

        /**
         * Builds a new Request on each call and runs it on the current thread.
         */
        public Response execSync() {
            return build().execSync();
        }

        /**
         * The file, JSON, plain-text and XML body setters are mutually exclusive: each one clears
         * the other body source, so only the last one called is sent.
         */
        public RequestBuilder postDataFile(String paramName, File f) {
            mAdditionalPostData = null;
            mPostFileNameParam = paramName;
            mPostFile = f;
            return this;
        }
        
        public RequestBuilder postDataJSON(JSONObject data) {
            return postDataJSON(data.toString());
        } 
        
        public RequestBuilder postDataJSON(JSONArray data) {
            return postDataJSON(data.toString());
        } 
        
        public RequestBuilder postDataJSON(String data) {
        	mPostFile = null;
            mPostFileNameParam = null;
            // The body is created at once from the string, so later changes to the source JSON
            // object have no effect on it.
            mAdditionalPostData = RequestBody.create(JSON, data);
            return this;
        }

        /**
         * Merges into the existing parameters; query parameters taken from a POST URI still
         * override these at build time.
         */
        public RequestBuilder postParams(Map<String, String> paramsMap) {
            mPostFormParams.putAll(paramsMap);
            return this;
        }
        
        public RequestBuilder postPlainText(String text) {
            mPostFile = null;
            mPostFileNameParam = null;
            mAdditionalPostData = RequestBody.create(P4PHttp.textPlainMediaType(), text);
            return this;
        }
        
        
        public RequestBuilder postXmlText(String text) {
            mPostFile = null;
            mPostFileNameParam = null;
            mAdditionalPostData = RequestBody.create(P4PHttp.xmlMediaType(), text);
            return this;
        }
        
        /**
         * Response bytes end up in getContentBytes(), and getContentStr() stays null.
         */
        public RequestBuilder processResponseAsBytes() {
            mRespProcessor = new BytesResponseProcessor();
            return this;
        }
        
        public RequestBuilder processResponseAsString() {
            mRespProcessor = new StringResponseProcessor();
            return this;
        }
        
        
        /**
         * Decodes only the first zip entry, as UTF-8 text, into getContentStr().
         */
        public RequestBuilder processResponseAsZippedTxtFile() {
            mRespProcessor = new ZippedTxtFileProcessor();
            return this;
        }
        
        public RequestBuilder processResponseWith(ResponseProcessor proc) {
            mRespProcessor = proc;
            return this;
        }
        
        /**
         * Streams the body into the file; with this processor neither getContentStr() nor
         * getContentBytes() is filled.
         */
        public RequestBuilder saveResponseAsFile(File f) {
            mRespProcessor = new DownloadFileProcessor(f);
            return this;
        }
        
        /**
         * The map is copied. Null becomes an empty map, which at build time clears every header
         * set earlier, the User-Agent included.
         */
        public RequestBuilder setHeaders(Map<String, String> hdrs) {
        	mForceHeaders = hdrs == null
        			? new HashMap()
        			: new HashMap(hdrs);
            return this;
        }
        
        /**
         * Swaps in a client derived through newBuilder() whose authenticator answers 401
         * challenges with Basic credentials, replacing any authenticator the client had. It must
         * be called before build(), which captures mOkHttpClient.
         */
        public RequestBuilder withBasicAuth(final String username, final String password) {
        	
        	OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
        	builder.authenticator(new Authenticator() {
        		@Override
        		public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
        			// Trace: first 401 gives a count of 1 and a retry, the second gives 2 and
        			// another retry, the third gives 3 and the call stops. So there are at most
        			// two authenticated retries.
        			if (responseCount(response) >= 3) {
        				//Give up, we've already attempted to authenticate.
        				return null;
        			}
        			String credential = okhttp3.Credentials.basic(username, password);
        			return response.request().newBuilder()
        					.header("Authorization", credential)
        					.build();
        		}
        	});
        	mOkHttpClient = builder.build();
			return this;
        	
        }
        
        /**
         * With no certificates the builder is left unchanged. Otherwise the certificates become a
         * trust manager inside a TLS context, whose socket factory is installed on a derived
         * client. Security failures are rethrown wrapped in a RuntimeException.
         */
        public RequestBuilder withTrustedCerts(String ...certs) throws IllegalAccessException {

            if (certs == null || certs.length == 0) return this;
            
            X509TrustManager trustManager;
            SSLSocketFactory sslSocketFactory;
            try {
                trustManager = CryptoUtil.trustManagerForCertificates("vjkdsbavkjbsadkb".toCharArray(), certs);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

            OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
            builder.sslSocketFactory(sslSocketFactory);
            mOkHttpClient = builder.build();
            return this;
        }
    }
    
    public enum METHOD { GET, POST, PUT, HEAD, DELETE }


	/**
	 * The String overloads parse the text with Uri.parse and delegate to the Uri versions with the
	 * same client.
	 */
	public RequestBuilder DELETE(String url, OkHttpClient httpClient) {
		return DELETE(Uri.parse(url), httpClient);
	}
	
    public RequestBuilder GET(String url, OkHttpClient httpClient) {
        return GET(Uri.parse(url), httpClient);
    }
    
    public RequestBuilder HEAD(String url, OkHttpClient httpClient) {
        return HEAD(Uri.parse(url), httpClient);
    }
    
    public RequestBuilder POST(String url, OkHttpClient httpClient) {
        return POST(Uri.parse(url), httpClient);
    }
    
    /**
     * Package-private, so instances can only be created from inside this package.
     */
    P4PHttp() {
        
    }
    
   
    /**
     * Returns a derived client with its own new MemoryCookieJar, so cookies are shared only by
     * requests that use the returned client. The client passed in keeps its own cookie handling,
     * and BuildTypeSettings' network interceptor is added to the derived client.
     */
    public OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient httpClient) {
    	OkHttpClient.Builder builder = httpClient.newBuilder();
    	CookieJar js = new MemoryCookieJar();
    	builder.cookieJar(js);
    	BuildTypeSettings.addNetworkInterceptor(builder);
    	return builder.build();
    }
    
    /**
     * Returns a cached Digest-auth client for these credentials, or builds one from the base
     * client with the current timeouts. For example, ("user", "pass") is stored under the key
     * "userpass".
     */
    public OkHttpClient getAuthorizedHttpClient(String username, String password) {
    	
    	String keyUnique = username+password;
    	
    	OkHttpClient get = mAuthorizedHttpClients.get(keyUnique);
    	if (get != null) return get;
    	OkHttpClient c = getBaseHttpClient();
    	
        // The okhttp-digest authenticator answers Digest challenges with these credentials.
        DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(username, password));
        OkHttpClient.Builder builder = c.newBuilder();
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.authenticator(authenticator);
        BuildTypeSettings.addNetworkInterceptor(builder);
        OkHttpClient newClient = builder.build();
        mAuthorizedHttpClients.put(keyUnique, newClient);
        return newClient;
    }
    
    /**
     * Basic-auth counterpart of getAuthorizedHttpClient, cached under the prefixed key. Its
     * authenticator uses the same limit of two retries as withBasicAuth.
     */
    public OkHttpClient getAuthorizedHttpClientBasicAuth(String username, String password) {
    	
    	String keyUnique = "BasicHttpAuth-"+username+password;
    	
    	OkHttpClient get = mAuthorizedHttpClients.get(keyUnique);
    	if (get != null) return get;
    	OkHttpClient c = getBaseHttpClient();
    	
       
        OkHttpClient.Builder builder = c.newBuilder();
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        
        Authenticator auth = new Authenticator() {
			@Override
			public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
            	if (responseCount(response) >= 3) {
            		//Give up, we've already attempted to authenticate.
            		return null;
            	}
            	String credential = okhttp3.Credentials.basic(username, password);
                return response.request().newBuilder().header("Authorization", credential).build();
			}
        };
        builder.authenticator(auth);
        BuildTypeSettings.addNetworkInterceptor(builder);
        OkHttpClient newClient = builder.build();
        mAuthorizedHttpClients.put(keyUnique, newClient);
        return newClient;
    }

    
	/**
	 * Counts this response plus every earlier response in its retry chain. For example, the first
	 * 401 gives 1, and a 401 after one retry gives 2.
	 */
	static public int responseCount(okhttp3.Response response) {
	    int result = 1;
	    while ((response = response.priorResponse()) != null) {
	      result++;
	    }
	    return result;
	  }
  
    /**
     * The timeouts and interceptor are applied to a builder taken from a new default OkHttpClient.
     */
    public OkHttpClient getBaseHttpClient() {
    	if (mHttpClient != null) return mHttpClient;
    	
        OkHttpClient.Builder builder = (new OkHttpClient()).newBuilder();
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        BuildTypeSettings.addNetworkInterceptor(builder);
        OkHttpClient httpClient = builder.build();
        
    	return httpClient;
    }
    
    public OkHttpClient getP4PHttpClient() {
    	// Uses the HTTP_USERNAME and HTTP_PASSWORD of C.get, so the Digest client is cached by
    	// getAuthorizedHttpClient like any other.
    	C conf = C.get;
    	return getAuthorizedHttpClient(conf.HTTP_USERNAME, conf.HTTP_PASSWORD);
    }
    
    public RequestBuilder p4pGET(String url, OkHttpClient httpClient) {
        return p4pGET(Uri.parse(url), httpClient);
    }
    
    public RequestBuilder p4pHEAD(String url, OkHttpClient httpClient) {
        return p4pHEAD(Uri.parse(url), httpClient);
    }
    
    public RequestBuilder p4pPOST(String url, OkHttpClient httpClient) {
        return p4pPOST(Uri.parse(url), httpClient);
    }
    
    /**
     * DELETE, GET and HEAD keep the full URL, query included.
     */
    public RequestBuilder DELETE(Uri uri, OkHttpClient httpClient) {
        String url = uri.toString();

        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
        RequestBuilder rb = new RequestBuilder(uri, METHOD.DELETE, b, httpClient);
        return rb;
    }
    
    public RequestBuilder GET(Uri uri, OkHttpClient httpClient) {
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(uri.toString());
        RequestBuilder rb = new RequestBuilder(uri, METHOD.GET, b, httpClient);
        return rb;
    }
    
    public RequestBuilder HEAD(Uri uri, OkHttpClient httpClient) {
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(uri.toString());
        RequestBuilder rb = new RequestBuilder(uri, METHOD.HEAD, b, httpClient);
        return rb;
    }

    public RequestBuilder POST(Uri uri, OkHttpClient httpClient) {
        
       
        String url = uri.getScheme() +"://" + uri.getEncodedAuthority()+uri.getEncodedPath(); 
        
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
        RequestBuilder rb = new RequestBuilder(uri, METHOD.POST, b, httpClient);
        return rb;
    }
    
    /**
     * The p4p variants pass the URI through setupP4PHttpStdParams before building. For POST, any
     * query parameters on the returned URI end up as form fields.
     */
    public RequestBuilder p4pGET(Uri uri, OkHttpClient httpClient) {
        return GET(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), httpClient);
    }

    public RequestBuilder p4pHEAD(Uri uri, OkHttpClient httpClient) {
        return HEAD(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), httpClient);
    }
    
    public RequestBuilder p4pPOST(Uri uri, OkHttpClient httpClient) {
        return POST(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), httpClient);
    }
    
    
    /**
     * These shortcuts, and the POST shortcuts further down, use getBaseHttpClient.
     */
    public RequestBuilder GET(String url) {
        return GET(url, getBaseHttpClient());
    }
    public RequestBuilder HEAD(String url) {
        return HEAD(url, getBaseHttpClient());
    }
    
    /**
     * The p4p shortcuts without a client argument end in the overloads below, which use
     * getP4PHttpClient's Digest-auth client.
     */
    public RequestBuilder p4pGET(String url) {
        return p4pGET(Uri.parse(url));
    }

    public RequestBuilder p4pHEAD(String url) {
        return p4pHEAD(Uri.parse(url));
    }
    
    public RequestBuilder p4pPOST(String url) {
        return p4pPOST(Uri.parse(url));
    }
    
    
    public RequestBuilder GET(Uri uri) {
        return GET(uri, getBaseHttpClient());
    }
    
    public RequestBuilder HEAD(Uri uri) {
        return HEAD(uri, getBaseHttpClient());
    }

    public RequestBuilder POST(String url) {
        return POST(url, getBaseHttpClient());
    }
    
    public RequestBuilder p4pGET(Uri uri) {
        return GET(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), getP4PHttpClient());
    }
    
    public RequestBuilder p4pHEAD(Uri uri) {
        return HEAD(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), getP4PHttpClient());
    }
    
    public RequestBuilder p4pPOST(Uri uri) {
        return POST(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), getP4PHttpClient());
    }
    
    public RequestBuilder POST(Uri uri) {
        return POST(uri, getBaseHttpClient());
    }
    
    /**
     * Receives a Response wrapping the live OkHttp response. It must consume the body and fill the
     * content fields or the processing error. Its return value becomes the Request's
     * mLastResponse, and anything it throws is recorded as a communication error.
     */
    public static interface ResponseProcessor {
        public Response processResponse(Response resp);
    }
    
    /**
     * Streams the JSON body, decoded as UTF-8, through a Gson JsonReader to the subclass. The
     * content fields stay null, so a subclass must keep its own results. Parse errors are recorded
     * as processing errors, and the body is closed whether or not parsing succeeds.
     */
    public static abstract class GSONStreamProcessor implements ResponseProcessor {

        protected final String mStreamEncoding;

        public GSONStreamProcessor() {
            mStreamEncoding = "utf-8";
        }
        
        abstract public void processJson(JsonReader reader);
        
        @Override
        public final Response processResponse(Response resp) {
            try {
                resp.mOkResponse.body().contentLength();
                InputStream stream = resp.mOkResponse.body().byteStream();
                //buffer the body stream
                BufferedInputStream input = new BufferedInputStream(stream, 32768);
                InputStreamReader isr = new InputStreamReader(input, mStreamEncoding);
                JsonReader reader = new JsonReader(isr);
                // The subclass must read everything it needs before returning, because the reader
                // is closed right after.
                processJson(reader);
                reader.close();
            } catch (Throwable e) {
                resp.setProcessingError(e);
            } finally {
                resp.mOkResponse.body().close();
            }
            
            return resp;
        }
    }
    
    /**
     * Reads the first entry of a zipped body. If there is no entry, getContentStr() stays null and
     * no error is set.
     */
    protected static class ZippedTxtFileProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response resp) {
            try {
                BufferedInputStream bis = new BufferedInputStream(resp.mOkResponse.body().byteStream());
                ZipInputStream zis = new ZipInputStream(bis);
                int len = 0;
                
                if (zis.getNextEntry() != null) {
                    
                    byte[] fileBuff = new byte[1024 * 100];
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    // zis.read returns -1 at the end of the current entry, so the loop stops there
                    // rather than at the end of the archive.
                    while((len = zis.read(fileBuff, 0, fileBuff.length)) >= 0) {
                        byteStream.write(fileBuff, 0, len);
                    }

                    zis.closeEntry();    
                    
                    zis.close();
                    byteStream.close();
                    resp.mRespContentString = new String(byteStream.toByteArray(), "utf-8");
                }
            } catch (Throwable t) {
                resp.setProcessingError(t);
            }
            return resp;
        }
    
    }
    
    /**
     * Deletes any existing target file and then writes the body to it in 100 KB chunks. A failure
     * at any step is recorded as a processing error.
     */
    protected static class DownloadFileProcessor implements ResponseProcessor {
        protected File mTargetFile;

        protected DownloadFileProcessor(File targetFile) {
            mTargetFile = targetFile;
        }
        
        @Override
        public Response processResponse(Response resp) {
            
            try {
                InputStream input = resp.mOkResponse.body().byteStream();
                byte[] fileBuff = new byte[1024 * 100];
                
                
                int len = 0;
                if (mTargetFile.exists()) {
                    mTargetFile.delete();
                }
                
                FileOutputStream outputStream = new FileOutputStream(mTargetFile);
                
                // The first read uses the stream directly. Later reads go through FilesUtil, and
                // the loop treats a negative count as the end of the stream.
                len = input.read(fileBuff, 0, fileBuff.length);

                while(len >= 0) {
                    
                    outputStream.write(fileBuff, 0, len);
                    
                    // A read that did not fill the 100 KB buffer is followed by a 5 ms sleep, and
                    // an interrupted sleep is ignored.
                    if (len < fileBuff.length) {
                        try {
                            //short pause when the read did not fill the whole buffer
                            Thread.sleep(5);
                        } catch (Exception e) {

                        }
                    }
                    
                    len = FilesUtil.readStreamToFillBuffer(input, fileBuff);
                }

                input.close();

                outputStream.flush();
                outputStream.close();
                
            } catch (Throwable t) {
                resp.setProcessingError(t);
            }
            
            return resp;
        }
    }

    /**
     * Loads the whole body into memory, where OkHttp's bytes() also closes it.
     */
    protected static class BytesResponseProcessor implements ResponseProcessor {
        @Override
        public Response processResponse(Response resp) {
            try {
                resp.mRespContentBytes = resp.mOkResponse.body().bytes();
            } catch (Throwable t) {
                resp.setProcessingError(t);
            }
            return resp;
        }
    }
    
    /**
     * OkHttp's string() reads the whole body, decodes it with the Content-Type charset (UTF-8 when
     * none is given) and closes it.
     */
    protected static class StringResponseProcessor implements ResponseProcessor {
        @Override
        public Response processResponse(Response resp) {
            try {
                resp.mRespContentString = resp.mOkResponse.body().string();
            } catch (Throwable t) {
                resp.setProcessingError(t);
            }
            return resp;
        }
    }
    
    /**
     * Holds either an OkHttp response, with content fields filled by a processor, or a
     * communication error with no response. A processing error can be added on top of a received
     * response.
     */
    public static class Response {
        protected okhttp3.Response mOkResponse;
        protected String mRespContentString = null;
        protected byte[] mRespContentBytes = null;
        protected Throwable mCommError = null;
        protected Throwable mProcessingError = null;
        protected Request mRequest;

        protected Response(Request req, okhttp3.Response okResp) {
            mRequest = req;
            mOkResponse = okResp;
        }

        protected Response(Request req, Throwable throwable) {
            mRequest = req;
            mCommError = throwable;
        }

        public byte[] getContentBytes() {
            return mRespContentBytes;
        }

        public String getContentStr() {
            return mRespContentString;
        }

        /**
         * A communication error takes precedence over a processing error.
         */
        public Throwable getError() {
            if (mCommError != null) return mCommError;
            return mProcessingError;
        }
        
        public okhttp3.Response getOkHttpResponse() {
            return mOkResponse;
        }

        public Request getRequest() {
            return mRequest;
        }


        /**
         * Returns -1 when no response arrived.
         */
        public int code() {
            if (mOkResponse == null) return -1;
            return mOkResponse.code();
        }
        
        /**
         * True whenever a response arrived, whatever its status. For example, a 404 whose body was
         * read still gives commOk() and success() both true, and code() 404.
         */
        public boolean commOk() {
            return mOkResponse != null && mCommError == null;
        }

        public Headers headers() {
            if (mOkResponse == null) return null;
            return mOkResponse.headers();
        }

        public void setProcessingError(Throwable throwable) {
            mProcessingError = throwable;
        }

        /**
         * Like commOk(), but the processor must also have finished without recording an error; the
         * HTTP status is not checked.
         */
        public boolean success() {
            return mOkResponse != null && mCommError == null && mProcessingError == null;
        }
    }

}
