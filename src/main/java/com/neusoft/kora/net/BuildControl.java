/*
 * Serializes a RequestData into a JSON request string with a reqHeader object and a reqBody
 * object, and NetControl.requestDatas sends that string as the request text. The header is always
 * an empty object. The body carries the vin, plus an interval field only for service type "0004".
 */
package com.neusoft.kora.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数组装实体
 */
public class BuildControl {


    /**
     * Builds both halves first and then nests them, so the output looks like
     * {"reqHeader":{},"reqBody":{"vin":...}}.
     */
    public String buildRequest(RequestData requestData) {
        String params = "";

        // 构建参数对象
        JSONObject object = new JSONObject();

        // 组装请求头
        JSONObject header = getHeaderJson(requestData);

        // 组装请求体
        JSONObject body = getBodyJson(requestData);



        // A put failure is only printed, so whatever was added before it is still serialized.
        try {
            // 组装参数
            object.put("reqHeader", header);
            object.put("reqBody", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params = object.toString();

        return params;
    }

    private JSONObject getHeaderJson(RequestData requestData) {
        JSONObject result = new JSONObject();

        return result;
    }

    private JSONObject getBodyJson(RequestData requestData) {
        JSONObject result = new JSONObject();
        try {

            result.put("vin", requestData.getVin());
            // servicetype must be set, because equals is called on it and a null value throws
            // here.
            if (requestData.getServicetype().equals("0004")) {
                result.put("interval", requestData.getIntervalet());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
