package com.welviza.ipacoeruser.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the user, built from the text of one item of the server's "messages" array. An
 * object item gives its "content" (or "message", "text", "msg"); a plain text item is the content
 * itself.
 */
public class MessageObject {

    public String content;

    public MessageObject(String json) {
        content = json == null ? "" : json;
        if (json == null || !json.trim().startsWith("{")) {
            return;
        }
        try {
            JSONObject item = new JSONObject(json);
            String[] keys = {"content", "message", "text", "msg"};
            for (String key : keys) {
                if (item.has(key) && !item.isNull(key)) {
                    content = item.getString(key);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
