/*
 * Turns raw responses into values for NetControl. parseResults reads a stream to text, parseError
 * wraps an int code, and the two parseResult overloads split a JSON envelope into rspHeader fields
 * and the rspBody text on a ResponseData. Parse failures are printed, and the partly filled
 * object, or an empty string, is returned instead of thrown.
 */
package com.neusoft.kora.net;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回数据解析实体
 */
public class ParseControl {
	
	/**
	 * The four service-type strings that BuildControl and NetControl.getHttpUrl compare against as
	 * literals.
	 */
	private final String DIAGRESULT = "0001";

	private final String LASTREALTIME = "0002";

	private final String UPDATESTATE = "0003";

	private final String REPORTCYCLE = "0004";
	

	/**
	 * 返回结果获取
	 * 
	 * @param data 返回数据流
	 * @return 返回数据实体
	 */
	public ResponseData parseResult(InputStream data){
		ResponseData resData = new ResponseData();
			
		try {
			// 获取返回数据
			String jsonData = StreamUtils.toString(data);
			
			// 解析JSON数据
			JSONObject jsonObj = new JSONObject(jsonData);
			
			// 获取返回头的数据
			JSONObject midObj = jsonObj.getJSONObject("rspHeader");
			// optString returns "" for a missing key, so an absent header field does not fail. A
			// missing rspHeader or rspBody object throws and leaves every later field unset.
			String status = midObj.optString("status");
			String msg = midObj.optString("msg");
			String resTime = midObj.optString("resTime");
			String scode = midObj.optString("scode");
			
			// 返回结果数据填充
			resData.setMsg(msg);
			resData.setResTime(resTime);
			resData.setScode(scode);
			resData.setStatus(status);
			
			// 获取返回体数据并填充
			String results = jsonObj.getJSONObject("rspBody").toString();
			// Keeps the span from the first { to the last }. For {"a":1} that is indexOf 0 and
			// lastIndexOf 6, so substring(0, 7) keeps the whole text.
			results = results.substring(results.indexOf("{"), results.lastIndexOf("}") + 1);
			resData.setResults(results);

			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resData;
	}
	
	/**
	 * 错误返回
	 * 
	 * @param errorCode 错误代码
	 * @return 错误实体
	 */
	public ErrorData parseError(int errorCode){
		// No lookup is made; the code is copied unchanged.
		ErrorData eData = new ErrorData();
		eData.setErrorcode(errorCode);
		return eData;
	}
	
	
	/**
	 * 返回结果获取
	 * 
	 * @param dataStr 返回数据包
	 * @return 返回数据实体
	 */
	public ResponseData parseResult(String dataStr){
		// Same steps as the stream overload, applied to text already in memory, so only
		// JSONException is caught.
		ResponseData resData = new ResponseData();
		
		try {
			// 获取返回数据
			String jsonData = dataStr;
			
			// 解析JSON数据
			JSONObject jsonObj = new JSONObject(jsonData);
			
			// 获取返回头的数据
			JSONObject midObj = jsonObj.getJSONObject("rspHeader");
			String status = midObj.optString("status");
			String msg = midObj.optString("msg");
			String resTime = midObj.optString("resTime");
			String scode = midObj.optString("scode");
			
			// 返回结果数据填充
			resData.setMsg(msg);
			resData.setResTime(resTime);
			resData.setScode(scode);
			resData.setStatus(status);
			
			// 获取返回体数据并填充
			String results = jsonObj.getJSONObject("rspBody").toString();
			results = results.substring(results.indexOf("{"), results.lastIndexOf("}") + 1);
			resData.setResults(results);

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resData;
	}
	/**
	 * 返回结果获取
	 * 
	 * @param data 返回数据流
	 * @return 返回数据实体
	 */
	public String parseResults(InputStream data){
		// Starts as "", so a read failure returns an empty string instead of null.
		String resData="";
		
		try {
			// 获取返回数据
			resData = StreamUtils.toString(data);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resData;
	}

}
