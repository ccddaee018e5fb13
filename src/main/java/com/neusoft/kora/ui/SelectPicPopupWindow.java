/*
 * Opens either the camera or the image picker for a result and passes whatever comes back on to
 * its own caller. onActivityResult does not check which request it was, so both paths follow one
 * rule. A RESULT_OK with data is passed on under RESULT_PICTURE, and anything else closes with no
 * result set.
 */
package com.neusoft.kora.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.neusoft.kora.R;

/**
 * 选择图片的弹出界面(布局picture_dialog)：拍照、从相册选择、取消。
 * 拿到图片后以结果码1返回：相册返回图片的Uri(Intent的data)，拍照返回"data"里的Bitmap。
 * 取消或没有拿到图片时不带结果关闭。
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	/** 返回给调用者的结果码 */
	public static final int RESULT_PICTURE = 1;
	/**
	 * These codes are used only to start the activities; the result handler does not check them.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;

	private Button btn_take_photo;
	private Button btn_pick_photo;
	private Button btn_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_dialog);
		btn_take_photo = (Button) findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btn_take_photo) {
			// 拍照，相机在"data"里返回缩略图
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if (v == btn_pick_photo) {
			// 从相册选择，返回图片的Uri
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQUEST_ALBUM);
		} else if (v == btn_cancel) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When no result is set, the caller receives RESULT_CANCELED.
		if (resultCode == RESULT_OK && data != null) {
			setResult(RESULT_PICTURE, data);
		}
		finish();
	}
}
