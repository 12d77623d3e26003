package com.welviza.ipacoeruser.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the user, built from the text of one item of the server's "messages" array: its
 * "content".
 */
public class MessageObject {

    public String content = "";

    public MessageObject(String json) {
        try {
            // Invalid JSON or a missing "content" key leaves the empty string instead of throwing.
            content = new JSONObject(json).getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
