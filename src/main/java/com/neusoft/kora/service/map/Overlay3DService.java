/*
 * Shows a custom pop-up for AMap branch markers. A marker tap fills the shared infoWindow view
 * from the marker's BranchInfo, places it above the marker, bends its pointer near screen edges
 * and grows it in. A map tap shrinks it out and forgets the marker. While a marker is held, camera
 * moves keep the window at a fixed offset from it. Tapping the window opens the branch details
 * screen for the last rendered branch. setInfoViewStyle and setResources must run before the first
 * marker tap or map event.
 */
package com.neusoft.kora.service.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.neusoft.kora.R;
import com.neusoft.kora.component.TriangleView;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.ui.BranchDetailsNewActivity;
import com.neusoft.kora.utils.ScreenUtils;

/**
 * 地图网点标注信息窗处理
 * 
 */
public class Overlay3DService implements AMap.OnMapLoadedListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		AMap.OnMapClickListener, AMap.OnCameraChangeListener, View.OnClickListener {

	/**
	 * Branch last rendered into the window; onClick sends this one, so it always follows the most
	 * recent marker tap.
	 */
	private Branch.BranchInfo branchInfo;
	private View infoWindow;
	/**
	 * Marker whose window is showing, or null after a map tap. It decides whether a tap re-renders
	 * and whether camera moves reposition the window.
	 */
	private Marker markHandle;
	private Activity target;
	private Context context;
	private AMap aMap;
	private Resources resource;
	/**
	 * Bound to the main looper so the show and hide animations always run on the UI thread.
	 */
	private Handler aniHand = new Handler(Looper.getMainLooper());
	/**
	 * Horizontal distance from the marker's screen x to the window's left edge, fixed at placement
	 * and reused by onCameraChange.
	 */
	private int offsetX = 0;

	public Overlay3DService(Activity target, AMap aMap) {
		this.target = target;
		// The application context is used for the screen size and to start the details activity,
		// which is why onClick adds FLAG_ACTIVITY_NEW_TASK.
		this.context = target.getApplicationContext();
		this.aMap = aMap;
	}

	/*
	 * 信息窗型式加载
	 */
	public void setInfoViewStyle(View infoWindow) {
		this.infoWindow = infoWindow;
	}

	/**
	 * 设置资源属性
	 * 
	 * @param resource
	 *            资源
	 */
	public void setResources(Resources resource) {
		this.resource = resource;
	}

	/**
	 * 信息窗内容填充
	 */
	private void renderInfoWindow(Marker mark) {
		branchInfo = (Branch.BranchInfo) mark.getObject();
		View label = infoWindow.findViewById(R.id.relativeLayout1);
		TextView txt = (TextView) infoWindow.findViewById(R.id.title);
		TextView address = (TextView) infoWindow.findViewById(R.id.address);
		TextView distance = (TextView) infoWindow.findViewById(R.id.distance);
		// Type 1 shows the car count and any other type shows the lot count. Both strings go
		// through Integer.parseInt, so a non-numeric value throws NumberFormatException.
		int type = branchInfo.getFromtype();

		// Starts with the unusable background, so only a count above zero switches to the usable
		// one.
		label.setBackgroundResource(R.drawable.popwindow_disusable);
		address.setText(branchInfo.getRentalShopName());
		distance.setText("距离" + branchInfo.getDistance());
		TriangleView pointer = (TriangleView) infoWindow
				.findViewById(R.id.pointer);
		if (type == 1) {
			if (Integer.parseInt(branchInfo.getCar()) > 0) {
				label.setBackgroundResource(R.drawable.popwindow_usable);
				txt.setText(branchInfo.getCar() + "可用车辆");
				pointer.setColorCover(resource.getColor(R.color.maincolor));
			} else {
				txt.setText("无可用");
				pointer.setColorCover(resource.getColor(R.color.unuseable));
			}
		} else {
			if (Integer.parseInt(branchInfo.getLot()) > 0) {
				label.setBackgroundResource(R.drawable.popwindow_usable);
				txt.setText(branchInfo.getLot() + "可用电桩");
				pointer.setColorCover(resource.getColor(R.color.maincolor));
			} else {
				txt.setText("无可用");
				pointer.setColorCover(resource.getColor(R.color.unuseable));
			}
		}
	}

	/**
	 * 座标位置计算 解决信息框超出屏幕、箭头位置移动问题
	 */
	private void addPopInfoWindow(Marker mark) {
		Projection proj = aMap.getProjection();
		Point markPoint = proj.toScreenLocation(mark.getPosition());
		TriangleView pointer = (TriangleView) infoWindow
				.findViewById(R.id.pointer);
		LinearLayout.LayoutParams pointer_lp = (LinearLayout.LayoutParams) pointer
				.getLayoutParams();
		View label = infoWindow.findViewById(R.id.relativeLayout1);
		pointer.setCoverWidth(label.getWidth());

		int infoWidth = infoWindow.getMeasuredWidth();
		ScreenUtils screen = new ScreenUtils(context);
		int screenWidth = screen.getWidth();

		// Example with screenWidth 1080, infoWidth 400 and marker x 950: 1150 > 1060 and 950 <
		// 1040. So offset is 130, the window's right edge lands on the screen edge (if getWidth
		// equals infoWidth), and the pointer width is 400 - 130 + 20 = 290.
		if (((markPoint.x + infoWidth / 2) > (screenWidth - 20) && (markPoint.x < (screenWidth  - 40)))) {
			// 靠右，并且未超屏
			int offset = screenWidth - markPoint.x;
			infoWindow.setX(markPoint.x - infoWindow.getWidth() + offset);
			pointer_lp.width = infoWidth - offset + 20;

		} else if (((markPoint.x + infoWidth / 2) > (screenWidth - 20) && (markPoint.x >= (screenWidth  - 40)))) {
			// 靠右，并且已经超屏
			changeCamera(CameraUpdateFactory.scrollBy(40, 0));
			int offset = screenWidth - markPoint.x;
			infoWindow.setX(markPoint.x - infoWindow.getWidth() + offset);
			pointer_lp.width = infoWidth - offset + 20;

		} else if (((markPoint.x - infoWidth / 2) < 20 ) && (markPoint.x < 40)) {
			// 靠左，并且未超屏
			changeCamera(CameraUpdateFactory.scrollBy(-20, 0));
			int offset = markPoint.x;
			infoWindow.setX(10);
			pointer_lp.width = offset + 30;

		} else if (((markPoint.x - infoWidth / 2) < 0 )&& (markPoint.x >= 40)) {
			// 靠左，并且超屏
			int offset = markPoint.x;
			infoWindow.setX(10);
			pointer_lp.width = offset + 10;

		} else {
			// 居中
			infoWindow.setX(markPoint.x - infoWidth / 2);
			pointer_lp.width = infoWidth / 2 + 20;
		}
		pointer.setLayoutParams(pointer_lp);
		// The window's bottom sits 60 px above the marker's screen point.
		infoWindow.setY(markPoint.y - infoWindow.getHeight() - 60);
		infoWindow.setOnClickListener(this);
		// Measured after setX, so it holds the final placement relative to the marker.
		offsetX = (int) (infoWindow.getX() - markPoint.x);
		aniHand.post(aniShowThread);
	}

	@Override
	public void onMapClick(LatLng point) {
		// Only a visible window is animated away. Clearing markHandle lets the next tap on the
		// same marker show it again.
		if (infoWindow.getVisibility() == View.VISIBLE) {
			aniHand.post(aniHideThread);
			markHandle = null;
		}
		Log.i("Overlay3DService", "onMapClick");
	}

	public void hidePop() {
		// Hides at once, without the animation, and leaves markHandle set.
		infoWindow.setVisibility(View.INVISIBLE);
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Tapping the marker already held does nothing. Returning true consumes every marker tap.
		if (markHandle == null) {
			renderInfoWindow(marker);
			addPopInfoWindow(marker);
			markHandle = marker;
		} else {
			if (!markHandle.equals(marker)) {
				renderInfoWindow(marker);
				addPopInfoWindow(marker);
				markHandle = marker;
			}
		}
		return true;
	}

	@Override
	public void onMapLoaded() {

	}

	private void changeCamera(CameraUpdate update) {
		// A 200 ms animation with no completion callback.
		aMap.animateCamera(update, 200, null);
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		Projection proj = aMap.getProjection();
		// While the window is shown, it follows its marker as the camera moves; once a map tap has
		// let go of the marker, it stays where it is while it shrinks away.
		if (infoWindow.getVisibility() == View.VISIBLE && markHandle != null) {
			Point curPoint = proj.toScreenLocation(markHandle.getPosition());
			infoWindow.setX(curPoint.x + offsetX);
			infoWindow.setY(curPoint.y - infoWindow.getHeight() - 60);
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
	}

	/**
	 * 信息窗动画效果
	 */
	Runnable aniShowThread = new Runnable() {
		public void run() {
			// Made visible before animating, so it grows from 20% scale and half alpha to full
			// size over 200 ms.
			infoWindow.setVisibility(View.VISIBLE);
			AnimatorSet anim = new AnimatorSet();
			anim.playTogether(ObjectAnimator.ofFloat(infoWindow, View.SCALE_X,
					0.2F, 1.0F), ObjectAnimator.ofFloat(infoWindow,
					View.SCALE_Y, 0.2F, 1.0F), ObjectAnimator.ofFloat(
					infoWindow, View.ALPHA, 0.5F, 1.0F));
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(200L).start();
		};
	};

	/**
	 * 信息窗动画效果
	 */
	Runnable aniHideThread = new Runnable() {
		public void run() {
			AnimatorSet anim = new AnimatorSet();
			anim.playTogether(ObjectAnimator.ofFloat(infoWindow, View.SCALE_X,
					1.0F, 0.2F), ObjectAnimator.ofFloat(infoWindow,
					View.SCALE_Y, 1.0F, 0.2F), ObjectAnimator.ofFloat(
					infoWindow, View.ALPHA, 1.0F, 0.5F));
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(200L).start();

			// Added after start(), which still catches the end because the animation finishes on a
			// later frame.
			anim.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					// INVISIBLE rather than GONE keeps the view's layout. The scale stays at 0.2
					// until the next show animation resets it.
					infoWindow.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationStart(Animator arg0) {
				}

			});
		};
	};

	@Override
	public void onClick(View v) {
		// Sends the branch and type "2" to the details screen. The transition override goes to the
		// target activity because the intent was started from the application context.
		Intent oIntent = new Intent();
		oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 启动网点详情画面
		oIntent.setClass(context, BranchDetailsNewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("BranchInfo", branchInfo);
		oIntent.putExtras(bundle);
		oIntent.putExtra("type", "2");
		context.startActivity(oIntent);
		target.overridePendingTransition(R.anim.right_in, R.anim.default_out);
	}

}
