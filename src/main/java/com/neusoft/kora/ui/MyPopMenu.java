/*
 * Builds a navigation chooser dialog for one branch. Builder.create inflates the navigation
 * layout, shows the installed icon for each of two map apps found by package name, and sizes the
 * dialog to 250 by 210 dp. Tapping either row stores that choice in private preferences if the
 * checkbox is ticked. It then asks Navigation to route to the branch's name and coordinates from
 * Appinfo.position in that app, falling back to the browser variant when the app launch returns
 * false.
 */
package com.neusoft.kora.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.neusoft.kora.R;
import com.neusoft.kora.data.Appinfo;
import com.neusoft.kora.data.branch.Branch.BranchInfo;
import com.neusoft.kora.data.navigation.MapNavigationInfo;
import com.neusoft.kora.lib.Navigation;

import java.util.List;

public class MyPopMenu extends Dialog {
	public MyPopMenu(Context context, int theme) {
		super(context, theme);
	}

	public MyPopMenu(Context context) {
		super(context);
	}

	/**
	 * Holds the context and branch used by create and by the row listener; the listener reads
	 * checkBox1, which is assigned in create before the listener is attached.
	 */
	public static class Builder {
		Context context;
		private View contentView;
		private ImageView gaodeiv;
		private ImageView baiduiv;
		private RelativeLayout ll_gaode;
		private RelativeLayout ll_baidu;
		CheckBox checkBox1;

		BranchInfo branchinfo; // 分店信息

		public Builder(Context context, BranchInfo branchinfo) {
			this.context = context;
			this.branchinfo = branchinfo;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public MyPopMenu create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Uses the Popmenu style; each call builds a new dialog and a new layout.
			final MyPopMenu dialog = new MyPopMenu(context, R.style.Popmenu);
			View layout = inflater.inflate(R.layout.navigation, null);
			ll_gaode = (RelativeLayout) layout.findViewById(R.id.ll_gaode);
			ll_baidu = (RelativeLayout) layout.findViewById(R.id.ll_baidu);
			gaodeiv = (ImageView) layout.findViewById(R.id.gaodeiv);
			baiduiv = (ImageView) layout.findViewById(R.id.baiduiv);
			checkBox1 = (CheckBox) layout.findViewById(R.id.checkBox1);

			ll_gaode.setOnClickListener(onclicklistener);
			ll_baidu.setOnClickListener(onclicklistener);
			PackageManager packageManager = context.getPackageManager();
			List<PackageInfo> packageInfos = packageManager
					.getInstalledPackages(0); // 当前系统已安装的应用程序
			// Scans every installed package; a map app that is not installed leaves its row with
			// the layout's default icon.
			for (int i = 0; i < packageInfos.size(); i++) {
				PackageInfo packageInfo = packageInfos.get(i);
				if ("com.baidu.BaiduMap".equals(packageInfo.packageName)) {
					baiduiv.setImageDrawable(packageInfo.applicationInfo
							.loadIcon(packageManager));
				} else if ("com.autonavi.minimap"
						.equals(packageInfo.packageName)) {
					gaodeiv.setImageDrawable(packageInfo.applicationInfo
							.loadIcon(packageManager));
				}
			}
			// The size is converted from dp so that the dialog keeps the same physical size across
			// screen densities.
			dialog.addContentView(
					layout,
					new LayoutParams(dip2px(
							context,
							250), dip2px(context,
							210)));

			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			return dialog;
		}

		public int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			// Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 250 dp
			// gives 375.5, so 375, and 210 dp gives 315.5, so 315.
			return (int) (dpValue * scale + 0.5f);
		}

		/**
		 * Fetched again on every click rather than cached in create.
		 */
		SharedPreferences mySharedPreferences;
		View.OnClickListener onclicklistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mySharedPreferences = context.getSharedPreferences(
						"kora_popmenu_map", Context.MODE_PRIVATE);
				Editor editor = mySharedPreferences.edit();
				switch (v.getId()) {
				case R.id.ll_gaode:
					// The choice is stored under "select" only when checkBox1 is ticked; commit
					// writes synchronously, before navigation starts.
					if (checkBox1.isChecked()) {
						editor.putString("select", "gaode");
						editor.commit();
					}
					boolean gaoflag = new Navigation().openGaoDeMap(context,
							new MapNavigationInfo(Appinfo.position, branchinfo
									.getRentalShopName(), "" + branchinfo
									.getLatitude(), "" + branchinfo
									.getLongitude()));
					// A false result from the app launch falls back to the browser route with the
					// same destination details.
					if (!gaoflag) {
						new Navigation().openBrowserGaoDeMap(context,
								new MapNavigationInfo(Appinfo.position,
										branchinfo.getRentalShopName(), ""
												+ branchinfo.getLatitude(), ""
												+ branchinfo.getLongitude()));
					}
					break;
				case R.id.ll_baidu:
					if (checkBox1.isChecked()) {
						editor.putString("select", "baidu");
						editor.commit();
					}
					boolean baiflag = new Navigation().openBaiDuMap(context,
							new MapNavigationInfo(Appinfo.position, branchinfo
									.getRentalShopName(), ""
									+ branchinfo.getLatitude(), ""
									+ branchinfo.getLongitude()));
					// Same fallback as the gaode row: the browser variant opens when the app
					// launch returns false.
					if (!baiflag) {
						new Navigation().openBrowserBaiDuMap(context,
								new MapNavigationInfo(Appinfo.position,
										branchinfo.getRentalShopName(), ""
												+ branchinfo.getLatitude(), ""
												+ branchinfo.getLongitude()));
					}
					break;
				default:
					break;
				}
			}
		};

	}
}
