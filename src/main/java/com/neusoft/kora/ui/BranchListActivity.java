/*
 * Displays a list of branches received through the intent's "list" extra in an XListView with
 * pull-to-refresh and load-more turned off. Before display, sorting rebuilds that list in place.
 * It drops entries without usable coordinates or distance units and puts metre distances before
 * kilometre ones, each group in ascending order. Tapping a row opens BranchDetailsNewActivity with
 * that branch and the "type" extra, then finishes this screen. Both the back image and buttonIv
 * close the screen.
 */
package com.neusoft.kora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.kora.R;
import com.neusoft.kora.adapter.BranchListAdapter;
import com.neusoft.kora.data.branch.Branch;
import com.neusoft.kora.data.branch.Branch.BranchInfo;
import com.neusoft.kora.lib.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BranchListActivity extends BaseActivity implements
		XListView.IXListViewListener, View.OnClickListener {

	private XListView lv;
	private ImageView buttonIv;
	private List<Branch.BranchInfo> branchinfos;
	/**
	 * Passed through unchanged to the details screen.
	 */
	private String type;
	private RelativeLayout nofindresult_rl;
	ImageView m_ivBack;
	TextView m_tvTitle;
	private RelativeLayout m_rlWait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.branch_list);
		initView();
		initData();
		setListener();
	}

	private void initView() {
		this.m_rlWait = (RelativeLayout)findViewById(R.id.rl_login_wait);
		this.m_rlWait.setOnClickListener(null);
		this.nofindresult_rl = (RelativeLayout) findViewById(R.id.nofindresult_rl);
		m_ivBack = (ImageView) findViewById(R.id.btn_back);
		m_ivBack.setOnClickListener(this);
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_tvTitle.setText(R.string.branch_list);
		// 附近门店列表控件定义
		lv = (XListView) this.findViewById(R.id.lv);
		lv.setPullLoadEnable(false);
		lv.setXListViewListener(this);
		lv.setPullRefreshEnable(false);
		buttonIv = (ImageView) this.findViewById(R.id.buttonIv);
		buttonIv.setOnClickListener(this);
	}

	private void initData() {
		Intent intent = getIntent();
		// A missing extra gives null, which shows the no-result layout; the adapter is still
		// created with null.
		branchinfos = (List<BranchInfo>) intent.getSerializableExtra("list");
		type = intent.getStringExtra("type");
		if (branchinfos != null) {
			nofindresult_rl.setVisibility(View.GONE);
			// Sorting mutates the same list object the adapter receives next, so rows appear in
			// sorted order.
			sorting();
		} else {
			nofindresult_rl.setVisibility(View.VISIBLE);
		}
		BranchListAdapter adapter = new BranchListAdapter(this, branchinfos);
		lv.setAdapter(adapter);
	}

	private void sorting() {
		List<Branch.BranchInfo> metreBranches = new ArrayList<Branch.BranchInfo>();
		List<Branch.BranchInfo> kilometreBranches = new ArrayList<Branch.BranchInfo>();
		for (BranchInfo mBranchInfo : branchinfos) {
			// Coordinates whose string form is six characters or fewer are treated as unusable;
			// "39.91" (5 characters) is skipped, "39.9123" is kept.
			if (mBranchInfo.getLatitude() == null
					|| mBranchInfo.getLatitude().toString().length() <= 6) {
				continue;
			}
			if (mBranchInfo.getLongitude() == null
					|| mBranchInfo.getLongitude().toString().length() <= 6) {
				continue;
			}
			// The metre check runs first; entries whose distance has neither unit, or is null, are
			// dropped from the result.
			if (mBranchInfo.getDistance() != null
					&& mBranchInfo.getDistance().indexOf("米") > -1) {
				metreBranches.add(mBranchInfo);
			} else if (mBranchInfo.getDistance() != null
					&& mBranchInfo.getDistance().indexOf("公里") > -1) {
				kilometreBranches.add(mBranchInfo);
			}
		}
		Collections.sort(metreBranches, new Comparator<BranchInfo>() {
			@Override
			public int compare(BranchInfo branch1, BranchInfo branch2) {
				double distance1 = 0d;
				double distance2 = 0d;
				// Strips the unit and parses the remainder, e.g. "350米" gives 350.0; any other
				// leftover text makes parseDouble throw NumberFormatException.
				distance1 = Double.parseDouble(branch1.getDistance().replace("米",
						""));
				distance2 = Double.parseDouble(branch2.getDistance().replace("米",
						""));
				return Double.compare(distance1, distance2);
			}
		});
		Collections.sort(kilometreBranches, new Comparator<BranchInfo>() {
			@Override
			public int compare(BranchInfo branch1, BranchInfo branch2) {
				double distance1 = 0d;
				double distance2 = 0d;
				// "1.5公里" parses to 1.5, compared only against other kilometre entries.
				distance1 = Double.parseDouble(branch1.getDistance().replace("公里",
						""));
				distance2 = Double.parseDouble(branch2.getDistance().replace("公里",
						""));
				return Double.compare(distance1, distance2);
			}
		});
		// All metre entries precede all kilometre ones, so "900米" comes before "1.2公里". The list
		// must be mutable for clear to work.
		branchinfos.clear();
		branchinfos.addAll(metreBranches);
		branchinfos.addAll(kilometreBranches);
	}

	private void setListener() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from the clicked position to index branchinfos, so position 1 maps
				// to the first branch.
				tonextBranchDetails(branchinfos.get(position - 1));
			}
		});
	}

	private void tonextBranchDetails(BranchInfo branchinfo) {
		Intent oIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BranchInfo", branchinfo);
		// Appending "" turns a null type into the string "null".
		bundle.putString("type", type + "");
		oIntent.putExtras(bundle);
		oIntent.setClass(BranchListActivity.this, BranchDetailsNewActivity.class);
		startActivity(oIntent);
		overridePendingTransition(R.anim.right_in, R.anim.default_out);
		// Finishing here means backing out of the details screen skips this list.
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == m_ivBack) {
			onBackPressed();
		} else if (v == buttonIv) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Left empty; pull loading is disabled in initView.
	 */
	@Override
	public void onLoadMore() {

	}

	/**
	 * Left empty; pull refresh is disabled in initView.
	 */
	@Override
	public void onRefresh() {

	}

	/**
	 * Does nothing; this screen shows only the list passed in.
	 */
	@Override
	public void toRequest(int pagenum, int countPerPage) {
	}

}
