/*
 * Uploads one file with the SDKs' HttpClient, so the server.base rebasing applies. The constructor
 * itself builds the multipart params and fires the asynchronous POST, so creating an object is the
 * whole call. The loopj response handler maps a JSON-object reply to onSuccess and either kind of
 * failure to onFailure.
 */
package cn.m4399.operate.common;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

import cn.m4399.common.http.HttpClient;

/**
 * Uploads one file (multipart POST, field "file") as soon as it is made, and tells the callback.
 */
public class FileUploader {

    public interface UploadCallback {
        void onSuccess(JSONObject json);

        void onFailure();
    }

    /**
     * Throws FileNotFoundException from params.put when the file is missing, before any request is
     * sent. The callback must be non-null, since every outcome calls it.
     */
    public FileUploader(String url, File file, final UploadCallback callback) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        params.put("file", file);
        new HttpClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.onSuccess(response);
            }

            // A failure whose body is not JSON and one whose body is JSON both end in the same
            // argument-free onFailure, so callers can't tell them apart.
            @Override
            public void onFailure(int statusCode, Header[] headers, String text, Throwable throwable) {
                callback.onFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                callback.onFailure();
            }
        });
    }
}
