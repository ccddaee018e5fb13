/*
 * Opens navigation to a point either in an installed map app (Gaode or Baidu) or as a route page
 * in the browser. The app methods return false when the app's data directory is absent or the
 * intent cannot be built, so the caller can fall back to the browser methods. Baidu expects its
 * own coordinates, so both Baidu paths convert the GCJ-02 longitude/latitude through gcj2bd first.
 * The browser methods require the context to be a BranchDetailsNewActivity, which they use to show
 * a failure toast.
 */
package com.neusoft.kora.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.neusoft.kora.data.navigation.MapNavigationInfo;
import com.neusoft.kora.ui.BranchDetailsNewActivity;

import java.io.File;
import java.net.URISyntaxException;

public class Navigation {

	/**
	 * 高德地图导航
	 * 
	 * @return true 安装该应用  false 没有安装
	 */
	public boolean openGaoDeMap(Context context, MapNavigationInfo mni) {
		try {
			// An absent package directory reports the app as not installed, and no intent is
			// started.
			if (!isInstallByread("com.autonavi.minimap")) {
				return false;
			}
			// 高德地图导航
			Intent intent = Intent.getIntent("androidamap://viewMap?sourceApplication="
					+ mni.getPosition().getAddress()
					+ "&poiname="
					+ mni.getPoiname()
					+ "&lat="
					+ mni.getLat()
					+ "&lon="
					+ mni.getLon()
					+ "&dev=0");
			// The intent string was parsed by Intent.getIntent; a malformed URI lands in the catch
			// and returns false.
			context.startActivity(intent);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 高德地图导航(浏览器)
	 */
	public void openBrowserGaoDeMap(Context context, MapNavigationInfo mni) {
		// 当前Activity
		BranchDetailsNewActivity mBranchDetailsNewActivity = (BranchDetailsNewActivity) context;
		try {
			// The route needs both ends: destination longitude and latitude must be non-empty
			// strings, and the origin coordinates must be non-zero.
			if (mni.getLon()==null || "".equals(mni.getLon())
					|| mni.getLat()==null || "".equals(mni.getLat())
					|| mni.getPosition().getLat()==0 || "".equals(mni.getPosition().getLat())
					|| mni.getPosition().getLon()==0 || "".equals(mni.getPosition().getLon())){
				mBranchDetailsNewActivity.showToast("高德地图路线规划失败");
				return;
			}
			// 高德页面导航
			String amapUri = "http://m.amap.com/?" +
					"from="+mni.getPosition().getLat()+","+mni.getPosition().getLon()+"("+mni.getPosition().getPname()+")" +
					"&to="+mni.getLat()+","+mni.getLon()+"("+mni.getPoiname()+")" +
					"&type=0&opt=0";
			Uri uri = Uri.parse(amapUri);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (Exception e) {
			mBranchDetailsNewActivity.showToast("高德地图路线规划失败");
		}
	}
	
	/**
	 * 百度地图导航(浏览器)
	 */
	public void openBrowserBaiDuMap(Context context, MapNavigationInfo mni) {
		// 当前Activity
		BranchDetailsNewActivity mBranchDetailsNewActivity = (BranchDetailsNewActivity) context;
		try {
			//输入坐标正确性验证
			if (mni.getLon()==null || "".equals(mni.getLon())
					|| mni.getLat()==null || "".equals(mni.getLat())
					|| mni.getPosition().getLat()==0 || "".equals(mni.getPosition().getLat())
					|| mni.getPosition().getLon()==0 || "".equals(mni.getPosition().getLon())){
				mBranchDetailsNewActivity.showToast("百度地图路线规划失败");
				return;
			}
			
			// 百度页面导航
			float[] spoi = this.gcj2bd(new float[]{Float.parseFloat(mni.getPosition().getLon()+""),Float.parseFloat(mni.getPosition().getLat()+"")});//火星->百度
			float[] epoi = this.gcj2bd(new float[]{Float.parseFloat(mni.getLon()),Float.parseFloat(mni.getLat())});//火星->百度
			String baiduUri = "http://api.map.baidu.com/direction?" +
					"origin=latlng:"+spoi[1]+","+spoi[0]+"|name:"+mni.getPosition().getPname()+"" +
					"&destination=latlng:"+epoi[1]+","+epoi[0]+"|name:"+mni.getPoiname()+"" +
							"&mode=driving&region= &output=html&src=kora|kora";
			Uri uri = Uri.parse(baiduUri);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (Exception e) {
			mBranchDetailsNewActivity.showToast("百度地图路线规划失败");
		}
	}
	
	/**
	 * 百度地图导航
	 * 
	 * @return true 安装该应用  false 没有安装
	 */
	public boolean openBaiDuMap(Context context, MapNavigationInfo mni) {
		// A non-numeric destination coordinate makes parseFloat throw NumberFormatException, which
		// returns false just like a missing app.
		try {
			if (!isInstallByread("com.baidu.BaiduMap")) {
				return false;
			}
			//坐标转换:火星坐标转百度坐标
			float[] poi = gcj2bd(new float[]{Float.parseFloat(mni.getLon()),Float.parseFloat(mni.getLat())});//火星->百度
			// 百度地图导航:参数坐标是百度坐标
			Intent intent = Intent.getIntent("intent://map/marker?location="
					+ poi[1]
					+ ","+poi[0]
					+ "&title="
					+ mni.getPoiname()
					+ "&content="+mni.getPoiname()
					+ "&src=kora"
					+ "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			context.startActivity(intent);
		} catch (URISyntaxException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * 地图坐标转换(火星坐标转变为百度坐标)
	 * @param poi:[经,纬]
	 * @return 结果:[百度经,百度纬]
	 */
	public float[] gcj2bd(float[] poi){
		// π * 3000 / 180
		double x_pi = 52.35987755982988;
		// Shifts the point to polar form around the origin, nudges the radius and angle by small
		// sine and cosine terms, then converts back and adds fixed offsets; for input [0, 0], z =
		// 0 and theta = 0.000003, which gives [0.0065, 0.006].
		float[] result = {0.0F, 0.0F};
		float x = poi[0],
			y = poi[1];
		float z = (float) (Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi)),
			theta = (float) (Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi));
		float bd_lng = (float) (z * Math.cos(theta) + 0.0065);
		float bd_lat = (float) (z * Math.sin(theta) + 0.006);
		result[0]=bd_lng;
		result[1]=bd_lat;
		return result;
	}
	
	/**
	 * 判断是否安装目标应用
	 * 
	 * @param packageName
	 *            目标应用安装后的包名
	 * @return 是否已安装目标应用
	 */
	private boolean isInstallByread(String packageName) {
		// Checks whether the app's private data directory exists.
		return new File("/data/data/" + packageName).exists();
	}
}
