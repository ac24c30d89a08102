package cn.valririo.www.http.vo;

import org.json.JSONObject;

/**
 * A server's answer: code 0 is success, msg tells why not, data is the answer's payload, and
 * rawJson the whole answer for fields outside data (such as the speech answer's result).
 */
public class ApiRespondData<T> {
    private final int code;
    private final String msg;
    private final T data;
    private final JSONObject rawJson;

    @SuppressWarnings("unchecked")
    public ApiRespondData(JSONObject rawJson) {
        this.rawJson = rawJson;
        // A missing or unreadable code becomes -1, so isSuccess is false for it.
        this.code = rawJson.optInt("code", -1);
        this.msg = rawJson.optString("msg");
        // The cast is unchecked. data keeps whatever JSON type the server sent, or null when it is
        // absent, so callers test its type before use.
        this.data = (T) rawJson.opt("data");
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getAllErrorMessage() {
        return msg + "(" + code + ")";
    }

    public JSONObject getRawJson() {
        return rawJson;
    }

    public T getData() {
        return data;
    }
}
