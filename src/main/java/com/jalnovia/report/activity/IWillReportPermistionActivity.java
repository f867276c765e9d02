/*
 * Collects an incident report on one screen: a description, a time, a location, photos and a
 * single video, then sends them as a signed multipart POST. Photos live in the static list
 * Bimp.tempSelectBitmap, which PictureAdapter reads, and selectPhotoList mirrors them as
 * LocalMedia so the album picker can preselect them. The video lives in mMp4ImageList, which
 * mp4PictureAdapter shares. The location client fills mPosition and starts a reverse geocode that
 * fills mAddress, and the time and map pickers return through onActivityResult. Submitting runs
 * report() on a worker thread, which posts its outcome to myHandler on the main thread, where the
 * progress dialog opened before the thread started is closed.
 */
package com.jalnovia.report.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.adapter.Mp4PictureAdapter;
import com.jalnovia.report.bean.DateTimeEntity;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.DensityUtil;
import com.jalnovia.report.util.FileSizeUtil;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.GlideEngine;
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
import com.hankkin.WeiXinSelectImgs.adapter.PictureAdapter;
import com.hankkin.WeiXinSelectImgs.model.ImageBean;
import com.hankkin.WeiXinSelectImgs.popwindow.SelectMp4PopupWindow;
import com.hankkin.WeiXinSelectImgs.popwindow.SelectPicPopupWindow;
import com.hankkin.WeiXinSelectImgs.utils.Bimp;
import com.hankkin.WeiXinSelectImgs.utils.BitmapUtils;
import com.hankkin.WeiXinSelectImgs.utils.FileUtils;
import com.hankkin.WeiXinSelectImgs.view.NoScrollGridView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.luck.picture.lib.utils.DateUtils;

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

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Views pass this activity to setOnClickListener, so BaseActivity must provide
 * View.OnClickListener; onClick below calls super first and then dispatches by view id. The
 * activity is also the listener for mSearch's geocode results.
 */
public class IWillReportPermistionActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	/**
	 * Request code for the system camera intent started by goCamera and read back in the
	 * TAKE_PICTURE branch of onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0;
	  /**
	   * Request code whose onActivityResult branch reads a video Uri from the returned Intent and
	   * applies the size and count limits.
	   */
	  private static final int TAKE_SYSTEM_VIDEO = 1;
	  private static final int TAKE_VIDEO = 200;
	  private static final int RC_CAMERA_PERM = 128; // camera permissions request code
	/**
	 * After READ_EXTERNAL_STORAGE is granted under this code, EasyPermissions calls
	 * goAlbumTakePictures again.
	 */
	private static final int RC_SELECT_PHOTO = 129;
	/**
	 * Its onActivityResult branch reads the capture from defaultPhotoAddress and writes the
	 * processed copy under photoFolderAddress, both set in initData.
	 */
	private static final int CAMERA_REQUEST_CODE = 30001;
	/**
	 * Extra keys shared with DateTimePickerActivity and MapActivity; the same keys are used to
	 * send the current value and to read the picked one back.
	 */
	public static final String MY_SERIALIZABLE_DATE_TIME="my_serrializable_date_time";
	public static final String MY_SERIALIZABLE_POSITION="my_serializable_position";
	  public static final String MY_ADDRESS="my_address";
	// launch dialog
	private AlertDialog mAlertDialog;

	/**
	 * Assigned in onCreate before initView, because the listeners and adapters built there use it
	 * as their Context.
	 */
	Activity mActivity;
	private SelectPicPopupWindow menuWindow;
	private NoScrollGridView noScrollGridView;
	private PictureAdapter adapter;
	private LinearLayout ll_case_happen_time;
	private LinearLayout ll_case_happen_location;
	private TextView tv_case_happen_time;
	private TextView tv_case_happen_location;
	/**
	 * Folder chosen in goCamera; kept so the TAKE_PICTURE branch can read the captured image back
	 * from it.
	 */
	private String filepath;
	/**
	 * Formatted case time. It starts as the current time from FormatUtil.getDateFormat, is parsed
	 * back into a DateTimeEntity when the picker opens, and is sent as timeOfCase.
	 */
	private String mDate;
	/**
	 * Null until the first location fix or a map pick sets it; report() reads its latitude and
	 * longitude.
	 */
	private LatLng mPosition;
	/**
	 * Filled by the reverse geocode result or by the address MapActivity returns, and sent as the
	 * address parameter.
	 */
	private String mAddress;
	private EditText et_description;
	private ImageView iv_add_pic;
	private ImageView iv_vedio;
	/**
	 * Built by videoRename, in initView below Android M and in addPermission once a permission is
	 * already held.
	 */
	private File video_file;
	/**
	 * Evaluated once when the class loads, from the external storage root plus a videos folder.
	 */
	private static final String VIDEO_FILE_PATH = Environment
		      .getExternalStorageDirectory().getAbsolutePath() + "/videos/";
	  public static Bitmap bitmap;
	  
	  private NoScrollGridView mp4NoScrollGridView;
	  private Mp4PictureAdapter mp4PictureAdapter;
	  private SelectMp4PopupWindow mp4Window;
	  /**
	   * initView replaces this initial list before handing it to mp4PictureAdapter, so adapter and
	   * field hold the same list. Every path that adds checks the size first, so it holds at most
	   * one video.
	   */
	  private  ArrayList<ImageBean> mMp4ImageList = new ArrayList<ImageBean>();
	  private ImageView iv_add_video;
	  private TextView tv_call_110_now;
	  
	 	/**
	 	 * Created in initData; it delivers fixes to myListener until the first fix stops it.
	 	 */
	 	public	LocationClient mLocClient = null;
	 	public BDLocationListener myListener = new MyLocationListener();
	 	private MyLocationConfiguration.LocationMode mCurrentMode;
	 	
		/**
		 * Cleared by the first fix, which also stops mLocClient, so the screen normally takes a
		 * single automatic fix.
		 */
		boolean isFirstLoc = true; // 是否首次定位
		/**
		 * Created in initView and released in onDestroy; its answers arrive in
		 * onGetReverseGeoCodeResult.
		 */
		GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_i_will_report);
		 mActivity=this;
		initView();
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		initHeader();
		iv_add_video = (ImageView) findViewById(R.id.iv_add_video);
		// The click goes through this activity's onClick, which opens the same video popup as the
		// grid's add cell.
		iv_add_video.setOnClickListener(this);
		iv_vedio = (ImageView) findViewById(R.id.iv_vedio);

		noScrollGridView = (NoScrollGridView) findViewById(R.id.noScrollgridview);
		// A transparent selector removes the default highlight drawn over a touched cell.
		noScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new PictureAdapter(this);
		noScrollGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// The grid shows one cell beyond the selected photos as the add button. With two
				// photos, cells 0 and 1 ask to delete and cell 2, equal to the size, opens the
				// source popup.
				if (position == Bimp.getTempSelectBitmap().size()) {
					selectImgs();
				} else {
					new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认删除").setMsg("您确认删除吗？")
							.setPositiveButton("确认", new OnClickListener() {
								@Override
								public void onClick(View v) {

									 // Reads the bean at the time of confirmation through the
									 // final position captured when the cell was tapped.
									 ImageBean bean =Bimp.getTempSelectBitmap().get(position);
									 List<ImageBean> list=new ArrayList<ImageBean>();
									 list.add(bean);
									 // removeAll deletes every entry equal to the tapped bean, not
									 // only the one at this position. The album's preselection
									 // drops the same file.
									 Bimp.tempSelectBitmap.removeAll(list);
									 // Matches LocalMedia by real path, so the next album launch
									 // through setSelectedData no longer preselects the removed
									 // file.
									 selectPhotoList.removeIf(media -> bean.getPath().equals(media.getRealPath()));
									
									adapter.notifyDataSetChanged();

								}
							}).setNegativeButton("取消", new OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							}).show();
				}
			}
		});

		// The adapter is attached after the click listener; both read Bimp's list, so the cell
		// count and the add-button index agree.
		noScrollGridView.setAdapter(adapter);
		
		
		 mp4NoScrollGridView	 =(NoScrollGridView) findViewById(R.id.mp4NoScrollgridview);
		 mp4NoScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		 // The adapter gets this same instance, so adds and removes on mMp4ImageList followed by
		 // notifyDataSetChanged show up in the grid.
		 mMp4ImageList=new ArrayList<ImageBean>();
		 mp4PictureAdapter=new Mp4PictureAdapter(mActivity);
		 mp4PictureAdapter.setTempMp4ImageList(mMp4ImageList);
		 mp4NoScrollGridView.setAdapter(mp4PictureAdapter);
		 mp4NoScrollGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				// 最后一个条目是添加按钮
				if (position == mMp4ImageList.size()) {
					selectMp4s();
				} else {
					new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认删除").setMsg("您确认删除吗？")
					.setPositiveButton("确认", new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes by index from mMp4ImageList only; after that the count check
							// lets a new video be added again.
							mMp4ImageList.remove(position);
							mp4PictureAdapter.notifyDataSetChanged();

						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
				}
			}
		});



		tv_case_happen_time = (TextView) findViewById(R.id.tv_case_happen_time);
		tv_case_happen_location = (TextView) findViewById(R.id.tv_case_happen_location);
		tv_call_110_now = (TextView) findViewById(R.id.tv_call_110_now);
		// Tapping this view goes to dialog(), which checks the description before asking to
		// confirm the report.
		tv_call_110_now.setOnClickListener(this);
		et_description = (EditText) findViewById(R.id.et_description);

		// 创建地理编码检索实例
		mSearch = GeoCoder.newInstance();
		// 设置反地理编码检索的监听者
		mSearch.setOnGetGeoCodeResultListener(this);

		ll_case_happen_time = (LinearLayout) findViewById(R.id.ll_case_happen_time);
		ll_case_happen_time.setOnClickListener(this);
		ll_case_happen_location = (LinearLayout) findViewById(R.id.ll_case_happen_location);
		ll_case_happen_location.setOnClickListener(this);

		 // Below Android M no runtime request happens, so the video file is prepared here; on M
		 // and above addPermission does it once the permission is held.
		 if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M&&getSDPath()!=null) {
		      video_file = videoRename();
		    } 
	}

	private void initData() throws Exception {
		// Asks for storage and camera access in one batch before the location client starts.
		getPermissions();

		// The photo list is static and outlives the activity, so leftovers from an earlier visit
		// are dropped before this screen uses it.
		if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
			Bimp.tempSelectBitmap.clear();
		}
		mDate = FormatUtil.getDateFormat();
		tv_case_happen_time.setText(mDate);

		
		  // The client is built with the activity as context and the listener is registered before
		  // start, so no fix is missed.
		  mLocClient = new LocationClient(mActivity);
		  mLocClient.registerLocationListener( myListener ); //注册监听函数
			
		 LocationClientOption option = new LocationClientOption();
		 option.setOpenGps(true);//可选，设置是否使用gps，默认false
		 option.setCoorType("bd09ll");
		 option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		 // initLocation builds the option set that is actually passed to setLocOption, so it must
		 // run before start.
		 initLocation();
		 
		 // Fixes then arrive on MyLocationListener about every 1000 ms until the first one stops
		 // the client.
		 mLocClient.start();//调用此方法开始定位
	
		 
			// These paths feed the CAMERA_REQUEST_CODE branch of onActivityResult. If getSDPath()
			// returns null, concatenation gives a path starting with "null".
			defaultPhotoAddress = CommonUtil.getSDPath() + File.separator + "default.jpg";
			photoFolderAddress = CommonUtil.getSDPath() + File.separator + "TestPhotoFolder";
		 
		 
		
	}
	private void initLocation() {
		 
		  LocationClientOption option = new LocationClientOption();

		  option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备

		  option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系

		  int span=1000;

		  option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的

		  option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要

		  option.setOpenGps(true);//可选，默认false,设置是否使用gps

		  option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果

		  option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”

		  option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到

		  option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认不杀死

		  option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集

		  option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要

		  // The options take effect only once passed here; initData calls this before
		  // mLocClient.start().
		  mLocClient.setLocOption(option);
		 
	}

	/**
	 * 标题栏布局
	 */
	private void initHeader() {
		final TextView tvTitle = (TextView) findViewById(R.id.tv_header);
		tvTitle.setText(getString(R.string.i_have_to_report));
		 ImageView iv_back_view = (ImageView) findViewById(R.id.iv_back_view);
		  iv_back_view.setVisibility(View.VISIBLE);
		// 返回按钮
		final ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		 // Releases the geocoder and clears the static photo list so the next screen that uses
		 // Bimp starts empty.
		 super.onDestroy();
		 // Stopped here too in case the first fix never came.
		 mLocClient.stop();
		 mSearch.destroy();
		// 清除已选择的照片
		if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
			Bimp.tempSelectBitmap.clear();
		}
	}

	@Override
	public void onClick(View v) {
		// Runs BaseActivity's handling first, then handles only the ids below; other ids fall
		// through the switch.
		super.onClick(v);
		Intent mIntent;
		switch (v.getId()) {
		case R.id.iv_add_video:
			selectMp4s();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_case_happen_time:
			// Opens the time picker with the current mDate parsed into a DateTimeEntity; the
			// answer returns under 20003.
			mIntent = new Intent(mActivity, DateTimePickerActivity.class);
			Bundle bundle = new Bundle();
			DateTimeEntity dateTimeEntity=FormatUtil.getDateTimeFromString(mDate);
			bundle.putSerializable(MY_SERIALIZABLE_DATE_TIME, dateTimeEntity);
			mIntent.putExtras(bundle);
			startActivityForResult(mIntent, 20003);
			break;
		case R.id.ll_case_happen_location:
			// Opens the map with the current position, which is null before any fix or pick; the
			// answer returns under 20001.
			mIntent = new Intent(mActivity, MapActivity.class);
			bundle = new Bundle();
			bundle.putParcelable(MY_SERIALIZABLE_POSITION, mPosition);
			
			mIntent.putExtras(bundle);
			startActivityForResult(mIntent, 20001);
			break;
		case R.id.tv_call_110_now:
			dialog();
				break;
		}
	}

	protected void dialog() {
	
		// A description that is empty or only whitespace stops here with a toast, before any
		// confirmation dialog.
		if(TextUtils.isEmpty(et_description.getText().toString().trim())){
			Toast.makeText(mActivity, getString(R.string.danger_description_cannot_be_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		
		new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认报警").setMsg("您确认报警吗？")
				.setPositiveButton("确认", new OnClickListener() {
					@Override
					public void onClick(View v) {
						

						// Only a verified user who is online reaches startReportThread; an
						// unverified user is sent to LoginActivity and nothing is submitted.
						if(PreferenceUtil.isIdVerified(mActivity)){
							if(NetworkUtil.isOnline(IWillReportPermistionActivity.this)){
								
								startReportThread();
							}else{
								Toast.makeText(IWillReportPermistionActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
							}
							
						}else{ Intent intent = new Intent(mActivity, LoginActivity.class);
						startActivity(intent);}
					}
				}).setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}).show();
	}
	  /**
	   * Records a video through PictureSelector's camera with a 300-second cap, then applies the
	   * same one-video limit as the album path.
	   */
	  private void takeVideo(){
	    Log.d("REPORT", "开始拍摄视频");
		PictureSelector.create(this)
	        .openCamera(SelectMimeType.ofVideo())
	        .setRecordVideoMaxSecond(300)
	        .forResult(new OnResultCallbackListener<LocalMedia>() {
	            @Override
	            public void onResult(ArrayList<LocalMedia> result) {
	            	if(result==null||result.isEmpty()){
	            		Toast.makeText(IWillReportPermistionActivity.this, "获取视频错误", Toast.LENGTH_LONG).show();
	    	    		return;
	            	}
	            	// Only the first result is used; its thumbnail is built before the count check
	            	// runs.
	            	String videoFilePath=result.get(0).getRealPath();
	            	ImageBean bean=
	           				  new ImageBean("", videoFilePath, VideoThumbnailUtil.createVideoThumbnail(videoFilePath));
	           // With an empty list 0 + 1 = 1 passes; with one video 1 + 1 = 2 is rejected with
	           // the limit toast and nothing is added.
	           if(mMp4ImageList.size() + 1 > 1){
	            		   Toast.makeText(mActivity, FormatUtil.getMp4Limitation(mActivity,1), Toast.LENGTH_SHORT).show();
	            		 return;
	            	  }
	          	mMp4ImageList.add(bean);
	          	// selectMediaList receives the same LocalMedia that was added to the grid.
	          	selectMediaList.add(result.get(0));
	            mp4PictureAdapter.notifyDataSetChanged();
	             
	            }

	            @Override
	            public void onCancel() {

	            }
	        });
	    
	    
	  
	   
	    }
 	 
 		/**
 		 * Set in initData and read only by the CAMERA_REQUEST_CODE branch of onActivityResult.
 		 */
 		private String defaultPhotoAddress = null;
 		private String photoFolderAddress = null;
	 
 	  @SuppressLint("ResourceAsColor")
 	  @AfterPermissionGranted(RC_SELECT_PHOTO)
 	  private void goAlbumTakePictures() {
 		
 		// Without read access the method requests it and returns; the @AfterPermissionGranted
 		// annotation calls it again once access is granted.
 		if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
 			EasyPermissions.requestPermissions(this,getString( R.string.rationale_album), RC_SELECT_PHOTO , Manifest.permission.READ_EXTERNAL_STORAGE);
 			return;
 		}
 		// 相册选择图片
 		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
 		// Dynamically config personalization settings
 	    PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
 	    TitleBarStyle albumTitleBarStyle = new TitleBarStyle();
 	    albumTitleBarStyle.setTitleBackgroundColor(getColor(R.color.color_00267d)); // Title Bar background color
 	    selectorStyle.setTitleBarStyle(albumTitleBarStyle);
 	    // Opens an image-only gallery with at most 3 picks, compression through
 	    // ImageFileCompressEngine, and the current selectPhotoList preselected.
 	    PictureSelector.create(this)
 	        .openGallery(SelectMimeType.ofImage())
 	       .setImageEngine(GlideEngine.createGlideEngine())
                 .setCompressEngine(new ImageFileCompressEngine())
                .setMaxSelectNum(3)
                .setSelectMaxFileSize(1024*5)// Video maximum size, and image
                 .isPreviewFullScreenMode(false) // Whether preview is full-screen mode
                 .setSelectorUIStyle(selectorStyle)
                .setSelectedData(selectPhotoList)
                 .buildLaunch(R.id.fragment_container, new OnResultCallbackListener<LocalMedia>() {
 	    	@Override
    		public void onResult(ArrayList<LocalMedia> result) {
 	    		findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
    		if(result==null||result.isEmpty()){
    			runOnUiThread(() -> Toast.makeText(mActivity, "获取照片错误，请重试", Toast.LENGTH_LONG).show());
    			return;
	    		}
    		// An album result replaces the whole photo set; both lists are cleared and rebuilt in
    		// result order, which keeps them index-aligned.
    		Bimp.tempSelectBitmap.clear();
			selectPhotoList.clear();
    		for (int i=0;i<result.size();i++) {
    			
    			String path=result.get(i).getRealPath();
        		
    			// Decodes the full file into a Bitmap for the grid; decodeFile returns null when
    			// the file can't be decoded.
    			Bitmap bitmap=BitmapFactory.decodeFile(path);
    			ImageBean bean=new ImageBean();
		   	       bean.setBitmap(bitmap);
	       	       bean.setPath(path);
		   	       Bimp.tempSelectBitmap.add(bean);
		   	    selectPhotoList.add(result.get(i));
	
	       	       // The refresh is posted to the UI thread once per added photo, so each one
	       	       // appears as it is added.
	       	       runOnUiThread(() -> adapter.notifyDataSetChanged());
			}
    		  
    	}

			@Override
			public void onCancel() {
				findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
			}
			
			
 	    });
    

 	}
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void goAlbumTakeMp4s(){
    	// Video selection needs camera, write and read access; if any is missing it requests all
    	// three under RC_CAMERA_PERM and returns.
    	if(!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)){
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_album),RC_CAMERA_PERM, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		// 相册选择视频
    				
					findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
					// The album is limited to one video of at most 300 seconds, for both selection
					// and recording.
					PictureSelector.create(this)
					.openGallery(SelectMimeType.ofVideo())
					 .setMaxSelectNum(1)// 最大选择数量
	                 .setRecordVideoMaxSecond(300)// 视频录制最大秒数
	                 .setSelectMaxDurationSecond(300)// 视频选择最大秒数
	                 .isPreviewFullScreenMode(false) // 预览是否全屏模式
	                 .setImageEngine(GlideEngine.createGlideEngine())
	                 .buildLaunch(R.id.fragment_container,new OnResultCallbackListener<LocalMedia>() {
	    	   	    	
					
					@Override
					public void onResult(ArrayList<LocalMedia> result) {
						findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
						if(result==null||result.isEmpty()){
		            		Toast.makeText(IWillReportPermistionActivity.this, "获取视频错误", Toast.LENGTH_LONG).show();
		    	    		return;
		            	}
						String videoFilePath=result.get(0).getRealPath();
						ImageBean bean=
		          				  new ImageBean("", videoFilePath, VideoThumbnailUtil.createVideoThumbnail(videoFilePath));
		          // Same one-video rule as takeVideo: an existing entry makes 1 + 1 = 2 exceed the
		          // limit and the pick is dropped.
		          if(mMp4ImageList.size() + 1 > 1){
		           		   Toast.makeText(mActivity, FormatUtil.getMp4Limitation(mActivity,1), Toast.LENGTH_SHORT).show();
		           		 return;
		           	  }
		         	mMp4ImageList.add(bean);
		         	
		         	
		         	
		         	selectMediaList.add(result.get(0));
		         	
		         	
		         	
		         	mp4PictureAdapter.notifyDataSetChanged();
						
						
					}
					
					@Override
					public void onCancel() {
						findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
					}
				});
				
				
			
			
	
   
    }

	private void selectImgs() {
		// The keyboard is hidden first so the bottom popup is not drawn behind it.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_description.getWindowToken(), 0);
		// The popup gets the camera and album handlers defined below; menuWindow is kept so those
		// handlers can dismiss it.
		menuWindow = new SelectPicPopupWindow(mActivity, cameraBtnOnClick, photoBtnOnClick);
		// 显示窗口
		menuWindow.showAtLocation(this.findViewById(R.id.tv_add_pic), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	
	private void selectMp4s(){
		// Kept in mp4Window so the two video handlers can dismiss it before starting their flow.
		mp4Window=new SelectMp4PopupWindow(mActivity,mp4CameraBtnClick,mp4PhotoBtnClick);
		// 显示窗口
		mp4Window.showAtLocation(this.findViewById(R.id.tv_add_mp4), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
	}
	
	//为弹出窗口实现监听类
	private OnClickListener cameraBtnOnClick =new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The popup closes before the permission check, so a permission dialog is not stacked
			// over it.
			menuWindow.dismiss();
			goCameraTakePhotos();
		}

	};
   @SuppressLint("QueryPermissionsNeeded")
   @AfterPermissionGranted(RC_CAMERA_PERM)
    private void goCameraTakePhotos(){
	   Log.d("REPORT", "开始拍照");
		// All three permissions are needed; a missing one triggers a batch request and the
		// annotation re-runs this method after the grant.
		if(!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
				
				
				){
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),RC_CAMERA_PERM, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			return;
		}
		//拍照
		if (CommonUtil.getSDPath() == null) {
			Toast.makeText(mActivity, "请安装SD卡", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Captures through PictureSelector's camera; results are decoded the same way as album
		// picks.
		PictureSelector.create(this)
        .openCamera(SelectMimeType.ofImage())
        .forResult(
        		new OnResultCallbackListener<LocalMedia>() {
	    	@Override
    		public void onResult(ArrayList<LocalMedia> result) {
    		if(result==null||result.isEmpty()){
    			runOnUiThread(() -> Toast.makeText(mActivity, "获取照片错误，请重试", Toast.LENGTH_LONG).show());
    			return;
	    		}
    		// A camera result is added to the photo selection, after earlier album picks.
    		for (int i=0;i<result.size();i++) {
    			
    			String path=result.get(i).getRealPath();
        		
    			Bitmap bitmap=BitmapFactory.decodeFile(path);
    			ImageBean bean=new ImageBean();
		   	       bean.setBitmap(bitmap);
	       	       bean.setPath(path);
		   	       Bimp.tempSelectBitmap.add(bean);
		   	    selectPhotoList.add(result.get(i));
	
	       	       runOnUiThread(() -> adapter.notifyDataSetChanged());
			}
    		  
    	}

			@Override
			public void onCancel() {
				
			}
			
			
			
        			
        });
	   
		}

//		图库拍图按钮默认按钮
	private OnClickListener photoBtnOnClick = new OnClickListener() {

		@SuppressLint("QueryPermissionsNeeded")
		@Override
		public void onClick(View v) {
			// Dismisses the source popup before opening the embedded album.
			menuWindow.dismiss();
			goAlbumTakePictures();
		}
		
	};
//	下面是视屏的事件
	private OnClickListener mp4CameraBtnClick=new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Closes the video popup, then starts recording.
			mp4Window.dismiss();
			takeVideo();
		}

	};
		//为弹出窗口实现监听类
	private 	OnClickListener mp4PhotoBtnClick=new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Closes the video popup, then opens the video album after its permission check.
			mp4Window.dismiss();
			goAlbumTakeMp4s();
		}
		
	};

	@SuppressLint("SimpleDateFormat")
	private void goCamera() {
		filepath = FileUtils.iniFilePath(mActivity);
		File file = new File(filepath, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri=Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
		// filepath is kept in a field because onActivityResult reads it later.
		startActivityForResult(intent, TAKE_PICTURE);
	}

	

	/**
	 * LocalMedia twins of Bimp's photos, passed to setSelectedData so the album reopens with the
	 * current picks checked.
	 */
	private List<LocalMedia> selectPhotoList=new ArrayList<LocalMedia>();
	/**
	 * Receives each chosen video's LocalMedia from takeVideo and goAlbumTakeMp4s.
	 */
	private ArrayList<LocalMedia> selectMediaList=new ArrayList<LocalMedia>();
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled picker or camera leaves every field as it was.
		if (Activity.RESULT_OK == resultCode) {
		      Uri uri;
			switch (requestCode) {
			
			case TAKE_PICTURE:
				// Logs each selected photo path before the new capture is added.
				for (ImageBean bean : Bimp.tempSelectBitmap) {

					Log.d("bean", bean.getPath());
				}
				// Room is left for at most three photos: with two a capture is added as the third,
				// with three it is dropped.
				if (Bimp.tempSelectBitmap.size() < 3 && resultCode == RESULT_OK) {
					String timeStamp = String.valueOf(System.currentTimeMillis());

					 // The compressed bitmap is shown and saved under a timestamp name, while the
					 // bean keeps the original capture path that report() uploads. The grid
					 // refreshes in onResume, which runs after this callback.
					 Bitmap bm = BitmapUtils.getCompressedBitmap(mActivity,filepath);
					// 保存图片
					 FileUtils.saveBitmap(bm, timeStamp);
					 ImageBean bean=new ImageBean();
					 bean.setBitmap(bm);
					 bean.setPath(filepath);
					 Bimp.tempSelectBitmap.add(bean);
				}
				break;
			case TAKE_SYSTEM_VIDEO:
	        // A result with no Uri ends the callback without adding anything.
	        uri = data.getData();
	        if(uri==null){
	          return;
	        }
	        String path = CameraUtils.removeFileProviderPrefix(uri.getPath());
	        double size = FileSizeUtil.getFileSizeFromPath(path, 3);
	        // Files whose size, as returned by FileSizeUtil for this path, is over 20 are rejected
	        // with getMp4SizeLimitation's message.
	        if(size > 20){
	          Toast.makeText(mActivity, FormatUtil.getMp4SizeLimitation(mActivity,20), Toast.LENGTH_SHORT).show();
	          return;
	        }
	       
	        ImageBean videoBean=
				  new ImageBean("", path, VideoThumbnailUtil.createVideoThumbnail(path));
      // The one-video limit applies here too; an existing entry blocks the new one.
      if(mMp4ImageList.size() + 1 > 1){
       		   Toast.makeText(mActivity, FormatUtil.getMp4Limitation(mActivity,1), Toast.LENGTH_SHORT).show();
       		 return;
       	  }
      	mMp4ImageList.add(videoBean);
        mp4PictureAdapter.notifyDataSetChanged();
			break;
			// Takes a list of video paths under the chat_activity_2_mp4_activity extra; the batch
			// is all-or-nothing, so one stored video plus two new paths gives 3 > 1 and nothing is
			// added.
			case 20002:
				if(data==null){
					return;
				}
			
				 	ArrayList<String> paths=
				 	data.getStringArrayListExtra("chat_activity_2_mp4_activity");
				 	if (paths!=null&&paths.size()>0) {
				 		if(mMp4ImageList.size() + paths.size() > 1){
				    		   Toast.makeText(mActivity, FormatUtil.getMp4Limitation(mActivity,1), Toast.LENGTH_SHORT).show();
				    		 return;
				    	  }
						for(int i=0;i<paths.size();i++){
				        String string = paths.get(i);
				        // Each bean gets its loop index as id and a thumbnail built from its path.
				        ImageBean bean= new ImageBean(""+i, string, VideoThumbnailUtil.createVideoThumbnail(string));
				        
				        mMp4ImageList.add(bean);
				       
				       }
				        mp4PictureAdapter.notifyDataSetChanged();
				        
				        
					}
				
		        
				break;
	      
			case CAMERA_REQUEST_CODE:
				// The output folder is created when missing, so the processed copy has somewhere
				// to go.
				File imagepath=new File(photoFolderAddress);
				if(!(imagepath.exists() && imagepath.isDirectory())){
					imagepath.mkdirs();
				}
				// The processed copy gets a UUID name, so repeated captures don't overwrite each
				// other.
				String photoDealedAddress = photoFolderAddress + File.separator + CommonUtil.getUUID32() + ".jpg";
				CommonUtil.dealImage(defaultPhotoAddress, photoDealedAddress);
				//选择完立刻删掉
				File file= new File(defaultPhotoAddress);
				// Deleting the raw capture means the next capture starts without a stale
				// default.jpg.
				file.delete();
				// The same three-photo cap as TAKE_PICTURE; unlike that branch, the grid is
				// refreshed at once.
				if( Bimp.tempSelectBitmap.size() < 3 ){
					ImageBean bean=	new ImageBean();
					Bitmap bitmap = CommonUtil.getBitmapFromAbsolutePath(photoDealedAddress);
					bean.setBitmap(bitmap);
					bean.setPath(photoDealedAddress);
					Bimp.tempSelectBitmap.add(bean);
					adapter.notifyDataSetChanged();
				}
				break;
			case 20003:
				if (data==null) {
					return;
				}
				// The picker returns the edited DateTimeEntity, which is formatted back into mDate
				// and shown.
				DateTimeEntity dateTimeEntity=(DateTimeEntity) data.getSerializableExtra(MY_SERIALIZABLE_DATE_TIME);
				mDate =FormatUtil.getStringDateFromDateTimeEntity(dateTimeEntity);
				tv_case_happen_time.setText(mDate);
				break;
			case 20001:
				if (data==null) {
					return;
				}
				// Both a position and a non-empty address are required; if either is missing the
				// earlier location stays.
				LatLng position=(LatLng) data.getParcelableExtra(MY_SERIALIZABLE_POSITION);
				String address=data.getStringExtra(MY_ADDRESS);
				if(position!=null&&!TextUtils.isEmpty(address)){
					mPosition=position;
					mAddress=address;
					tv_case_happen_location.setText(address);
				}
				
				break;
			}

		}
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the photo grid after returning from any other screen, which picks up photos
		// added to the static list in onActivityResult.
		adapter.notifyDataSetChanged();
	}

	 
	 
	 
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			
		}
	 
	 @Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// A null result or any error code shows a toast and keeps the previous address;
			// success replaces mAddress with the geocoded text.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				
				Toast.makeText(mActivity, "抱歉，未能找到结果", Toast.LENGTH_LONG)
						.show();

			} else {

				// 返回详细结果，从而设置地址字段
				mAddress = result.getAddress();
				tv_case_happen_location.setText(mAddress);
			}

		}
	 
	 
	 private void upload(){
	 		List<String> filenameList=new ArrayList<String>();
			filenameList.add("/storage/emulated/0/DCIM/Camera/IMG_20160217_014126.jpg");
			filenameList.add("/storage/emulated/0/DCIM/Camera/IMG_20160218_221911.jpg");
			
			new ImagesUploader().MyUploadMultiFileSync("https://httpbin.org/post", filenameList,null);
			myHandler.sendEmptyMessage(0);
	 	}
	 /**
	  * The progress dialog opens on the UI thread before the worker starts. If report() throws,
	  * the catch toggles the dialog again to close it and shows the network toast.
	  */
	 private void startReportThread() {
		 toggleCircleProgress(mActivity);
		 Thread thread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						report();
					} catch (Exception e) {
						toggleCircleProgress(mActivity);
						runOnUiThread(() -> Toast.makeText(IWillReportPermistionActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show());
						e.printStackTrace();
					}
				}
			});
	 	thread.start();
	 }

	 /**
	  * Builds the signed multipart request and blocks on the network, so it runs only on the
	  * thread from startReportThread. mPosition must be set; otherwise reading its latitude throws
	  * and the worker's catch reports a network error.
	  */
	 private void report(){
	 		 String url = "https://report.example/ApiServer/api/alarm/reportedCase.n";
	 		 Map<String, String> params=new HashMap<String, String>();
	 		 	params.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
	 		 	params.put("description", et_description.getText().toString().trim());
	 	        params.put("timeOfCase", mDate);
	 	        params.put("address", mAddress);
	 	       params.put("latitude", ""+mPosition.latitude);
	 	      params.put("longitude", ""+mPosition.longitude);
	 		 // The same params map feeds both SignUtil calls, so it must not change between
	 		 // building the headers and building the URL.
	 		 Map<String, String> headerMap=SignUtil.getHeaderMap(params);
	 		 url=SignUtil.getUrl(url, params);
	 		
	 		 HttpRequest request=  HttpRequest.post(url).contentType("multipart/form-data")
	 				  .header("timestamp", headerMap.get("timestamp"))
         .header("Authorization", headerMap.get("Authorization"))
	         
	 		 ;
	 		 // Each photo is attached as a part named images with its file name; the videos follow
	 		 // under the name videos.
	 		 if (Bimp.tempSelectBitmap.size()>0) {
	 			for(int i=0;i<Bimp.tempSelectBitmap.size();i++){
	 				File file=new File(Bimp.tempSelectBitmap.get(i).getPath());
	 				request.part("images", file.getName(), file);
	 			}
			}
	 		 if (mMp4ImageList.size()>0) {
	 				for(int i=0;i<mMp4ImageList.size();i++){
	 					File file=new File(mMp4ImageList.get(i).getPath());
	 					request.part("videos", file.getName(), file);
	 				}
				}
	 	    // code() sends the request and waits for the status; the body is passed to the handler
	 	    // in obj whatever the outcome.
	 	    int code=request.code();
	 	   String msg=request.body();
	 	   Message message=new Message();
	 	   message.obj=msg;
	 		// Only HTTP 200 counts as success (what 10008); every other status maps to -1.
	 		if(code==HttpURLConnection.HTTP_OK){
	       message.what=10008;
	 		}else{
	 			message.what=-1;
	 		}
	 		myHandler.sendMessage(message);
	 	}
	 
	 /**
	  * Created on the main thread when the activity is built, so handleMessage runs there. Every
	  * message first toggles the progress dialog, which closes the one opened in
	  * startReportThread.
	  */
	 private Handler myHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				toggleCircleProgress(mActivity);
				switch (msg.what) {
				
				case 10008:
					// On acknowledge it clears the static photo list, finishes the screen and
					// broadcasts the report-success action for other receivers.
					new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle(getString(R.string.sended))
					.setMsg(getString(R.string.keep_phone_on)).setPositiveButton(getString(R.string.known), new OnClickListener() {
						@Override
						public void onClick(View v) {
							//清除已选择的照片
							if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
								Bimp.tempSelectBitmap.clear();
							}
							//关闭界面
							finish();
							Intent intent = new Intent();  
							intent.setAction("com.jalnovia.reportaction_report_success_message");  
							sendBroadcast(intent); 
						}
					}).show();
					break;

				case -1:
					
					// A non-200 answer leaves the screen and its data in place so the user can try
					// again.
					Toast.makeText(mActivity, R.string.send_fail, Toast.LENGTH_LONG).show();
					break;
				}
			}

			
	 	};
	 	/**
			 * 获取SDCard的目录路径功能
			 */
			public String getSDPath(){
			    // Returns the external storage root when the state is MEDIA_MOUNTED; otherwise
			    // shows the state in a toast and returns null.
			    File sdDir = null;
			    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
			    if   (sdCardExist)   {   
			        sdDir = Environment.getExternalStorageDirectory();//获取跟目录
			        
			    }else{
			    	Toast.makeText(mActivity, "msgSD卡不可用" + Environment.getExternalStorageState(), Toast.LENGTH_SHORT).show();
			    }    
			    return sdDir == null ? null : sdDir.toString();    
			      
			}
	  
		  
	  protected File videoRename() {
	    // Names the file with a 14-digit year-to-second stamp plus .mp4, so two calls within the
	    // same second give the same name.
	    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	    String dateStr = format.format(new Date());
	    String videoName=dateStr + ".mp4";
	   
	    File fileDir = new File(VIDEO_FILE_PATH);
	    // The videos folder is created on demand; only the File object is returned, no file is
	    // written.
	    if(!fileDir.exists()){
	      fileDir.mkdirs();
	    }
	    String path=VIDEO_FILE_PATH + videoName ;
	    return new File(path);
	  }
	  /**
	   * Alternates between opening and closing one dialog: a showing dialog is dismissed,
	   * otherwise a new uncancellable one is made, so calls must come in pairs.
	   */
	  public void toggleCircleProgress(Context context) {
			if (null != mAlertDialog && mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			} else {
				mAlertDialog = new AlertDialog.Builder(context).setCancelable(false).create();
				mAlertDialog.show();
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				final View progressView = inflater.inflate(R.layout.progress_bar_circle, null);
				TextView tv_tip= (TextView) progressView.findViewById(R.id.tv_tip);
				tv_tip.setText(getString(R.string.reporting));
				mAlertDialog.setContentView(progressView);
				WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes();
				// The dialog is half the screen wide, rounded to the nearest pixel: a 1080-pixel
				// screen gives 1080 × 0.5 + 0.5 = 540.5, cast to 540.
				params.width = (int) (DensityUtil.getScreenWidth(mActivity) * 0.5 + 0.5);
				mAlertDialog.getWindow().setAttributes(params);
			}
		}
	  /**
	   * Request code for the batch asked by getPermissions; its results go through
	   * onRequestPermissionsResult to EasyPermissions.
	   */
	  private final int SDK_PERMISSION_REQUEST = 127;

	    private String permissionInfo;

	    @TargetApi(23)
	    private void getPermissions() {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            ArrayList<String> permissions = new ArrayList<>();
	            // 读写权限
	            if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	            }
            if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            	permissions.add(Manifest.permission.CAMERA);
            }
            // 读写权限
            if (addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.READ_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.CAMERA)) {
                permissionInfo += "Manifest.permission.CAMERA Deny \n";
            }

            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    
    

    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
        	
            if (shouldShowRequestPermissionRationale(permission)){
                return true;
            }else{
                permissionsList.add(permission);
                return false;
            }

        }else{
        	if (getSDPath()!=null) {
        		video_file = videoRename();
			}
          
            return true;
        }
    }
    

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
    }
    /**
     * Each fix updates mPosition and starts a reverse geocode; the first fix also stops the
     * client, so later address changes come only from the map picker.
     */
    public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
					
					MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
							//获取经纬度
							 mPosition = new LatLng(location.getLatitude(), location.getLongitude());
							 // The lookup is asynchronous; its answer arrives in
							 // onGetReverseGeoCodeResult on this activity.
							 mSearch.reverseGeoCode(new ReverseGeoCodeOption()
								.location(mPosition));
					//地图定位的操作（非必要）
					
					if (isFirstLoc) {
						// Clearing the flag before stopping means any fix already queued skips
						// this block.
						isFirstLoc = false;
						LatLng ll = new LatLng(location.getLatitude(),
								location.getLongitude());
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(ll).zoom(18.0f);
						//不继续定位 
						mLocClient.stop();
					}
			
		}

		public void onReceivePoi(BDLocation poiLocation) {
			
		}
		
	}
    
    /**
     * Lets the photo picker compress chosen images with Luban and report, for each source, the
     * compressed path or null on failure.
     */
    private static class ImageFileCompressEngine implements CompressFileEngine {

        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                // ignoreBy(100) makes Luban leave files under 100 KB uncompressed.
                Luban.with(context)
                  .load(source)
                  .ignoreBy(100)
                  .setRenameListener(sourcePath -> {
                      // The new name keeps the source extension: a path ending in photo.png gives
                      // a CMP_ name ending in .png, and a path with no dot gets .jpg.
                      int index = sourcePath.lastIndexOf(".");
                      String postfix = index != -1 ? sourcePath.substring(index) : ".jpg";
                      return DateUtils.getCreateFileName("CMP_") + postfix;
                  })
                  .setCompressListener(new OnNewCompressListener() {
                      @Override
                      public void onStart() {
                          /** Do nothing */
                      }

                      @Override
                      public void onSuccess(String source, File compressFile) {
                        if (call != null) {
                          // Maps each source to its compressed file's absolute path; a null
                          // callback is skipped.
                          call.onCallback(source, compressFile.getAbsolutePath());
                        }
                      }

                      @Override
                      public void onError(String source, Throwable e) {
                          if (call != null) {
                              // An error reports null for that source, so the picker gets no
                              // compressed path for it.
                              call.onCallback(source, null);
                          }
                      }
                  }).launch();
            }
        
    }
}
