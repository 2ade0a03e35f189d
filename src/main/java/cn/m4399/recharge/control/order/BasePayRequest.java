/*
 * Base for a pay request: holds the endpoint URL and post parameters, and leaves response parsing
 * and result handling to subclasses, with Type as the parsed result.
 */
package cn.m4399.recharge.control.order;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public abstract class BasePayRequest<Type> {
    protected String url;
    protected RequestParams params;

    public BasePayRequest(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    public abstract Type parseResponse(JSONObject response);
    
    public abstract void onResult(boolean success, int statusCode);

    public String getUrl() {
        return url;
    }

    public RequestParams getParams() {
        return params;
    }
}
