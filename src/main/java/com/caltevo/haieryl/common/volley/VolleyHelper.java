/*
 * Builds Volley string and JSON requests from per-instance settings, plus headers shared by every
 * instance, and adds them to the application's queue. Short overloads supply an empty tag, the
 * configured method and null params, then call the full forms. A full form cancels queued requests
 * that carry the same non-empty tag, wraps the caller's VolleyRequest in Volley listeners, tags
 * the request, applies the retry policy and queues it. Only the string path shows a loading
 * dialog, and it closes the dialog in either listener.
 */
package com.caltevo.haieryl.common.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.selnetix.jutils.common.utils.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VolleyHelper {

    // 请求的主体信息
    private boolean mShowDialog = true;
    /**
     * First-attempt timeout in milliseconds; with the defaults a request gets a single 5000 ms
     * attempt.
     */
    private int mTimeOut = 5000;
    /**
     * Extra attempts; with 1 retry and the default backoff multiplier of 1, the second attempt's
     * timeout becomes 5000 + 5000 × 1 = 10000 ms.
     */
    private int mRetries = 0;
    /**
     * Read only by the short overloads; the full forms take the method as an argument.
     */
    private int mMethod = Request.Method.GET;
    /**
     * Static, so setHeaders on any instance changes the headers of every instance's later
     * requests; null lets each request type use its own default headers.
     */
    private static Map<String, String> mHeaders;

    public boolean isShowDialog() {
        return mShowDialog;
    }

    public void setShowDialog(boolean showDialog) {
        mShowDialog = showDialog;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    public int getRetries() {
        return mRetries;
    }

    public void setRetries(int retries) {
        mRetries = retries;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    /**
     * Uses an empty tag, so nothing is cancelled, along with the configured method and no params.
     */
    public void _StringRequest(final Context context, String url, final VolleyRequest<String> volleyRequest) {
        _StringRequest(context, "", mMethod, url, null, volleyRequest);
    }

    public void _StringRequest(final Context context, String tag, String url, final VolleyRequest<String> volleyRequest) {
        _StringRequest(context, tag, mMethod, url, null, volleyRequest);
    }

    public void _StringRequest(final Context context, String tag, int method, String url,
                               final Map<String, String> params, final VolleyRequest<String> volleyRequest) {
        // The flag is read only here; whichever listener fires closes the dialog.
        if (isShowDialog()) {
            MyApplication.showDialog(context);
        }
        // An empty tag (the short forms) is no screen's: such a request cancels no other one
        if (!TextUtils.isEmpty(tag))
            MyApplication.mQueue.cancelAll(tag);
        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyApplication.closeDialog();
                        volleyRequest.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyApplication.closeDialog();
                        volleyRequest.onFail(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as a form body for methods such as POST; the short forms pass
                // null, so no body is sent.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Shared headers replace the defaults wholesale; nothing is merged.
                if (mHeaders != null) {
                    return mHeaders;
                }
                return super.getHeaders();
            }
        };
        stringRequest.setTag(tag);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                mTimeOut,
                mRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.mQueue.add(stringRequest);
    }

    public void _JsonObjectRequest(Context context, String url, final VolleyRequest<JSONObject> volleyRequest) {
        _JsonObjectRequest(context, "", mMethod, url, null, volleyRequest);
    }

    /**
     * @param volleyRequest 请求结果返回
     */
    public void _JsonObjectRequest(final Context context, String tag, int method, String url,
                                   JSONObject params, final VolleyRequest<JSONObject> volleyRequest) {
        if (!TextUtils.isEmpty(tag))
            MyApplication.mQueue.cancelAll(tag);
        // params is serialised as the JSON body, and null means no body; this path shows and
        // closes no dialog.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        volleyRequest.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyRequest.onFail(error);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (mHeaders != null) {
                    return mHeaders;
                } else {
                    // Built on each call when no shared headers exist, declaring JSON both for
                    // what is accepted and for what is sent.
                    Map<String,String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json; charset=UTF-8");
                    return headers;
                }
            }
        };
        // 设置Tag，可根据Tag来取消队列
        jsonObjectRequest.setTag(tag);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                mTimeOut,
                mRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 开始请求
        MyApplication.mQueue.add(jsonObjectRequest);
    }
}
