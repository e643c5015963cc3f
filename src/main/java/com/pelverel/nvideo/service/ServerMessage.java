/*
 * A HashMap that serves as a parsed server reply, plus static helpers that build outgoing request
 * maps and convert them to and from JSON through one shared Jackson ObjectMapper. A ServerMessage
 * either holds its own entries or, when made by wrap, reads from another HashMap through self; the
 * getters all look values up there. Many getters are aliases that return the same code, message,
 * object or request code under older names.
 */
package com.pelverel.nvideo.service;

import android.text.TextUtils;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public final class ServerMessage extends HashMap<String, Object> implements Serializable {
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Points to this for a plain instance or to the wrapped map; the getters read from it rather
     * than from the inherited entries.
     */
    private HashMap<String, Object> self;

    public ServerMessage() {
        self = this;
    }

    private ServerMessage(HashMap<String, Object> map) {
        self = map;
    }

    /** A wrapped message is read from the map it wraps. */
    @Override
    public Object get(Object key) {
        return self == this ? super.get(key) : self.get(key);
    }

    /**
     * Returns null for null or for anything that is not a HashMap; the given map is stored
     * directly, so later changes to it show through.
     */
    public static ServerMessage wrap(Object object) {
        ServerMessage result = null;
        if (null != object && object instanceof HashMap) {
            result = new ServerMessage((HashMap<String, Object>) object);
        }
        return result;
    }

    /**
     * Any parse error is printed and yields null, so callers must check the result.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        T result = null;
        try {
            result = mapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On failure the empty string is returned instead of an exception.
     */
    public static String toJson(Map<String, Object> data) {
        String json = "";
        try {
            json = mapper.writeValueAsString(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The method argument is only logged, not stored; the map gets user_id when a token exists,
     * plus terminal_type and language.
     */
    public static HashMap<String, Object> createServerMessage(Integer method) {
        HashMap<String, Object> serverMessage = new HashMap<String, Object>();
        String userID = ActivationConfig.getToken();
        // The literal text null counts as no token; any other token goes through Long.valueOf and
        // must be numeric, e.g. token 42 puts user_id 42L.
        if (!TextUtils.isEmpty(userID) && !"null".equals(userID)) {
            serverMessage.put("user_id", Long.valueOf(userID));
        }

        //设备类型
        serverMessage.put("terminal_type", AppConfig.getTerminalTypeName());
        serverMessage.put("language", AppConfig.getCountry());
        AppLog.debug("ServerMessage", "createServerMessage:" + method + "|" + serverMessage);
        return serverMessage;
    }

    public static HashMap<String, Object> createServerMessageWithData(Integer method, Map<String, Object> data) {
        HashMap<String, Object> result = ServerMessage.createServerMessage(method);
        // Caller data is copied in last, so it overwrites the defaults on equal keys, e.g. a
        // language entry in data replaces the configured one.
        if (null != data && !data.isEmpty()) {
            result.putAll(data);
        }
        return result;
    }

    public int getMethod() {
        // Parses the text form of the value, so Integer 5 and String "5" both give 5; a missing
        // method entry throws.
        return Integer.valueOf(self.get("method").toString());
    }

    public List<Map<String, Object>> getList(String key) {
        return (List<Map<String, Object>>) self.get(key);
    }

    /**
     * 获取请求码
     *
     * @return 服务端下发的请求码
     */
    public int getRequestCode() {
        // Uses get, which routes through self. Only a real Integer counts; any other type, or no
        // entry, gives Integer.MIN_VALUE as the no-code marker.
        Object o = get("request_code");
        if ((o != null) && (o instanceof Integer)) {
            return (Integer) o;
        }
        return Integer.MIN_VALUE;
    }

    public int getCode() {
        return Integer.valueOf(self.get("code").toString());
    }

    public String getMessage() {
        return (String) self.get("message");
    }

    /**
     * Always throws; the message names the two readers to use instead.
     */
    public Map<String, Object> getDataAsMap2() {
        throw new UnsupportedOperationException("use getDataAsMap() or getDataAsMapList().");
    }

    public Map<String, Object> getObjectAsMap() {
        // Unchecked cast, so the object entry must be a map here; getDataAsMapList reads the same
        // key as a list.
        return (Map<String, Object>) self.get("object");
    }

    public List<Map<String, Object>> getDataAsMapList() {
        return getList("object");
    }

    // The names that older callers read the same answer by: the result code, the message, the
    // object, the request code.

    public int getState() {
        return getCode();
    }

    public int getResult() {
        return getCode();
    }

    public int getResultCode() {
        return getCode();
    }

    public int getStatus() {
        return getCode();
    }

    public String getDesc() {
        return getMessage();
    }

    public Map<String, Object> getData() {
        return getObjectAsMap();
    }

    public Map<String, Object> getParams() {
        return getObjectAsMap();
    }

    public Map<String, Object> getPayload() {
        return getObjectAsMap();
    }

    public List<Map<String, Object>> getDataList() {
        return getDataAsMapList();
    }

    public int getRequestId() {
        return getRequestCode();
    }

    /** The kind of the message; -1 when it has none. */
    public int getType() {
        Object o = self.get("type");
        // Any Number type is accepted, so a Long 3 gives 3.
        return o instanceof Number ? ((Number) o).intValue() : -1;
    }

    public int getMode() {
        return getType();
    }

    public String getTimeStamp() {
        Object o = self.get("time_stamp");
        return o == null ? null : String.valueOf(o);
    }

    /** The id to answer this message to. */
    public String getRelativeIdForSend() {
        Object o = self.get("relative_id_for_send");
        return o == null ? null : String.valueOf(o);
    }

    public static String getJsonInfo(HashMap<String, Object> data) {
        return toJson(data);
    }

    /** A message for the message server: method, the id of its receiver, and data. */
    public static HashMap<String, Object> createServerMessage(Integer method, String receiverId, Map<String, Object> data) {
        // The defaults and data are built first, then method and receiver are set, so these two
        // always win over the same keys in data.
        HashMap<String, Object> result = createServerMessageWithData(method, data);
        result.put("method", method);
        result.put("relative_id_for_receive", receiverId);
        return result;
    }

}
