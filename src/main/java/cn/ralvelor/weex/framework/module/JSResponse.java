/*
 * Filled through its setters and then serialized. Fields left unset stay null, and error stays
 * false unless setError is called, since the mark can be set but never cleared.
 */
package cn.ralvelor.weex.framework.module;

import java.util.HashMap;

/**
 * What a module answers the page's callback; fastjson turns its public fields into the JSON that the page
 * gets: code, message, data and the error mark.
 */
public class JSResponse {
    public String code;
    public String message;
    public HashMap<String, Object> data;
    public boolean error;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void setError() {
        this.error = true;
    }
}
