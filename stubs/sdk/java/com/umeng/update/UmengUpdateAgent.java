// Stand-in for the Umeng (友盟) auto-update SDK com.umeng.update.UmengUpdateAgent: there is no update
// server, so the check always finds no newer version and shows nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
