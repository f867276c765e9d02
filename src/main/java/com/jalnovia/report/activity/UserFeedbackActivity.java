/*
 * Runs a feedback screen where the user types a description, attaches photos from the camera or
 * the gallery, and submits both as one multipart POST. Selected images live in the static list
 * Bimp.tempSelectBitmap, which the grid reads. For gallery picks, selectPhotoList is kept in step
 * with that list so the picker reopens with the same choices. Submitting checks the text, asks for
 * confirmation, login state and network, then runs report on a worker thread. The reply comes back
 * through myHandler, which toggles the progress dialog that startReportThread opened. Because the
 * image list is static, it is emptied when the screen is created and again when it is destroyed.
 */
package com.jalnovia.report.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.mp4.ImgFileListActivity;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.GlideEngine;
import com.jalnovia.report.util.NetworkUtil;
import com.jalnovia.report.util.PreferenceUtil;
import com.jalnovia.report.util.camera.CommonUtil;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.hankkin.WeiXinSelectImgs.adapter.PictureAdapter;
import com.hankkin.WeiXinSelectImgs.model.ImageBean;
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

public class UserFeedbackActivity extends BasePermissionActivity implements OnGetGeoCoderResultListener {
    /**
     * Built once when the class loads, from the external storage root; videoRename creates the
     * directory when it is missing.
     */
    private static final String VIDEO_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videos/";
    /**
     * Request code for goCamera's ACTION_IMAGE_CAPTURE; onActivityResult picks the captured file
     * up from filepath.
     */
    private static final int TAKE_PICTURE = 0;
    /**
     * Request code whose result branch expects the raw photo at defaultPhotoAddress and moves a
     * processed copy into photoFolderAddress.
     */
    private static final int CAMERA_REQUEST_CODE = 30001;
    // EasyPermissions runs every method of the class and its superclasses annotated with the
    // granted request code, so each method has its own, apart from BasePermissionActivity's 123
    // to 125.
    private static final int RC_CAMERA_PERM = 126;
    private static final int RC_READ_EXTERNAL_STORAGE_PERM = 127;
    private static final int RC_TAKE_VIDEO_PERM = 128;
    private static final int RC_GO_CAMERA_PERM = 129;
    private static final int RC_SELECT_VIDEO_PERM = 130;
    private ImageView iv_add_pic;
    private TextView tv_call_110_now;
    private NoScrollGridView noScrollGridView;
    private PictureAdapter adapter;
    private SelectPicPopupWindow menuWindow;
    /**
     * Set by goCamera to the full path of the jpg the camera app is told to write, and read back
     * in the TAKE_PICTURE branch, because that app returns no path when EXTRA_OUTPUT is given.
     */
    private String filepath;
    public static final String MY_SERIALIZABLE_DATE_TIME = "my_serrializable_date_time";
    public static final String MY_SERIALIZABLE_POSITION = "my_serializable_position";
    public static final String MY_ADDRESS = "my_address";
    public static Bitmap bitmap;
    private String mAddress;
    private String mDate;
    private EditText et_description;
    /**
     * Each entry's path is sent by report as a "videos" part, after the image parts.
     */
    private ArrayList<ImageBean> mMp4ImageList = new ArrayList<>();
    boolean isFirstLoc = true;
    GeoCoder mSearch = null;
    Activity mActivity;
    private final static int TAKE_VIDEO = 200; // 录像请求标志
    private final static int TAKE_SYSTEM_VIDEO = 1; //系统自带录像请求标志
    /**
     * Output file for the system video recorder, named once in initView when storage is mounted,
     * otherwise on the first takeVideo.
     */
    private File video_file = null;
    private String defaultPhotoAddress = null;
    private String photoFolderAddress = null;
    /**
     * Media handed to the gallery picker as preselected data, so reopening the album shows what is
     * already chosen; gallery and PictureSelector camera results are added here as well as to
     * Bimp.tempSelectBitmap.
     */
    private List<LocalMedia> selectPhotoList = new ArrayList<>();
    /**
     * The single progress dialog; toggleCircleProgress shows it when absent or hidden and
     * dismisses it when showing.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        // mActivity must be set before initView, because initView calls getSDPath, which uses
        // mActivity for its toast when storage is not mounted.
        mActivity = this;
        initView();
        initData();
    }

    private void initView() {
        initHeader();
        // Grid of selected images; its click handler decides between adding and deleting.
        noScrollGridView = findViewById(R.id.noScrollgridview);
        noScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new PictureAdapter(this);
        noScrollGridView.setOnItemClickListener((parent, itemView, position, id) -> {
            // A tap at the position equal to the image count is the cell after the last image and
            // opens the add menu; for example, with two images, position 2 adds, while 0 or 1 asks
            // to delete that image.
            if (position == Bimp.getTempSelectBitmap().size()) {
                selectImgs();
            } else {
                new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认删除").setMsg("您确认删除吗？")
                        .setPositiveButton("确认", v -> {
                            // The album's preselection drops the same file; a system camera
                            // photo is only in Bimp.tempSelectBitmap.
                            ImageBean removed = Bimp.getTempSelectBitmap().remove(position);
                            // Matches on path because Bimp holds ImageBean and the picker holds
                            // LocalMedia, with no shared identity between the two lists.
                            selectPhotoList.removeIf(media -> removed.getPath().equals(media.getRealPath()));
                            adapter.notifyDataSetChanged();
                        }).setNegativeButton("取消", v -> {
                }).show();
            }
        });
        noScrollGridView.setAdapter(adapter);
        tv_call_110_now = findViewById(R.id.fb_submit);
        // The activity is the listener; onClick dispatches on the view id.
        tv_call_110_now.setOnClickListener(this);
        et_description = findViewById(R.id.feedback_description);
        // getSDPath returns null (after a toast) when storage is not mounted, leaving video_file
        // null for takeVideo to fill later.
        if (getSDPath() != null) {
            video_file = videoRename();
        }
    }

    private void initData() {
        // The static list outlives earlier instances of this screen, so it is emptied first and a
        // new feedback starts with no images.
        if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
            Bimp.tempSelectBitmap.clear();
        }
        mDate = FormatUtil.getDateFormat();
        // Fixed paths for the CAMERA_REQUEST_CODE branch: the raw capture on external storage and
        // the folder under app-private files that receives the processed copies.
        defaultPhotoAddress = getSDPath() + File.separator + "default.jpg";
        photoFolderAddress = this.getFilesDir().getAbsolutePath() + File.separator + "tmpFiles";
    }

    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context.getApplicationContext(), "com.jalnovia.report.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }

    }

    /**
     * Only iv_back gets a click listener; iv_back_view is just made visible.
     */
    private void initHeader() {
        TextView tvTitle = findViewById(R.id.tv_header);
        tvTitle.setText(getString(R.string.feedback_title));
        ImageView imgBack = findViewById(R.id.iv_back_view);
        imgBack.setVisibility(View.VISIBLE);
        ImageView imgMoreBack = findViewById(R.id.iv_back);
        imgMoreBack.setVisibility(View.VISIBLE);
        imgMoreBack.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
            Bimp.tempSelectBitmap.clear();
        }
    }

    @Override
    public void onClick(View v) {
        // super runs first so the base class can handle its own views before the ids here are
        // checked.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.fb_submit:
                dialog();
                break;
        }
    }

    /**
     * A description that is empty after trimming is refused with a toast before any dialog
     * appears. A confirmed submit opens LoginActivity when the id is not verified, and only shows
     * a toast when offline, so report runs only when the user is verified and online.
     */
    protected void dialog() {
        if (TextUtils.isEmpty(et_description.getText().toString().trim())) {
            Toast.makeText(mActivity, getString(R.string.danger_description_cannot_be_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        new com.jalnovia.report.dialog.AlertDialog(mActivity).builder().setTitle("确认反馈").setMsg("您确认提交问题吗？")
                .setPositiveButton("确认", v -> {
                    if (PreferenceUtil.isIdVerified(mActivity)) {
                        if (NetworkUtil.isOnline(UserFeedbackActivity.this)) {
                            startReportThread();
                        } else {
                            Toast.makeText(UserFeedbackActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        startActivity(new Intent(mActivity, LoginActivity.class));
                    }

                }).setNegativeButton("取消", v -> {
        }).show();
    }

    /**
     * Needs camera and both storage permissions. When any is missing it asks for them, and the
     * annotation calls this method again once they are granted.
     */
    @AfterPermissionGranted(RC_TAKE_VIDEO_PERM)
    private void takeVideo() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permissions, do the thing!
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The file name is fixed once in initView, so a new recording replaces the previous
            // one. It is named here when external storage was not mounted at startup.
            if (video_file == null) {
                video_file = videoRename();
            }
            // The old file is removed so the recorder writes a new one at the same path.
            if (video_file.exists()) {
                video_file.delete();
            }

            Uri uritempFile = Uri.fromFile(video_file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
            // The value 1 asks the recorder for high quality; 0 would ask for low.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, TAKE_SYSTEM_VIDEO);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    RC_TAKE_VIDEO_PERM, perms);
        }
    }

    /**
     * Opens the gallery picker inside this activity's fragment_container, with the header color,
     * compression, a limit of three images, a file-size limit and the current selection as
     * preselected data. Without read permission it asks for it first and is called again on grant.
     */
    @AfterPermissionGranted(RC_READ_EXTERNAL_STORAGE_PERM)
    private void goAlbumTakePictures() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permissions, do the thing!

            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            // 动态自定义相册主题
            PictureSelectorStyle selectorUIStyle = new PictureSelectorStyle();
            TitleBarStyle titleBarStyle = new TitleBarStyle();
            titleBarStyle.setTitleBackgroundColor(getColor(R.color.color_00267d));
            selectorUIStyle.setTitleBarStyle(titleBarStyle);
            // buildLaunch places the picker as a fragment in fragment_container, which is why the
            // container is shown before the launch and hidden again in both onResult and onCancel.
            PictureSelector.create(this)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine()) //图片加载引擎
                    .setCompressEngine(new ImageFileCompressEngine())//进行压缩
                    .setMaxSelectNum(3)//多选最大3张
                    .setSelectMaxFileSize(5120L) //设置最大文件大小
                    .isPreviewFullScreenMode(false) //不是全面显示
                    .setSelectorUIStyle(selectorUIStyle) //传入主题style
                    .setSelectedData(selectPhotoList)
                    .buildLaunch(R.id.fragment_container, new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);

                            String imageUrl = null;
                            // The picker returns the full selection, including the preselected
                            // items, so both lists are cleared and rebuilt. Images that were only
                            // in Bimp (from the system camera branches) are dropped by a new album
                            // choice.
                            if (result != null && !result.isEmpty()) {
                                Bimp.tempSelectBitmap.clear();
                                selectPhotoList.clear();
                                for (int i = 0; i < result.size(); i++) {

                                    imageUrl = result.get(i).getRealPath();

                                    // Decodes the full-size file for the grid bean; decodeFile
                                    // gives null when the file cannot be decoded.
                                    Bitmap bmp = BitmapFactory.decodeFile(imageUrl);
                                    ImageBean imageBean = new ImageBean();
                                    imageBean.setBitmap(bmp);
                                    imageBean.setPath(imageUrl);
                                    Bimp.tempSelectBitmap.add(imageBean);
                                    selectPhotoList.add(result.get(i));
                                    runOnUiThread(() -> {
                                        adapter.notifyDataSetChanged();
                                    });

                                }

                            } else {
                                runOnUiThread(() -> {
                                    Toast.makeText(UserFeedbackActivity.this, "获取照片错误，请重试", Toast.LENGTH_LONG).show();
                                });
                            }

                        }

                        @Override
                        public void onCancel() {
                            findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);

                        }
                    });
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_album),
                    RC_READ_EXTERNAL_STORAGE_PERM, perms);
        }
    }

    /**
     * Opens the in-app video list for read-permitted storage under request code 20002, or asks for
     * the permission and runs again on grant.
     */
    @AfterPermissionGranted(RC_SELECT_VIDEO_PERM)
    private void goAlbumTakeMp4s() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permissions, do the thing!
            Intent intent = new Intent(mActivity, ImgFileListActivity.class);
            startActivityForResult(intent, 20002);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_album),
                    RC_SELECT_VIDEO_PERM, perms);
        }
    }

    /**
     * 方法描述：创建图片选择框
     */
    private void selectImgs() {
        // getCurrentFocus can be null when no view has focus; the exception is caught so the
        // picture menu still opens.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 实例化SelectPicPopupWindow
        menuWindow = new SelectPicPopupWindow(mActivity, itemsOnClick1, itemsOnClick2);
        // 显示窗口
        menuWindow.showAtLocation(mActivity.findViewById(R.id.fb_tv_add_pic),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * 拍照
     */
    private OnClickListener itemsOnClick1 = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is dismissed before the camera starts so it is not left above the
            // returning screen.
            menuWindow.dismiss();
            goCameraTakePhotos();
        }
    };

    /**
     * 相册：选择照片
     */
    private OnClickListener itemsOnClick2 = new OnClickListener() {

        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
            goAlbumTakePictures();

        }
    };

    /**
     * Builds a millisecond-timestamp jpg name in the folder from FileUtils.iniFilePath, stores the
     * full path in filepath, and sends the camera a URI for it. The result comes back as
     * TAKE_PICTURE.
     */
    @AfterPermissionGranted(RC_GO_CAMERA_PERM)
    private void goCamera() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            filepath = FileUtils.iniFilePath(mActivity);
            File file = new File(filepath, System.currentTimeMillis() + ".jpg");
            filepath = file.getPath();
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(this, file));
            startActivityForResult(openCameraIntent, TAKE_PICTURE);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    RC_GO_CAMERA_PERM, perms);
        }
    }

    /**
     * Opens the PictureSelector camera with compression once camera permission is granted,
     * refusing with a toast when no storage path exists. Unlike the album path, results are
     * appended to the existing images rather than replacing them.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void goCameraTakePhotos() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {

            if (CommonUtil.getSDPath() == null) {
                Toast.makeText(mActivity, "请安装SD卡", Toast.LENGTH_SHORT).show();
                return;
            }
            PictureSelector.create(this)
                    .openCamera(SelectMimeType.ofImage())
                    .setCompressEngine(new ImageFileCompressEngine())
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {

                            String imageUrl = null;
                            if (result != null && result.size() > 0) {
                                for (int i = 0; i < result.size(); i++) {


                                    // The cap of 9 is checked before each item. For example, with
                                    // 8 images and 2 results, the first is added, then the second
                                    // shows the toast and the loop stops.
                                    if (Bimp.tempSelectBitmap.size() < 9) {

                                        imageUrl = result.get(i).getRealPath();
                                        Bitmap bmp = BitmapFactory.decodeFile(imageUrl);
                                        ImageBean imageBean = new ImageBean();
                                        imageBean.setBitmap(bmp);
                                        imageBean.setPath(imageUrl);
                                        Bimp.tempSelectBitmap.add(imageBean);
                                        selectPhotoList.add(result.get(i));
                                        runOnUiThread(() -> {
                                            adapter.notifyDataSetChanged();
                                        });

                                    } else {
                                        runOnUiThread(() -> {
                                            Toast.makeText(UserFeedbackActivity.this, "最多只能添加9张照片", Toast.LENGTH_LONG).show();
                                        });
                                        break;
                                    }
                                }
                            } else {
                                runOnUiThread(() -> {
                                    Toast.makeText(UserFeedbackActivity.this, "获取照片错误，请重试", Toast.LENGTH_LONG).show();
                                });
                            }

                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    RC_CAMERA_PERM, perms);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // Logs the paths already selected before the new capture is added.
                    for (ImageBean imageBean : Bimp.tempSelectBitmap
                    ) {
                        Log.d("bean", imageBean.getPath());
                    }
                    // Below 9 images, the captured file is compressed into a bitmap for the grid
                    // and also saved under a timestamp name, but the bean keeps the camera's
                    // original path, which is the file report uploads.
                    if (Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {
                        String fileName = String.valueOf(System.currentTimeMillis());
                        Bitmap bm = BitmapUtils.getCompressedBitmap(mActivity, filepath);
                        FileUtils.saveBitmap(bm, fileName);
                        ImageBean takePhoto = new ImageBean();
                        takePhoto.setBitmap(bm);
                        takePhoto.setPath(filepath);
                        // No notify here; onResume runs after this result and refreshes the grid.
                        Bimp.tempSelectBitmap.add(takePhoto);
                    }
                }

                break;
            case CAMERA_REQUEST_CODE:

                if (resultCode == RESULT_OK) {


                    File file = new File(photoFolderAddress);

                    // Creates the private folder on first use so the processed copy has somewhere
                    // to go.
                    if (!file.exists() || !file.isDirectory()) {
                        file.mkdirs();
                    }
                    String pictureUUIDFilePath = photoFolderAddress + File.separator + CommonUtil.getUUID32() + ".jpg";
                    // The raw capture is turned into a UUID-named file and then deleted, so the
                    // next capture can reuse default.jpg.
                    CommonUtil.dealImage(defaultPhotoAddress, pictureUUIDFilePath);
                    File defaultFile = new File(defaultPhotoAddress);
                    defaultFile.delete();

                    if (Bimp.tempSelectBitmap.size() < 9) {
                        ImageBean takePhoto = new ImageBean();
                        takePhoto.setBitmap(CommonUtil.getBitmapFromAbsolutePath(pictureUUIDFilePath));
                        takePhoto.setPath(pictureUUIDFilePath);
                        Bimp.tempSelectBitmap.add(takePhoto);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the grid after the camera or other screens return; the TAKE_PICTURE branch
        // relies on this.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

        // A null or failed reverse geocode only shows a toast; a successful result is not used
        // here.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(mActivity, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();

            return;
        }

    }

    /**
     * The progress dialog is shown on the UI thread, and report, which blocks on the network, runs
     * on a new thread. On an exception the same toggle is called again to dismiss the dialog, and
     * a toast is posted to the UI thread.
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
                    runOnUiThread(() -> Toast.makeText(UserFeedbackActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Signs the token, trimmed description and type via SignUtil, which supplies the timestamp and
     * Authorization headers and the request URL. Each image file becomes an "images" part and each
     * video an "videos" part. HTTP 200 is reported as message 10022 and any other status as -1,
     * with the body attached either way, and the message goes to the main thread through
     * myHandler.
     */
    private void report() {

        Map<String, String> params = new HashMap<>();
        params.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
        params.put("description", et_description.getText().toString().trim());
        params.put("type", "0");

        Map<String, String> headMap = SignUtil.getHeaderMap(params);
        String url = SignUtil.getUrl("https://feedback-portal.example/ApiServer/api/userfeedback/create.n", params);
        HttpRequest request = HttpRequest.post(url)
                .contentType("multipart/form-data")
                .header("timestamp", headMap.get("timestamp"))
                .header("Authorization", headMap.get("Authorization"));


        if (Bimp.tempSelectBitmap.size() > 0) {
            for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                File f = new File(Bimp.tempSelectBitmap.get(i).getPath());
                request.part("images", f.getName(), f);
            }
        }
        //是否需要进行添加录像上传
        if (mMp4ImageList.size() > 0) {
            for (int i = 0; i < mMp4ImageList.size(); i++) {
                File f = new File(mMp4ImageList.get(i).getPath());
                request.part("videos", f.getName(), f);
            }
        }
        // code() sends the request and blocks until the status line arrives; the body is read
        // after that.
        int code = request.code();
        String content = request.body();
        Message msg = new Message();

        msg.obj = content;

        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10022;
        } else {
            msg.what = -1;
        }

        myHandler.sendMessage(msg);

    }

    /**
     * Returns the external storage root only when its state is MEDIA_MOUNTED; otherwise it toasts
     * that state and returns null. Callers check for null.
     */
    public String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        } else {
            Toast.makeText(mActivity, "msgSD卡不可用" + Environment.getExternalStorageState(), Toast.LENGTH_SHORT).show();
        }
        return sdDir == null ? null : sdDir.toString();
    }

    //视频重命名
    protected File videoRename() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = format.format(new Date());
        String fString = date + ".mp4";
        String videoPath = "";
        File file = new File(VIDEO_FILE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        videoPath = VIDEO_FILE_PATH;
        return new File(videoPath + fString);
    }

    /**
     * A Handler made without a Looper binds to the thread creating the activity, the main thread,
     * which lets report post from its worker thread. The first step toggles off the progress
     * dialog that startReportThread showed.
     */
    private final Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            toggleCircleProgress(mActivity);
            switch (msg.what) {
                case 10022:
                    Toast.makeText(mActivity, "您的问题提交成功，我们会尽快处理，谢谢您的支持", Toast.LENGTH_LONG).show();
                    // On success the screen closes; onDestroy then empties the image list.
                    finish();
                    break;
                case -1:
                    Toast.makeText(mActivity, "问题提交失败!", Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Toggles rather than opening or closing, so calls must pair: startReportThread shows the
     * dialog, and either myHandler or the exception path hides it. The layout is set after show
     * because AlertDialog installs its own content when it is first shown, which would replace a
     * view set earlier.
     */
    public void toggleCircleProgress(Context context) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        } else {
            mAlertDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .create();
            mAlertDialog.show();

            View view = LayoutInflater.from(mActivity).inflate(R.layout.progress_bar_circle, null);
            TextView tvTipTitle = view.findViewById(R.id.tv_tip);
            tvTipTitle.setText(getString(R.string.reporting));
            mAlertDialog.setContentView(view);


        }
    }

    /**
     * Compresses picker images with Luban, leaving files under the ignoreBy threshold of 100 as
     * they are. Each output is named by DateUtils with the CMP_ prefix plus the source's
     * extension; for example, "/x/a.png" keeps ".png", and a path with no dot gets ".jpg".
     */
    private static class ImageFileCompressEngine implements CompressFileEngine {

        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
            Luban.with(context).load(source).ignoreBy(100).setRenameListener(filePath -> {
                int indexOf = filePath.lastIndexOf(".");
                String postfix = indexOf != -1 ? filePath.substring(indexOf) : ".jpg";
                return DateUtils.getCreateFileName("CMP_") + postfix;
            }).setCompressListener(new OnNewCompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String source, File compressFile) {
                    // Each source is answered once: with the compressed path on success, or with
                    // null on error.
                    if (call != null) {
                        call.onCallback(source, compressFile.getAbsolutePath());
                    }
                }

                @Override
                public void onError(String source, Throwable e) {
                    if (call != null) {
                        call.onCallback(source, null);
                    }
                }
            }).launch();
        }
    }
}
