// Stand-in for the afinal library's net.tsz.afinal.FinalBitmap (image loader). The app only creates it.
package net.tsz.afinal;

import android.content.Context;

public class FinalBitmap {
	private static FinalBitmap instance;

	private FinalBitmap() {
	}

	public static synchronized FinalBitmap create(Context context) {
		if (instance == null) {
			instance = new FinalBitmap();
		}
		return instance;
	}
}
