/*
 * Callback pair that the helper's listeners call on success or failure.
 */
package com.caltevo.haieryl.common.volley;

import com.android.volley.VolleyError;

/**
 * 请求回调接口
 */
public interface VolleyRequest<T> {

    void onSuccess(T response);

    void onFail(VolleyError error);

}
