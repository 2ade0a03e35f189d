/*
 * Sends every HTTP request the SDKs make and can point all of them at one other server. The
 * constructor turns off loopj's URL encoding. Each request, whatever loopj method started it,
 * passes through sendRequest, which rewrites the request URI through rebase before handing it back
 * to loopj. rebase is static and reads the system property on every call, so changing the setting
 * affects requests sent after the change.
 */
package cn.m4399.common.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * The SDKs' one asynchronous HTTP client (loopj's AsyncHttpClient). Every request it sends goes to the
 * server named by the system property "server.base" when that is set: the URL keeps its path and query,
 * its scheme, host and port are replaced. URLs go out as given, since callers give them encoded (loopj
 * would decode and re-encode them: a value with an encoded '#', '&' or '+' would not arrive whole).
 */
public class HttpClient extends AsyncHttpClient {

    public HttpClient() {
        setURLEncodingEnabled(false);
    }

    /** The URL with its scheme, host and port replaced by the setting "server.base", when that is set. */
    public static String rebase(String url) {
        String base = System.getProperty("server.base");
        // A missing or empty setting, or a null url, returns the url untouched.
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        // URI.create throws IllegalArgumentException for a malformed url. Only the raw path and
        // raw query are kept, so any fragment is dropped, and the encoded forms are kept so
        // nothing is decoded on the way.
        URI uri = URI.create(url);
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return base.replaceAll("/+$", "") + rest;
    }

    /**
     * Every get, post and other loopj call ends here, so rebasing at this one point covers all
     * requests without touching the callers.
     */
    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                        String contentType, ResponseHandlerInterface responseHandler, Context context) {
        ((HttpRequestBase) uriRequest).setURI(URI.create(rebase(uriRequest.getURI().toString())));
        return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }
}
