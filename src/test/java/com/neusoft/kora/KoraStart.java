package com.neusoft.kora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.ui.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start on its host: the launcher activity, the splash's two seconds, then what the
 * screen shows. Run it with the command the README gives.
 */
@RunWith(RobolectricTestRunner.class)
public class KoraStart extends AppHost {

	@Test
	public void start() throws Exception {
		Activity splash = launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		System.out.println("started: " + splash.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		final Activity screen = follow(splash);
		final MapView map = (MapView) screen.findViewById(R.id.map);
		waitFor(() -> !map.getMap().getMapScreenMarkers().isEmpty() || toast() != null);
		System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + text(screen, R.id.tv_title) + "\"");
		for (Marker marker : map.getMap().getMapScreenMarkers()) {
			Branch.BranchInfo info = (Branch.BranchInfo) marker.getObject();
			String icon = shadowOf(marker.getIcons().get(0).getBitmap()).getDescription();
			System.out.println("  marker " + info.getRentalShopName() + ": "
					+ icon.substring(icon.lastIndexOf('/') + 1) + ", free piles " + info.getLot()
					+ ", " + info.getDistance());
		}
		if (toast() != null) {
			System.out.println("toast: " + toast());
		}
	}
}
