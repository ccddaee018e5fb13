/*
 * Walks the app's first start the way a user sees it and prints each screen instead of asserting.
 * It launches the splash as the launcher would, runs the main looper past its delay, follows into
 * the guide, moves through every page and taps the enter button. Then it follows into the map,
 * waits for either its markers or a toast, and prints each marker's branch, icon file, free piles
 * and distance. It fails only if a screen starts nothing or a wait times out.
 */
package com.neusoft.kora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.ui.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start on its host: the launcher activity, the splash's two seconds, then, as on a
 * first start, the guide's pages (swiped through), the last one's 立即进入, and what the map shows. Run it with the
 * command the README gives.
 */
@RunWith(RobolectricTestRunner.class)
public class KoraStart extends AppHost {

	@Test
	public void start() throws Exception {
		// The ACTION_MAIN intent launches the splash as the launcher does.
		Activity splash = launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		System.out.println("started: " + splash.getClass().getSimpleName());
		// 2100 ms of looper time runs the splash's two-second delayed step, so it has started the
		// next screen before follow() reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Activity help = follow(splash);
		ViewPager pages = (ViewPager) help.findViewById(R.id.viewpagerLayout);
		System.out.println("screen: " + help.getClass().getSimpleName() + ", " + pages.getAdapter().getCount() + " pages");
		for (int page = 0; page < pages.getAdapter().getCount(); page++) {
			// setCurrentItem without smooth scrolling jumps straight to each page, and the idle
			// that follows runs the page-change handling.
			pages.setCurrentItem(page, false); // a swipe
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("  page " + (pages.getCurrentItem() + 1) + " of " + pages.getAdapter().getCount());
		}
		help.findViewById(R.id.bt_in).performClick();
		System.out.println("tapped: " + ((TextView) help.findViewById(R.id.bt_in)).getText());
		final Activity screen = follow(help);
		final MapView map = (MapView) screen.findViewById(R.id.map);
		// Either condition ends the wait, so a failed branch load that shows a toast is printed
		// instead of hanging until the timeout.
		waitFor(() -> !map.getMap().getMapScreenMarkers().isEmpty() || toast() != null);
		System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + text(screen, R.id.tv_title) + "\"");
		for (Marker marker : map.getMap().getMapScreenMarkers()) {
			Branch.BranchInfo info = (Branch.BranchInfo) marker.getObject();
			// The shadow bitmap's description names the icon's resource; only the text after the
			// last slash is printed.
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
