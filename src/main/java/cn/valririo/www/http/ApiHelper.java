/*
 * Builds signed JSON POST requests and sends them through one Volley queue, made on first use,
 * which needs the application object to exist. post serializes the params, wraps them in an
 * ApiRequest and queues it. Volley then calls getBody and getHeaders to send it, and
 * parseNetworkResponse on a worker thread to turn the answer into ApiRespondData. It passes the
 * result on through deliverResponse or deliverError. Listeners are set on the returned request
 * after it is queued. They are plain fields that delivery reads only when it happens, so a caller
 * on the main thread sets them before its answer can arrive.
 */
package cn.valririo.www.http;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import cn.valririo.www.http.vo.ApiRespondData;
import cn.valririo.www.showScreen.ValririoApp;

/**
 * JSON POST requests through the app's Volley queue. PCC_URL is the store server's address, set at
 * login and when the TV board starts.
 */
public class ApiHelper {
    /**
     * LoginActivity stores it without a trailing slash, so its paths are appended starting with
     * "/".
     */
    public static String PCC_URL;

    /**
     * Made once by getRequestQueue and kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    public static void setPCC_URL(String url) {
        PCC_URL = url;
    }

    /**
     * Sends params as JSON (the same string JSON.toJSONString gives, which callers sign) and puts a
     * non-empty sign in the "sign" header. The request is already queued; its answer is delivered
     * on the main thread to the listeners set on it.
     */
    public static ApiRequest post(String url, Map<String, Object> params, String sign) {
        ApiRequest request = new ApiRequest(url, JSON.toJSONString(params), sign);
        getRequestQueue().add(request);
        return request;
    }

    /**
     * synchronized so two first calls from different threads make only one queue;
     * ValririoApp.getInstance() must already be set by Application.onCreate.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ValririoApp.getInstance());
        }
        return requestQueue;
    }

    public static class ApiRequest extends Request<ApiRespondData<?>> {
        private final String body;
        private final String sign;
        private Response.Listener<ApiRespondData<?>> successListener;
        private Response.ErrorListener errorListener;

        ApiRequest(String url, String body, String sign) {
            // The error listener given to Volley is null because deliverError below is overridden
            // and calls errorListener instead.
            super(Method.POST, url, null);
            this.body = body;
            this.sign = sign;
            // Each answer comes from the server and is never taken from Volley's disk cache.
            setShouldCache(false);
        }

        public ApiRequest setSuccessListener(Response.Listener<ApiRespondData<?>> listener) {
            successListener = listener;
            return this;
        }

        public ApiRequest setErrorListener(Response.ErrorListener listener) {
            errorListener = listener;
            return this;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            return body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            // A null or empty sign sends no "sign" header at all, not an empty one.
            if (sign != null && !sign.isEmpty()) {
                headers.put("sign", sign);
            }
            return headers;
        }

        @Override
        protected Response<ApiRespondData<?>> parseNetworkResponse(NetworkResponse response) {
            // Any body that is not a JSON object, an empty one included, becomes a ParseError and
            // reaches deliverError; a JSON answer with a nonzero code still counts as success
            // here, and callers check it with isSuccess.
            try {
                JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                return Response.success(new ApiRespondData<>(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(ApiRespondData<?> response) {
            if (successListener != null) {
                successListener.onResponse(response);
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        }
    }
}
