// Stand-in for AMap (高德地图) SDK com.amap.api.maps.MapView: a plain View (usable in layout XML) that holds
// the AMap. It draws no tiles. A tap on it goes to AMap (marker under the finger, else map click);
// a drag scrolls the camera.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.BitmapDescriptorFactory;

public class MapView extends View {
	private AMap map;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		BitmapDescriptorFactory.context = context.getApplicationContext();
	}

	public AMap getMap() {
		if (map == null) {
			map = new AMap(this);
		}
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		// runs once the view is attached to a window: the map has "loaded"
		post(new Runnable() {
			public void run() {
				getMap().loaded();
			}
		});
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		if (map != null) {
			map.destroy();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX, dy = event.getY() - downY;
			if (Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				getMap().tap(event.getX(), event.getY());
			} else {
				getMap().drag(dx, dy);
			}
			return true;
		default:
			return true;
		}
	}
}
