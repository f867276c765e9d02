/*
 * Screen where the user writes an incident report with a required description, a case time, a
 * location, photos and at most one video, then posts it all as one multipart request. Photos live
 * in the static list Bimp.tempSelectBitmap, which is cleared on entry and on destroy. Videos live
 * in mMp4ImageList, a list this activity shares with its grid adapter. Camera, album, date, map
 * and video-picker screens report back through onActivityResult, keyed by request code. A location
 * client and reverse geocoder fill mPosition and mAddress on their own until the user picks a
 * place on the map. Sending runs report() on a worker thread, which posts its outcome to myHandler
 * on the main thread, and that closes the progress dialog opened at the start.
 */
package com.jalnovia.report.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.mp4.ImgFileListActivity;
import com.jalnovia.report.adapter.Mp4PictureAdapter;
import com.jalnovia.report.bean.DateTimeEntity;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.NetworkUtil;
import com.jalnovia.report.util.PreferenceUtil;
import com.jalnovia.report.util.VideoThumbnailUtil;
import com.jalnovia.report.util.camera.CameraUtils;
import com.jalnovia.report.util.camera.CommonUtil;
import com.jalnovia.report.util.upload.ImagesUploader;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.hankkin.WeiXinSelectImgs.activity.AlbumActivity;
import com.hankkin.WeiXinSelectImgs.adapter.PictureAdapter;
import com.hankkin.WeiXinSelectImgs.model.ImageBean;
import com.hankkin.WeiXinSelectImgs.popwindow.SelectMp4PopupWindow;
import com.hankkin.WeiXinSelectImgs.popwindow.SelectPicPopupWindow;
import com.hankkin.WeiXinSelectImgs.utils.Bimp;
import com.hankkin.WeiXinSelectImgs.utils.BitmapUtils;
import com.hankkin.WeiXinSelectImgs.utils.FileUtils;
import com.hankkin.WeiXinSelectImgs.view.NoScrollGridView;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Extends BasePermissionActivity, whose onClick runs before this class's own id switch, and serves
 * as the GeoCoder's result listener.
 */
public class IWillReportActivity extends BasePermissionActivity implements OnGetGeoCoderResultListener {

	/**
	 * Set in onCreate; used as the Context for dialogs, adapters and intents inside the anonymous
	 * listeners.
	 */
	Activity mActivity;
	private ImageView iv_add_pic,iv_add_video, iv_vedio;
	private EditText et_description;
	/**
	 * mDate is the case-time string shown on screen and sent as timeOfCase; mAddress comes from
	 * reverse geocoding or the map screen and is sent as address.
	 */
	private String mDate, mAddress;
	/**
	 * Overwritten by the first location fix and by a map pick; also passed to MapActivity as its
	 * starting point, where it may still be null.
	 */
	private LatLng mPosition;
	private TextView tv_case_happen_time, tv_case_happen_location, tv_call_110_now;
	private LinearLayout ll_case_happen_time, ll_case_happen_location;
	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	private static final String VIDEO_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/videos/";
	private static final int TAKE_VIDEO = 200;
	/**
	 * Request codes for the camera photo (TAKE_PICTURE) and the system video capture
	 * (TAKE_SYSTEM_VIDEO) results.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int TAKE_SYSTEM_VIDEO = 1;
	/**
	 * Target file for video capture, named in initView; stays null when external storage is not
	 * mounted.
	 */
	private File video_file = null;
	// EasyPermissions runs every method of the class and its superclasses annotated with the granted
	// request code, so each method has its own, apart from BasePermissionActivity's 123 to 125.
	private static final int RC_CAMERA_PERM = 126;
	private static final int RC_READ_EXTERNAL_STORAGE_PERM = 127;
	private static final int RC_TAKE_VIDEO_PERM = 128;
	private static final int RC_GO_CAMERA_PERM = 129;
	private static final int RC_SELECT_VIDEO_PERM = 130;
	private NoScrollGridView noScrollGridView;
	public static Bitmap bitmap;
	/**
	 * goCamera first stores the folder here, then the full jpg path, which the TAKE_PICTURE result
	 * reads back.
	 */
	private String filepath;


	private PictureAdapter adapter;
	private SelectPicPopupWindow menuWindow; // 选择图片的弹出框
	/**
	 * Created on each selectMp4s call and dismissed by goCameraTakeVideo and chooseMp4 before they
	 * act.
	 */
	private SelectMp4PopupWindow mp4Window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_i_will_report);
		mActivity = this;
		// initView must run first: initData writes to tv_case_happen_time, and location fixes call
		// mSearch, which initView creates.
		initView();
		// initData declares throws Exception, so the catch is needed; a failure is only logged and
		// the screen stays open.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		initHeader();
		iv_add_video = (ImageView) findViewById(R.id.iv_add_video);
		// The activity itself is the listener; onClick below dispatches on the view id.
		iv_add_video.setOnClickListener(this);
		iv_vedio = (ImageView) findViewById(R.id.iv_vedio);
		noScrollGridView = (NoScrollGridView) findViewById(R.id.noScrollgridview);
		noScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Every change to Bimp.tempSelectBitmap is followed by notifyDataSetChanged on this
		// adapter, directly or through onResume.
		adapter = new PictureAdapter(this);
		noScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// A position equal to the list size is the cell after the last photo; with 2
				// photos, cells 0 and 1 ask to delete and cell 2 opens the chooser.
				if(position == Bimp.getTempSelectBitmap().size()){
					selectImgs();
				}else{
					new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认删除").setMsg("您确认删除吗？")
							.setPositiveButton("确认", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Removes by the index captured when the cell was tapped, then
									// redraws the grid.
									Bimp.getTempSelectBitmap().remove(position);
									adapter.notifyDataSetChanged();
								}
							}).setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();
				}
			}
		});
		noScrollGridView.setAdapter(adapter);

		mp4NoScrollGridView = (NoScrollGridView) findViewById(R.id.mp4NoScrollgridview);
		mp4NoScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The same list object is given to the adapter, so adds and removes here show after
		// notifyDataSetChanged; assigning a new list to mMp4ImageList later would leave the
		// adapter on the old one.
		mMp4ImageList = new ArrayList<>();
		mp4PictureAdapter = new Mp4PictureAdapter(mActivity);
		mp4PictureAdapter.setTempMp4ImageList(mMp4ImageList);
		mp4NoScrollGridView.setAdapter(mp4PictureAdapter);
		mp4NoScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Same trailing-cell rule as the photo grid: position == size opens the video
				// chooser.
				if(position == mMp4ImageList.size()){
					selectMp4s();
				}else{
					new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认删除").setMsg("您确认删除吗？")
							.setPositiveButton("确认", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mMp4ImageList.remove(position);
									mp4PictureAdapter.notifyDataSetChanged();
								}
							}).setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();
				}
			}
		});
		tv_case_happen_time = (TextView) findViewById(R.id.tv_case_happen_time);
		tv_case_happen_location = (TextView) findViewById(R.id.tv_case_happen_location);
		tv_call_110_now = (TextView) findViewById(R.id.tv_call_110_now);
		tv_call_110_now.setOnClickListener(this);
		et_description = (EditText) findViewById(R.id.et_description);
		// Created before initData starts the location client, because each fix calls
		// mSearch.reverseGeoCode.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		ll_case_happen_time = (LinearLayout) findViewById(R.id.ll_case_happen_time);
		ll_case_happen_time.setOnClickListener(this);
		ll_case_happen_location = (LinearLayout) findViewById(R.id.ll_case_happen_location);
		ll_case_happen_location.setOnClickListener(this);
		// The name is fixed once, when the screen is created, as yyyyMMddHHmmss.mp4 under
		// VIDEO_FILE_PATH, so every capture on this screen targets the same file.
		if (getSDPath()!= null)
			video_file = videoRename();

	}

	private void initData() throws Exception {
		// The list is static and shared with the album screen, so photos left from an earlier
		// report are dropped here.
		if(Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0){
			Bimp.tempSelectBitmap.clear();
		}
		// The case time defaults to FormatUtil's current date string until the picker returns a
		// new one.
		mDate = FormatUtil.getDateFormat();
		tv_case_happen_time.setText(mDate);
		// myListener receives the fixes; initLocation sets the options before start.
		mLocClient = new LocationClient(mActivity);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		initLocation();
		mLocClient.start();
		// goCameraTakePhotos checks CommonUtil.getSDPath for null before using these two paths.
		defaultPhotoAddress = CommonUtil.getSDPath() + File.separator + "default.jpg";
		photoFolderAddress = CommonUtil.getSDPath() + File.separator + "TestPhotoFolder";
	}


	/**
	 * Asks for high-accuracy fixes in bd09ll coordinates every 1000 ms, with address, description
	 * and POI list; the listener stops the client after the first fix.
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);
		mLocClient.setLocOption(option);
	}

	/**
	 * The back arrow is handled by the iv_back case in onClick, which finishes the screen.
	 */
	private void initHeader() {
		TextView tv_header = (TextView) findViewById(R.id.tv_header);
		tv_header.setText(getString(R.string.i_have_to_report));
		ImageView iv_back_view = (ImageView) findViewById(R.id.iv_back_view);
		iv_back_view.setVisibility(View.VISIBLE);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopped here too in case the first fix never came.
		mLocClient.stop();
		mSearch.destroy();
		// Clears the shared static photo list so the next screen that uses it starts empty.
		if(Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0){
			Bimp.tempSelectBitmap.clear();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.ll_case_happen_time:
				Intent intent = new Intent(mActivity, DateTimePickerActivity.class);
				Bundle bundle = new Bundle();
				// The current mDate is parsed into a DateTimeEntity so the picker opens at that
				// time; the answer comes back under request code 20003.
				bundle.putSerializable(MY_SERIALIZABLE_DATE_TIME, FormatUtil.getDateTimeFromString(mDate));
				intent.putExtras(bundle);
				startActivityForResult(intent, 20003);
				break;
			case R.id.ll_case_happen_location:
				intent = new Intent(mActivity, MapActivity.class);
				bundle = new Bundle();
				// The answer comes back under 20001 with a position and an address.
				bundle.putParcelable(MY_SERIALIZABLE_POSITION, mPosition);
				intent.putExtras(bundle);
				startActivityForResult(intent, 20001);
				break;
			case R.id.tv_call_110_now:
				dialog();
				break;
			// Opens the same chooser as the video grid's trailing cell.
			case R.id.iv_add_video:
				selectMp4s();
				break;
			default:
				break;
		}
	}
	/**
	 * Stops with a toast when the trimmed description is empty; otherwise asks for confirmation.
	 * After confirming, a user not yet id-verified is sent to LoginActivity, and a verified user
	 * reports only when NetworkUtil says the device is online.
	 */
	protected void dialog() {
		if(TextUtils.isEmpty(et_description.getText().toString().trim())){
			Toast.makeText(mActivity,getString(R.string.danger_description_cannot_be_empty),Toast.LENGTH_SHORT).show();
			return;
		}
		new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认报警").setMsg("您确认报警吗？")
				.setPositiveButton("确认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PreferenceUtil.isIdVerified(mActivity)) {
							if (NetworkUtil.isOnline(IWillReportActivity.this))
								startReportThread();
							else
								Toast.makeText(IWillReportActivity.this,"网络异常，请稍后再试",Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(mActivity, LoginActivity.class);
							startActivity(intent);
						}
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		}).show();
	}

	/**
	 * EasyPermissions calls this again once CAMERA is granted for RC_TAKE_VIDEO_PERM, so the grant
	 * path and the direct path both reach the capture.
	 */
	@AfterPermissionGranted(RC_TAKE_VIDEO_PERM)
	private void takeVideo() {

		if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
			// Have permission, do the thing!
			Log.d("REPORT", "开始拍摄视频");
			// The video is written to video_file and returned under TAKE_SYSTEM_VIDEO.
			CameraUtils.startVideoCapture(this, video_file, TAKE_SYSTEM_VIDEO);
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(
					this,
					getString(R.string.rationale_camera),
					RC_TAKE_VIDEO_PERM,
					android.Manifest.permission.CAMERA);
		}

	}

	@AfterPermissionGranted(RC_READ_EXTERNAL_STORAGE_PERM)
	private void goAlbumTakePictures() {
		if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// No result is awaited; onResume's notifyDataSetChanged redraws the photo grid when
			// the user comes back.
			startActivity(new Intent(mActivity, AlbumActivity.class));
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(
					this,
					getString(R.string.rationale_album),
					RC_READ_EXTERNAL_STORAGE_PERM,
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	@AfterPermissionGranted(RC_SELECT_VIDEO_PERM)
	private void goAlbumTakeMp4s() {
		if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// The picker returns a list of file paths under request code 20002.
			startActivityForResult(new Intent(mActivity, ImgFileListActivity.class), 20002);
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(
					this,
					getString(R.string.rationale_album),
					RC_SELECT_VIDEO_PERM,
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}


	/**
	 * Hides the soft keyboard, then shows the photo chooser at the bottom centre of the window,
	 * anchored to tv_add_pic; takePhoto and choosePic handle its two buttons.
	 */
	private void selectImgs() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// 实例化SelectPicPopupWindow
		menuWindow = new SelectPicPopupWindow(mActivity, takePhoto, choosePic);
		// 显示窗口
		menuWindow.showAtLocation(mActivity.findViewById(R.id.tv_add_pic),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * Same as selectImgs, for video: anchored to tv_add_mp4, with goCameraTakeVideo and chooseMp4
	 * as the button handlers.
	 */
	private void selectMp4s() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// 实例化SelectMp4PopupWindow
		mp4Window = new SelectMp4PopupWindow(mActivity, goCameraTakeVideo, chooseMp4);
		// 显示窗口
		mp4Window.showAtLocation(mActivity.findViewById(R.id.tv_add_mp4),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}


	@AfterPermissionGranted(RC_GO_CAMERA_PERM)
	private void goCamera() {
		if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
			filepath = FileUtils.iniFilePath(mActivity);
			File file = new File(filepath, System.currentTimeMillis()
					+ ".jpg");
			filepath = file.getPath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, TAKE_PICTURE);
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(
					this,
					getString(R.string.rationale_camera),
					RC_GO_CAMERA_PERM,
					android.Manifest.permission.CAMERA);
		}

	}

	/**
	 * Both paths are set in initData, under CommonUtil.getSDPath().
	 */
	private String defaultPhotoAddress = null;
	private String photoFolderAddress = null;
	// 从相机获取图片
	@AfterPermissionGranted(RC_CAMERA_PERM)
	private void goCameraTakePhotos() {
		if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
			if(CommonUtil.getSDPath() == null){
				Toast.makeText(mActivity, "请安装SD卡", Toast.LENGTH_SHORT).show();
				return;
			}
			// The camera always writes to the fixed default.jpg; the CAMERA_REQUEST_CODE result
			// moves it to a unique name and deletes it.
			CameraUtils.startActionCapture(this, new File(defaultPhotoAddress), CAMERA_REQUEST_CODE);
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(
					this,
					getString(R.string.rationale_camera),
					RC_CAMERA_PERM,
					android.Manifest.permission.CAMERA);
		}

	}

	/**
	 * Request code for goCameraTakePhotos' capture into default.jpg.
	 */
	private static final int CAMERA_REQUEST_CODE = 30001;//相机上传图片的请求码

	// 为弹出窗口实现监听类
	private View.OnClickListener takePhoto = new View.OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
			goCameraTakePhotos();
		}

	};
	private View.OnClickListener goCameraTakeVideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mp4Window.dismiss();
			takeVideo();
		}

	};
	// 为弹出窗口实现监听类
	private View.OnClickListener choosePic = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			goAlbumTakePictures();
		}


	};
	// 为弹出窗口实现监听类
	private View.OnClickListener chooseMp4 = new View.OnClickListener() {
		public void onClick(View v) {
			mp4Window.dismiss();
			goAlbumTakeMp4s();
		}


	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// 拍照返回
				case TAKE_PICTURE:
					for (ImageBean bean : Bimp.tempSelectBitmap) {
						Log.d("bean", bean.getPath());
					}

					// A shot is added only while fewer than 9 photos are held; a compressed copy
					// is saved under a millisecond name, but the bean keeps filepath, so report()
					// uploads the file the camera wrote.
					if (Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {

						String fileName = String.valueOf(System.currentTimeMillis());
						Bitmap bm = BitmapUtils.getCompressedBitmap(mActivity, filepath);
						FileUtils.saveBitmap(bm, fileName);

						ImageBean isb = new ImageBean();
						isb.setBitmap(bm);
						isb.setPath(filepath);
						// No notify here: onResume runs after onActivityResult and refreshes the
						// adapter.
						Bimp.tempSelectBitmap.add(isb);
					}


					break;
				case CAMERA_REQUEST_CODE:
					// Makes sure the folder exists, passes default.jpg and a new UUID-named path
					// to CommonUtil.dealImage, then deletes default.jpg so the next capture starts
					// fresh.
					File photoFolder = new File(photoFolderAddress);
					if(!photoFolder.exists() || !photoFolder.isDirectory()){
						photoFolder.mkdirs();
					}
					String finallyAddress = photoFolderAddress+File.separator + CommonUtil.getUUID32()+".jpg";
					CommonUtil.dealImage(defaultPhotoAddress,finallyAddress);
					File file = new File(defaultPhotoAddress);
					file.delete();
					// The processed file is kept even when 9 photos are already held; only the
					// grid entry is skipped.
					if (Bimp.tempSelectBitmap.size() < 9) {
						ImageBean isb = new ImageBean();
						isb.setBitmap(CommonUtil.getBitmapFromAbsolutePath(finallyAddress));
						isb.setPath(finallyAddress);
						Bimp.tempSelectBitmap.add(isb);
						adapter.notifyDataSetChanged();
					}
					break;
				case TAKE_SYSTEM_VIDEO:
					// The camera may write to video_file without handing back any data.
					Uri uri0 = data == null ? Uri.fromFile(video_file) : data.getData();
					if (uri0 == null) {
						return;
					}
					// 视频相对路径转换
					String path = uri0.getPath();
					// Strips the file-provider prefix so the path can be used as a plain file path
					// for the thumbnail and the upload.
					path = CameraUtils.removeFileProviderPrefix(path);

					ImageBean isb = new ImageBean("", path, VideoThumbnailUtil.createVideoThumbnail(path));//显示视频缩略图
					// Any video already held rejects the new one: with 1 held, 1 + 1 = 2 > 1, so a
					// toast for the limit of 1 is shown and nothing is added.
					if (mMp4ImageList.size() + 1 > 1) {

						Toast.makeText(mActivity, FormatUtil.getMp4Limitation(mActivity, 1), Toast.LENGTH_SHORT).show();
						return;
					}
					mMp4ImageList.add(isb);
					mp4PictureAdapter.notifyDataSetChanged();
					break;
				case 20003:
					if (data == null)
						return;
					// The picker's entity is formatted back into mDate, which report() sends.
					DateTimeEntity dateTimeEntity = (DateTimeEntity) data.getSerializableExtra(MY_SERIALIZABLE_DATE_TIME);
					mDate = FormatUtil.getStringDateFromDateTimeEntity(dateTimeEntity);
					tv_case_happen_time.setText(mDate);
					break;
				case 20001:
					if (data == null)
						return;
					LatLng position = data.getParcelableExtra(MY_SERIALIZABLE_POSITION);
					String address = data.getStringExtra(MY_ADDRESS);
					// The previous position and address are kept unless both come back non-empty.
					if (position == null || TextUtils.isEmpty(address))
						return;
					mPosition = position;
					mAddress = address;
					tv_case_happen_location.setText(mAddress);
					break;
				case 20002:
					if (data == null)
						return;
					// The picker returns its paths under this key.
					ArrayList<String> selectedImgList = data.getStringArrayListExtra("chat_activity_2_mp4_activity");
					if (selectedImgList == null || selectedImgList.size() <= 0)
						return;
					// The whole selection is rejected when it would pass one video: 0 held plus 2
					// picked gives 2 > 1, so none are added.
					if (mMp4ImageList.size() + selectedImgList.size() > 1) {
						Toast.makeText(mActivity, FormatUtil.getMp4Limitation(mActivity, 1), Toast.LENGTH_SHORT).show();
						return;
					}
					for (int i = 0; i < selectedImgList.size(); i++) {
						String s = selectedImgList.get(i);
						// Each bean's id is its index in the selection, with a thumbnail made from
						// the file.
						ImageBean bean = new ImageBean( i + "", s, VideoThumbnailUtil.createVideoThumbnail(s));//显示视频缩略图
						mMp4ImageList.add(bean);
					}
					mp4PictureAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the photo grid, which AlbumActivity may have changed through the shared static
		// list.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Extra keys shared with DateTimePickerActivity and MapActivity for passing values in both
	 * directions.
	 */
	public static final String MY_SERIALIZABLE_DATE_TIME = "my_serrializable_date_time";
	public static final String MY_SERIALIZABLE_POSITION = "my_serializable_position";
	public static final String MY_ADDRESS = "my_address";
	public LocationClient mLocClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Cleared on the first fix so the client is stopped only once.
	 */
	boolean isFirstLoc = true;// 是否首次定位

	private MyLocationConfiguration.LocationMode mCurrentMode;

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			mPosition = new LatLng(location.getLatitude(), location.getLongitude());

			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mPosition));

			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll).zoom(18.0f);
				mLocClient.stop();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	GeoCoder mSearch = null;

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

		// On a null or failed lookup a toast is shown and the previous address stays.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {//详细地址没有检索到
			Toast.makeText(mActivity, "抱歉，未能找到结果",
					Toast.LENGTH_LONG).show();
			return;
		}

		String address = result.getAddress();
		mAddress = address;
		tv_case_happen_location.setText(mAddress);
	}


	private void upload() {
		List<String> list = new ArrayList<String>();
		list.add("/storage/emulated/0/DCIM/Camera/IMG_20160217_014126.jpg");
		list.add("/storage/emulated/0/DCIM/Camera/IMG_20160218_221911.jpg");
		new ImagesUploader().MyUploadMultiFileSync("https://httpbin.org/post", list, null);
		myHandler.sendEmptyMessage(0);
	}

	private AlertDialog mAlertDialog;

	/**
	 * Every message first toggles the progress dialog that startReportThread opened. A what of -1
	 * shows a failure toast; 10008 shows success, closes the screen and broadcasts the success
	 * action. Other values only close the dialog.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			toggleCircleProgress(mActivity);
			switch (msg.what) {
				case -1:
					Toast.makeText(mActivity, "报警失败!", Toast.LENGTH_LONG).show();
					break;
				case 10008:
					Toast.makeText(mActivity, "已发送", Toast.LENGTH_LONG).show();
					finish();
					Intent intent = new Intent();
					intent.setAction("com.jalnovia.reportaction_report_success_message");
					sendBroadcast(intent);
					break;
			}
		}

	};

	/**
	 * The dialog opens before the thread starts; report() makes a blocking network call, which
	 * Android does not allow on the main thread.
	 */
	private void startReportThread() {
		toggleCircleProgress(mActivity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					report();
				} catch (Exception e) {
					toggleCircleProgress(mActivity);
					runOnUiThread(() -> Toast.makeText(IWillReportActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show());
					e.printStackTrace();
				}
			}
		}).start();
	}


	/**
	 * One field map feeds both SignUtil.getHeaderMap (timestamp and Authorization headers) and
	 * SignUtil.getUrl, so these values must not change between the two calls. Each photo is sent
	 * as an images part and each video as a videos part, using its file name.
	 */
	private void report() {
		Map<String, String> map = new HashMap<>();
		map.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
		map.put("description", et_description.getText().toString().trim());
		map.put("timeOfCase", mDate);
		map.put("address", mAddress);
		map.put("latitude", "" + mPosition.latitude);
		map.put("longitude", "" + mPosition.longitude);
		Map<String, String> headers = SignUtil.getHeaderMap(map);

		HttpRequest request = HttpRequest.post(SignUtil.getUrl("https://report.example/ApiServer/api/alarm/reportedCase.n", map))
				.contentType("multipart/form-data")
				.header("timestamp", headers.get("timestamp"))
				.header("Authorization", headers.get("Authorization"));
		if (Bimp.tempSelectBitmap.size() > 0) {
			for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
				File f = new File(Bimp.tempSelectBitmap.get(i).getPath());
				request.part("images", f.getName(), f);

			}
		}

		if (mMp4ImageList.size() > 0) {
			for (int i = 0; i < mMp4ImageList.size(); i++) {
				File f = new File(mMp4ImageList.get(i).getPath());
				request.part("videos", f.getName(), f);
			}
		}

		// code() sends the request and waits for the status; the body is read afterwards and
		// carried in msg.obj.
		int code = request.code();
		String str = request.body();

		Message msg = new Message();
		msg.obj = str;
		// Only HTTP 200 counts as success (10008); every other status becomes -1.
		if (code == HttpURLConnection.HTTP_OK) {
			msg.what = 10008;
		} else
			msg.what = -1;
		myHandler.sendMessage(msg);

	}
	/**
	 * Returns the external storage root when it is mounted; otherwise shows a toast with the
	 * storage state and returns null.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		} else {
			Toast.makeText(mActivity, "msg" + "SD卡不可用" + Environment.getExternalStorageState(), Toast.LENGTH_SHORT).show();
		}
		return sdDir == null ? null : sdDir.toString();
	}

	/**
	 * Creates VIDEO_FILE_PATH if it is missing and returns a File named by the current second; the
	 * file itself is not created here.
	 */
	protected File videoRename() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = sdf.format(new Date()) + ".mp4";
		String videoPath = VIDEO_FILE_PATH;
		File fileDir = new File(videoPath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(videoPath + fileName);
		return file;
	}

	/**
	 * Flips the progress dialog: it dismisses the dialog if it is showing, otherwise it builds a
	 * new non-cancelable one with the reporting tip. Calls must therefore come in pairs, as
	 * startReportThread and myHandler do.
	 */
	public void toggleCircleProgress(Context context) {
		if (mAlertDialog != null && mAlertDialog.isShowing())
			mAlertDialog.dismiss();
		else {
			mAlertDialog = new AlertDialog.Builder(context).setCancelable(false).create();
			mAlertDialog.show();
			View view = LayoutInflater.from(mActivity).inflate(R.layout.progress_bar_circle, null);
			TextView tv_tip = (TextView) view.findViewById(R.id.tv_tip);
			tv_tip.setText(getString(R.string.reporting));
			mAlertDialog.setContentView(view);
		}
	}

	/**
	 * The video grid and its adapter, set up in initView alongside the photo grid.
	 */
	private NoScrollGridView mp4NoScrollGridView;
	private Mp4PictureAdapter mp4PictureAdapter;

	/**
	 * Holds at most one video; both add paths in onActivityResult enforce that limit before
	 * adding.
	 */
	private ArrayList<ImageBean> mMp4ImageList = new ArrayList<>();

}
