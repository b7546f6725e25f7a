/*
 * Gives VolleyRequest default error handling: a failure shows a short toast and passes the error's
 * text to an overridable hook. A success goes to the subclass's onResponse, and any exception
 * thrown there is caught, printed and shown as a data-error toast instead of reaching Volley's
 * listener.
 */
package com.caltevo.haieryl.common.volley;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;

/**
 * 拥有默认错误处理的VolleyRequest
 */
public abstract class DefaultVolleyRequest<T> implements VolleyRequest<T> {

    private Context mContext;

    public DefaultVolleyRequest(Context context) {
        mContext = context;
    }

    @Override
    public void onFail(VolleyError error) {
        Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
        onError(error.toString());
    }

    protected void onError(String error) {}

    @Override
    public void onSuccess(T response) {
        try {
            onResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "数据异常", Toast.LENGTH_SHORT).show();
        }
    }

    protected abstract void onResponse(T response) throws Exception;
}
