/*
 * Wraps a string-keyed HashMap as a dictionary. setValue overwrites existing keys, and getValue
 * gives null for absent keys.
 */
package cn.ralvelor.weex.framework.module;

import java.util.HashMap;

public class JSDict {
    private HashMap<String, Object> data = new HashMap<>();

    public void setValue(String key, Object value) {
        data.put(key, value);
    }

    public Object getValue(String key) {
        if (data.containsKey(key)) {
            return data.get(key);
        }
        return null;
    }
}
