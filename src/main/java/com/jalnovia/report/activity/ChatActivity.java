/*
 * Runs a chat screen for one case. It loads pages of replies from the server, sends text,
 * location, image and video replies, and downloads attachments. Network calls run on new threads
 * and post a Message to myHandler, which updates mChatMessageArrays and its adapter on the main
 * thread according to msg.what. The list is re-sorted with ChatMsgEntity's own ordering after most
 * additions, and the newest createTime seen is kept through PreferenceUtil. Media arrives through
 * onActivityResult or the static Bimp.tempSelectBitmap selection, and a receiver registered only
 * between onResume and onPause adds single messages broadcast to this screen.
 */
package com.jalnovia.report.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.mp4.ImgFileListActivity;
import com.jalnovia.report.adapter.ChatMsgViewAdapter;
import com.jalnovia.report.bean.ChatMsgEntity;
import com.jalnovia.report.bean.ImgAndVideo;
import com.jalnovia.report.bean.RepliesParam;
import com.jalnovia.report.db.DBUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.service.PollingService;
import com.jalnovia.report.util.FormatUtil;
import com.jalnovia.report.util.HttpUtil;
import com.jalnovia.report.util.PollingUtils;
import com.jalnovia.report.util.PreferenceUtil;
import com.jalnovia.report.util.VideoThumbnailUtil;
import com.jalnovia.report.util.camera.CommonUtil;
import com.jalnovia.report.view.PullToRefreshListView;
import com.baidu.mapapi.model.LatLng;
import com.hankkin.WeiXinSelectImgs.activity.AlbumActivity;
import com.hankkin.WeiXinSelectImgs.model.ImageBean;
import com.hankkin.WeiXinSelectImgs.popwindow.SelectMp4PopupWindow;
import com.hankkin.WeiXinSelectImgs.popwindow.SelectPicPopupWindow;
import com.hankkin.WeiXinSelectImgs.utils.Bimp;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the click-listener role behind every
 * setOnClickListener(this) call here and a parseResult that the override below calls first.
 */
public class ChatActivity extends BaseActivity {
    /**
     * Milliseconds used by createAlphaInAnim and createAlphaOutAnim; TRANSLATE_DURATION does the
     * same for the two slide animations.
     */
    public static final int ALPHA_DURATION = 200;
    public static final int TRANSLATE_DURATION = 200;
    private static final int COUNT = 8;
    /**
     * Request codes for startActivityForResult. onActivityResult switches on these together with
     * the literals 20001 for the map screen and 20002 for the video picker, so a new code must
     * stay distinct from all four.
     */
    private static final int CAMERA_REQUEST_CODE = 30001;
    /**
     * Page numbers compared against mPageNum. setData treats any mPageNum below PAGE_2 as the
     * first page.
     */
    private static final int PAGE_1 = 1;
    private static final int PAGE_2 = 2;
    private static final int REQUEST_CODE_TAKE_VIDEO = 30002;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it and handles every
     * grant it receives.
     */
    private final int SDK_PERMISSION_REQUEST = 127;
    /**
     * Built once when the class loads. videoRename creates this folder and puts each new recording
     * inside it.
     */
    private static final String VIDEO_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +"/videos/";
    /**
     * 正在发送文本
     */
    private static final int TYPE_SENDING_TEXT = 0;
    /**
     * 正在发送图片
     */
    private static final int TYPE_SENDING_IMG = 1;
    /**
     * 正在发送视频
     */
    private static final int TYPE_SENDING_VIDEO = 2;
    /**
     * 正在发送地理位置
     */
    private static final int TYPE_SENDING_POSITION = 3;

    /**
     * Set to this in onCreate before anything else runs. Background threads also use it as their
     * Context for preferences, the database and getString.
     */
    private Activity mActivity = null;
    private ImageView iv_add;
    private LinearLayout ll_img;
    private LinearLayout ll_video;
    private LinearLayout ll_point;
    private View mPopupWindowView;
    private AlertDialog mAlertDialog;
    /**
     * Starts null. getPermissions appends a line for each permission for which addPermission
     * returns true.
     */
    private String permissionInfo;
    private boolean mSyncTime = false;
    /**
     * mAddress and mPosition are set together from the map result. startReplyPositionThread needs
     * both, and addMyMessage shows mAddress as the local copy of a sent location.
     */
    private String mAddress;
    private LatLng mPosition;
    /**
     * Data list shared with mChatMsgViewAdapter, so every change is followed by
     * notifyDataSetChanged. It is changed from myHandler and from the broadcast receiver, and both
     * run on the main thread.
     */
    private List<ChatMsgEntity> mChatMessageArrays = new ArrayList<ChatMsgEntity>();
    /**
     * De-duplicates list extras in the two parseChatServerNewMessage methods. A later entity with
     * the same key replaces the earlier one, and the list is rebuilt from the map's values.
     */
    private Map<String, ChatMsgEntity> mChatMessageMap = new HashMap<String, ChatMsgEntity>();
    private Button mBtnSend;  // send message
    private EditText mEditTextContent;
    private PullToRefreshListView mListView;
    private ChatMsgViewAdapter mChatMsgViewAdapter;

    /**
     * Read from the launching intent. Every case request sends it as caseId; attachment downloads
     * do not.
     */
    private String mCaseId;
    /**
     * Built by startPollingService. repliesAfterSendMessage reads its fields, so that call needs
     * startPollingService to have run first; otherwise the worker thread throws and only prints
     * the exception.
     */
    private RepliesParam mRepliesParam;
    /**
     * Page sent by replies(). It starts at 1 and rises by one only after a page adds at least one
     * new entry, and setData uses it to decide where to scroll.
     */
    private int mPageNum = 1;

    /**
     * Mirrors the visibility of the image/video/location panel so that iv_add can toggle it.
     */
    private boolean isVisible = false;
    /**
     * Both paths are set in initData from CommonUtil.getSDPath. The camera writes to
     * defaultPhotoAddress, and the processed copies go under photoFolderAddress.
     */
    private String defaultPhotoAddress = null;
    private String photoFolderAddress = null;
    /**
     * Set to TEXT by startSendThread and to POSITION by startReplyPositionThread. addMyMessage
     * reads it when a 10011 message arrives to choose what local entry to add.
     */
    private int sendingType = TYPE_SENDING_TEXT;

    private String video_path = "";
    /**
     * Target file for the video recorder. It is set by videoRename in initData below Android M, or
     * by addPermission once a permission is found granted. takeVideo needs it to be non-null.
     */
    private File video_file = null;

    /**
     * Paths returned by the video picker. onActivityResult replaces the list with the returned one
     * and clears it for each result.
     */
    private ArrayList<String> mp4_list = new ArrayList<String>();

    // 用来区分单选相机照片和相册多选图片，true表示单选相机照片，false表示多选相册图片
    private boolean isCameraOneImage = false;

    /**
     * Both popup windows are created again on each click of ll_img or ll_video, and the listener
     * objects below dismiss them.
     */
    private SelectPicPopupWindow menuWindow; // 相机相册选择图片
    private SelectMp4PopupWindow mp4Window; // 相机相册选择视频
    private String[] msgArray = new String[]{
            "  孩子们，要好好学习，天天向上！要好好听课，不要翘课！不要挂科，多拿奖学金！三等奖学金的争取拿二等，二等的争取拿一等，一等的争取拿励志！",
            "李妈妈还有什么吩咐...",
            "还有，明天早上记得跑操啊，不来的就扣德育分！",
            "德育分是什么？扣了会怎么样？",
            "德育分会影响奖学金评比，严重的话，会影响毕业",
            "哇！学院那么不人道？",
            "你要是你不听话，我当场让你不能毕业！",
            "李妈妈，我知错了(- -我错在哪了...)"};
    private String[] dataArray = new String[]{
            "2012-09-01 18:00",
            "2012-09-01 18:10",
            "2012-09-01 18:11",
            "2012-09-01 18:20",
            "2012-09-01 18:30",
            "2012-09-01 18:35",
            "2012-09-01 18:40", "2012-09-01 18:50"};

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, the main thread. Worker threads post results here so that list and
     * view changes run on the main thread. Every message re-enables the send button first,
     * whatever its code.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBtnSend.setEnabled(true);
            switch (msg.what) {
                case 10002:
                    String response = (String) msg.obj;
                    // parseResult only appends entries it judges new, so growth means the page
                    // brought something. Example: 20 entries before and 35 after calls setData(20,
                    // 35) and moves mPageNum from 1 to 2. No growth stops further pull-to-refresh
                    // loading.
                    int beforeSize = mChatMessageArrays.size();
                    parseResult(response);
                    int afterSize = mChatMessageArrays.size();
                    if(afterSize > beforeSize){// 更新有数据，可以加载更多
                        setData(beforeSize,afterSize);
                        mPageNum = mPageNum + 1;
                    }else{// 更新没有数据，禁用加载更多
                        mListView.onRefreshComplete();
                        mListView.onNoMore();
                    }
                    break;
                // Sent by every request for a non-200 reply and by a failed download. The body is
                // still handed to parseResult. The toast shows the errorMessage text after its
                // first full-width colon, or the whole text when there is none, because indexOf
                // returns -1 and substring(0) keeps everything. With a null obj, as after a
                // download failure, parsing throws, the exception is caught and no toast appears.
                case -1:
                    String result = (String) msg.obj;
                    parseResult(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String errorMessage = jsonObject.getString("errorMessage");
                        String toastMsg = errorMessage.substring(errorMessage.indexOf("：") + 1);
                        Toast.makeText(mActivity, toastMsg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Result of repliesAfterSendMessage. parseNewMessageResult appends only entries
                // from other parties, and the view is refreshed only if the count grew.
                case 10006:
                    String newReplies = (String) msg.obj;
                    if (mChatMessageArrays != null) {
                        int beforeCount = mChatMessageArrays.size();
                        parseNewMessageResult(newReplies);
                        int afterCount = mChatMessageArrays.size();
                        if (afterCount > beforeCount) {
                            setNewMessageData();
                        }
                    }
                    break;
                // Result of reply(); parseCreateTime reads the response body.
                case 10004:
                    String createTime = (String) msg.obj;
                    parseCreateTime(createTime);
                    break;

                // 10013 comes from sendText and 10014 from sendImageOrVideo. Both carry the sent
                // entity in the message Bundle under "chat_activity_2_self", with the server
                // response as obj.
                case 10013:
                    parseSendResult(msg);
                    break;
                case 10014://图片视频相关
                    parseSendResult(msg);
                    break;
                // Result of replyPosition; the local entry is built from sendingType and mAddress.
                case 10011:
                    addMyMessage();
                    break;
                // From downLoadAttach: the entity's comments now hold the local file path instead
                // of the attachment id.
                case 10012://附件下载完成
                    ChatMsgEntity ce = (ChatMsgEntity) msg.obj;
                    updateCreateTime(ce);
                    mChatMessageArrays.add(ce);
                    Collections.sort(mChatMessageArrays);
                    mChatMsgViewAdapter.notifyDataSetChanged();
                    mListView.setSelection(mListView.getCount() - 1);
                    break;
                //清空图片选择列表
                case 10005:
                    Bimp.tempSelectBitmap.clear();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Clears the selection and sets isCameraOneImage so that onResume, which runs after the camera
     * returns, does not send the selection. The CAMERA_REQUEST_CODE branch of onActivityResult
     * sends the photo itself.
     */
    private View.OnClickListener cameraBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            menuWindow.dismiss();
            Bimp.tempSelectBitmap.clear();
            isCameraOneImage = true;
            goCameraTakePhotos();
        }
    };
    /**
     * Clears isCameraOneImage so that, when AlbumActivity returns through a plain startActivity
     * with no result, onResume sends whatever was picked into Bimp.tempSelectBitmap.
     */
    private View.OnClickListener photoBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            menuWindow.dismiss();
            Bimp.tempSelectBitmap.clear();
            isCameraOneImage = false;
            Intent intent = new Intent(mActivity, AlbumActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Records a new video into video_file; the REQUEST_CODE_TAKE_VIDEO branch of onActivityResult
     * uploads it.
     */
    private View.OnClickListener mp4CameraBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            mp4Window.dismiss();
            mp4_list.clear();
            takeVideo();
        }
    };

    /**
     * Opens the file picker limited to one file; its list comes back under request code 20002.
     */
    private View.OnClickListener mp4PhotoBtnOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            mp4Window.dismiss();
            mp4_list.clear();
            Intent intent = new Intent(mActivity, ImgFileListActivity.class);
            intent.putExtra("chat_activity_2_select_img_activity_file_number_limitation",1);
            startActivityForResult(intent,20002);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mActivity must be set before initView, because the adapter is built with it. initData
        // comes after the views, because the first replies response updates mListView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mActivity = this;
        initView();
        initData();
    }

    /**
     * The back arrow routes to onClick, where iv_back calls back(), the same exit the Back key
     * uses.
     */
    private void initHeader() {
        TextView tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setText(getString(R.string.police_citizens_chat));
        findViewById(R.id.iv_back_view).setVisibility(View.VISIBLE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
    }

    private void initView() {
        initHeader();
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        iv_add = (ImageView) findViewById(R.id.iv_add);

        //图片和视频选择
        mPopupWindowView = (LinearLayout) findViewById(R.id.ll_img_video_select);
        iv_add.setOnClickListener(this);
        ll_img = (LinearLayout) findViewById(R.id.ll_img);
        ll_img.setOnClickListener(this);
        ll_video = (LinearLayout) findViewById(R.id.ll_video);
        ll_video.setOnClickListener(this);
        ll_point = (LinearLayout) findViewById(R.id.ll_point);
        ll_point.setOnClickListener(this);

        mChatMsgViewAdapter = new ChatMsgViewAdapter(mActivity, mChatMessageArrays);
        mListView.setAdapter(mChatMsgViewAdapter);
        // Pull-to-refresh fetches the next page (mPageNum) when the network is up; offline it only
        // ends the spinner. Load-more at the bottom never fetches: either branch ends the refresh
        // and shows that there is no more.
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (HttpUtil.netWorkStatus(mActivity)){
                    loadMore();
                }else{
                    mListView.onRefreshComplete();
                }
            }
            @Override
            public void onLoadMore() {
                // 显示没有更多内容
                if (HttpUtil.netWorkStatus(mActivity)){
                    mListView.onRefreshComplete();
                    mListView.onNoMore();
                }else{
                    mListView.onRefreshComplete();
                    mListView.onNoMore();
                }
            }
        });
    }

    private void loadMore(){
        startRepliesThread();
    }
    /**
     * Below Android M, permissions are granted at install time, so the table setup and the video
     * file are done here directly. On M and above, addPermission or onRequestPermissionsResult
     * does the same work once a permission is found granted. The first page is requested before
     * the photo paths are set; nothing in the replies path reads them.
     */
    private void initData() {
        getPermissions();// 获取权限
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M){
            DBUtil.initTable(mActivity);
            if (getSDPath() != null) {
                video_file = videoRename();
            }
        }
        mCaseId = getIntent().getStringExtra("reportrecord_activity_2_chat_activity_caseid");
        startRepliesThread();
        defaultPhotoAddress = CommonUtil.getSDPath() + File.separator + "default.jpg";
        photoFolderAddress = CommonUtil.getSDPath() + File.separator + "TestPhotoFolder";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0){
            Bimp.tempSelectBitmap.clear();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with registerChatReceiver in onResume, so broadcasts reach this screen only while
        // it is in the foreground and each unregister follows a register.
        super.onPause();
        unregisterChatReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerChatReceiver();
        // Sends album picks when the screen returns from AlbumActivity. It is skipped after a
        // camera shot, because onActivityResult has already sent that photo.
        if (!isCameraOneImage) {
            sendCheckedImages();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
            case R.id.btn_send:
                // Whitespace-only input is ignored, but send() reads the untrimmed text, so
                // leading and trailing spaces are sent.
                if (TextUtils.isEmpty(mEditTextContent.getText().toString().trim())) {
                    return;
                } else {
                    send();
                }
                break;
            case R.id.iv_add:
                // Toggles the panel through isVisible rather than reading the view's visibility.
                if (!isVisible) {
                    setIsShowImgVideoSelect(true);
                } else {
                    setIsShowImgVideoSelect(false);
                }
                break;
            case R.id.ll_img:
                setIsShowImgVideoSelect(false);
                menuWindow = new SelectPicPopupWindow(mActivity, cameraBtnOnClick, photoBtnOnClick);
                //显示窗口
                menuWindow.showAtLocation(findViewById(R.id.ll_img), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                break;
            case R.id.ll_point:
                setIsShowImgVideoSelect(false);
                Intent intent = new Intent(mActivity, MapActivity.class);
                // MapActivity returns a position and an address under request code 20001.
                startActivityForResult(intent, 20001);
                break;
            case R.id.ll_video:
                setIsShowImgVideoSelect(false);
                mp4Window = new SelectMp4PopupWindow(mActivity, mp4CameraBtnOnClick, mp4PhotoBtnOnClick);
                //显示窗口
                mp4Window.showAtLocation(findViewById(R.id.ll_video), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                break;
        }
    }

    /**
     * 发送消息
     */
    private void send() {
        startSendThread();
    }

    /**
     * Joins raw Calendar fields with no zero padding, so minute 5 shows as "5". The month is the
     * zero-based Calendar.MONTH value, and the day is DAY_OF_MONTH plus one.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();

        String year = String.valueOf(c.get(Calendar.YEAR));
        String month = String.valueOf(c.get(Calendar.MONTH));
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH) + 1);
        String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String mins = String.valueOf(c.get(Calendar.MINUTE));

        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":" +
                mins);

        return sbBuffer.toString();
    }

    /**
     * Back is consumed and leaves through back(), so the caller receives RESULT_OK. Other keys do
     * their normal job.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        back();
        return true;
    }

    /**
     * setResult must come before finish so that the caller's onActivityResult sees RESULT_OK.
     */
    private void back(){
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 开启replies线程
     */
    private void startRepliesThread() {
        // If replies() throws, for example on a network failure inside HttpRequest, the exception
        // is only printed and nothing reaches myHandler, so the list and the refresh spinner stay
        // as they are.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    replies();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 同步信息
     */
    private void startImReceiveThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    repliesAfterSendMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 开启发送线程
     */
    private void startSendThread() {
        // The text is read on the main thread before the worker starts, because views must not be
        // touched from other threads. The send button stays disabled until myHandler handles the
        // next message, so an exception in sendText leaves it disabled.
        final String contString = mEditTextContent.getText().toString();
        sendingType = TYPE_SENDING_TEXT;
        mBtnSend.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendText(contString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取回复
     */
    private void replies() {
        // The same parameter map feeds SignUtil.getHeaderMap, for the timestamp and Authorization
        // headers, and SignUtil.getUrl, for the query string, so both must see identical values.
        // mPageNum is read here on the worker thread.
        Map bodyParamMap = new HashMap();
        bodyParamMap.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
        bodyParamMap.put("caseId", mCaseId);
        bodyParamMap.put("isViewReplySideOnly", "0");
        bodyParamMap.put("pageNum", mPageNum + "");

        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamMap);

        HttpRequest hr = HttpRequest.get(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReplies.n", bodyParamMap)).header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));

        // code() sends the request and waits for the status, and body() then reads the response as
        // a string. Only HTTP 200 counts as success; any other status posts -1 with the body.
        int code = hr.code();

        String response = hr.body();

        Message repliesMsg = new Message();
        repliesMsg.obj = response;
        Log.d("110", response);
        if (code == HttpURLConnection.HTTP_OK) {
            repliesMsg.what = 10002;
        } else {
            repliesMsg.what = -1;
        }
        myHandler.sendMessage(repliesMsg);
    }

    /**
     * 获取回复（在单击发送按钮之后）
     */
    private void repliesAfterSendMessage() {
        // Takes every parameter from the mRepliesParam snapshot, including syncTime, which
        // startPollingService sets to the stored newest createTime minus 1000 ms and
        // isViewReplySideOnly set to 1.
        Map bodyParamMap = new HashMap();
        bodyParamMap.put("access_token", mRepliesParam.access_token);
        bodyParamMap.put("caseId", mRepliesParam.caseId);
        bodyParamMap.put("isViewReplySideOnly", mRepliesParam.isViewReplySideOnly + "");
        bodyParamMap.put("syncTime", mRepliesParam.syncTime + "");
        bodyParamMap.put("pageNum", mRepliesParam.pageNum + "");

        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamMap);

        HttpRequest hr = HttpRequest.get(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReplies.n", bodyParamMap)).header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));

        int code = hr.code();

        String response = hr.body();

        Message repliesMsg = new Message();
        repliesMsg.obj = response;
        Log.d("110", response);
        if (code == HttpURLConnection.HTTP_OK) {
            repliesMsg.what = 10006;
        } else {
            repliesMsg.what = -1;
        }
        myHandler.sendMessage(repliesMsg);
    }

    /**
     * sendingType is switched to POSITION even when no request starts. The request needs both a
     * position and a non-empty address.
     */
    private void startReplyPositionThread() {
        sendingType = TYPE_SENDING_POSITION;
        if (mPosition != null && !TextUtils.isEmpty(mAddress)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        replyPosition(mPosition, mAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Latitude, longitude and address travel as signed query parameters. A 200 reply posts 10011,
     * which adds mAddress to the list as a local TEXT entry.
     */
    private void replyPosition(LatLng position, String address) {
        Map bodyParamMap = new HashMap();
        bodyParamMap.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
        bodyParamMap.put("caseId", mCaseId);
        bodyParamMap.put("latitude", position.latitude + "");
        bodyParamMap.put("longitude", position.longitude + "");
        bodyParamMap.put("address", address);

        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamMap);
        HttpRequest hr = HttpRequest.post(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReply.n", bodyParamMap)).contentType("multipart/form-data").header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = hr.code();

        String response = hr.body();

        Message replyCreateMsg = new Message();
        replyCreateMsg.obj = response;
        Log.d("110", response);
        if (code == HttpURLConnection.HTTP_OK) {
            replyCreateMsg.what = 10011;
        } else {
            replyCreateMsg.what = -1;
        }
        myHandler.sendMessage(replyCreateMsg);
    }

    /**
     * Same request as sendText, but success posts 10004 with only the response body and no entity.
     */
    private void reply(String content) {
        Map<String, String> bodyParamMap = new HashMap<String, String>();
        bodyParamMap.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
        bodyParamMap.put("caseId", mCaseId);
        bodyParamMap.put("description", content);

        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamMap);
        HttpRequest hr = HttpRequest.post(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReply.n", bodyParamMap)).contentType("multipart/form-data").header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = hr.code();

        String response = hr.body();

        Message replyCreateMsg = new Message();
        replyCreateMsg.obj = response;
        Log.d("110", response);
        if (code == HttpURLConnection.HTTP_OK) {
            replyCreateMsg.what = 10004;
        } else {
            replyCreateMsg.what = -1;
        }
        myHandler.sendMessage(replyCreateMsg);
    }

    /**
     * 发送文本消息
     */
    private void sendText(String content) {
        // On success the entity goes out with createTime 0; parseSendResult replaces that with the
        // createTime in the server response before the entity enters the list.
        Map<String, String> bodyParamMap = new HashMap<String, String>();
        bodyParamMap.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
        bodyParamMap.put("caseId", mCaseId);
        bodyParamMap.put("description", content);

        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamMap);

        HttpRequest hr = HttpRequest.post(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReply.n", bodyParamMap)).contentType("multipart/form-data").header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = hr.code();

        String response = hr.body();

        Message msg = new Message();
        msg.obj = response;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10013;
            ChatMsgEntity entity = new ChatMsgEntity(getString(R.string.me), 0L, content
                    , "TEXT", false, null);
            Bundle data = new Bundle();
            data.putSerializable("chat_activity_2_self", entity);
            msg.setData(data);
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    private void startSendImageOrVideoThread(final ImgAndVideo iv) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendImageOrVideo(iv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The signature covers only access_token and caseId; the file goes in as a multipart part
     * added after the request is built. A name that CommonUtil.isValidJpgOrPng accepts is sent as
     * the "image" part, and any other file as "video".
     */
    private void sendImageOrVideo(final ImgAndVideo iv) {
        Map<String, String> bodyParamMap = new HashMap<String, String>();
        bodyParamMap.put("access_token", PreferenceUtil.getAuthor(mActivity).access_token);
        bodyParamMap.put("caseId", mCaseId);
        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamMap);
        String typeId;
        HttpRequest hr = HttpRequest.post(SignUtil.getUrl("https://api.report.example/ApiServer/api/alarm/caseReply.n", bodyParamMap)).contentType("multipart/form-data").header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        if (CommonUtil.isValidJpgOrPng(iv.getFile().getName())) {
            hr.part("image", iv.getFile().getName(), iv.getFile());
            typeId = "IMAGE";
        } else {
            hr.part("video", iv.getFile().getName(), iv.getFile());
            typeId = "VIDEO";
        }
        int code = hr.code();

        String response = hr.body();

        Message msg = new Message();
        msg.obj = response;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10014;
            // The response's "comments" field, read by parseId, becomes this entity's comments,
            // and the local file path goes into the path field. createTime here is the device
            // clock; parseSendResult overwrites it with the server's value.
            ChatMsgEntity ce = new ChatMsgEntity(getString(R.string.me), System.currentTimeMillis(), parseId(response)
                    , typeId, false, iv.getAbsolute_path());
            // The database work runs on this worker thread. A new video also gets a thumbnail file
            // whose path is stored before the insert, and a failed thumbnail simply leaves the
            // path unset.
            if (!DBUtil.hasRecord(mActivity, ce)) {
                if (!CommonUtil.isValidJpgOrPng(iv.getFile().getName())) {
                    // 生成视频封面图
                    Bitmap b = VideoThumbnailUtil.createVideoThumbnail(iv.getAbsolute_path());
                    if (b != null) {
                        File mp4ImageFile = VideoThumbnailUtil.saveImage(b);
                        if (mp4ImageFile != null) {
                            // mp4封面图
                            ce.setMp4ImagePath(mp4ImageFile.getAbsolutePath());
                        }
                    }
                }
                DBUtil.insertChatMsgEntity(mActivity, ce);
            }
            Bundle data = new Bundle();
            data.putSerializable("chat_activity_2_self", ce);
            msg.setData(data);
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    /**
     * Runs for both text and media results. Example: a response createTime of 5000 with 4000
     * stored leaves 5000 stored; a response with no createTime gives the entity 0 through optLong.
     */
    private void parseSendResult(Message msg) {
        String result = (String) msg.obj;
        ChatMsgEntity ce = (ChatMsgEntity) msg.getData().getSerializable("chat_activity_2_self");
        long create_time = parseSendTextCreateTime(result);
        ce.setCreateTime(create_time);
        updateCreateTime(ce);

        mChatMessageArrays.add(ce);
        Collections.sort(mChatMessageArrays);
        mChatMsgViewAdapter.notifyDataSetChanged();
        String replyTypeId = ce.getReplyTypeId();
        // A text result clears the input. An image result drops the sent image from the selection,
        // so a later onResume does not send it again.
        if (replyTypeId.equals("TEXT")) {
            mEditTextContent.setText("");
        } else if (replyTypeId.equals("IMAGE")) {
            if (Bimp.tempSelectBitmap.size() > 0) {
                for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                    ImageBean imageBean = Bimp.tempSelectBitmap.get(i);
                    String path = imageBean.getPath();
                    if (path.equals(ce.getPath())) {
                        Bimp.tempSelectBitmap.remove(i);
                    }
                }
            }
        }

        // Scrolls to the last row so that the sent message is in view.
        mListView.setSelection(mListView.getCount() - 1);
    }

    /**
     * Each entry from the logged-in user is labelled with the "me" string; any other partyId marks
     * an incoming message. An entry counts as already shown if its createTime is equal to, or less
     * than 1000 ms from, any listed entry. Example: with 10000 listed, 10500 is skipped but 11000
     * is added, since a gap of exactly 1000 is not below 1000.
     */
    @Override
    public void parseResult(String results) {
        super.parseResult(results);
        try {
            JSONObject object = new JSONObject(results);
            JSONArray jsonArray = object.optJSONArray("result");
            if (jsonArray != null && jsonArray.length() > 0) {
                // Starts from the stored value, so the saved newest time can only grow across
                // pages.
                long maxCreateTime = PreferenceUtil.getCreateTime(mActivity);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.optJSONObject(i);
                    String partyId = jObject.getString("partyId");
                    boolean isComing = false;
                    if (PreferenceUtil.getAuthor(mActivity).userId.equals(partyId)) {
                        partyId = getString(R.string.me);
                    } else {
                        isComing = true;
                    }
                    String replyTypeId = jObject.optString("replyTypeId");
                    if (replyTypeId.equals("IMAGE")) {

                    } else if (replyTypeId.equals("VIDEO")) {

                    }
                    long createTime = jObject.optLong("createTime");
                    if (createTime > maxCreateTime) {
                        maxCreateTime = createTime;
                    }
                    ChatMsgEntity entity = new ChatMsgEntity(partyId, createTime
                            , jObject.optString("comments"), replyTypeId, isComing, null);
                    boolean isNew = true;
                    for (int j = 0; j < mChatMessageArrays.size(); j++) {
                        // 创建时间相差不足1秒视为同一条消息
                        if ((entity.getCreateTime() - mChatMessageArrays.get(j).getCreateTime() > 0
                                && entity.getCreateTime() - mChatMessageArrays.get(j).getCreateTime() < 1000)
                                || (mChatMessageArrays.get(j).getCreateTime() - entity.getCreateTime() > 0
                                && mChatMessageArrays.get(j).getCreateTime() - entity.getCreateTime() < 1000)
                                || entity.getCreateTime() == mChatMessageArrays.get(j).getCreateTime()) {
                            isNew = false;
                            break;
                        }
                    }

                    if (isNew) {
                        if (isImageOrVideo(entity)) {
                            // New image and video entries are passed through
                            // DBUtil.convert2LocalChatMsgEntity before being listed, so a locally
                            // stored record can stand in for the server entry.
                            mChatMessageArrays.add(DBUtil.convert2LocalChatMsgEntity(mActivity, entity));
                        } else {
                            mChatMessageArrays.add(entity);
                        }
                    }
                }
                PreferenceUtil.saveCreateTime(mActivity, maxCreateTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only entries from other parties are appended, with no time-window check and no sort. The
     * user's own entries still advance the stored newest createTime.
     */
    public void parseNewMessageResult(String results) {
        try {
            JSONObject object = new JSONObject(results);
            JSONArray jsonArray = object.optJSONArray("result");
            if (jsonArray != null && jsonArray.length() > 0) {
                long maxCreateTime = PreferenceUtil.getCreateTime(mActivity);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.optJSONObject(i);
                    String partyId = jObject.getString("partyId");
                    boolean isComing = false;
                    if (PreferenceUtil.getAuthor(mActivity).userId.equals(partyId)) {
                        partyId = getString(R.string.me);
                    } else {
                        isComing = true;
                    }
                    long createTime = jObject.optLong("createTime");
                    if (createTime > maxCreateTime) {
                        maxCreateTime = createTime;
                    }
                    if (isComing) {
                        ChatMsgEntity ce = new ChatMsgEntity(partyId, createTime
                                , jObject.optString("comments"), jObject.getString("replyTypeId"), isComing, null);
                        if (mChatMessageArrays == null) {
                            mChatMessageArrays = new ArrayList<ChatMsgEntity>();
                        } else {
                            mChatMessageArrays.add(ce);
                        }
                    }
                }
                PreferenceUtil.saveCreateTime(mActivity, maxCreateTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the response's "comments" value, which sendImageOrVideo stores as the entity's
     * comments. It is "" when the field is absent, because optString defaults to empty, and null
     * when the body is not JSON.
     */
    public String parseId(String results) {
        String attachId = null;
        try {
            JSONObject object = new JSONObject(results);
            attachId = object.optString("comments");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attachId;
    }

    /**
     * Returns 0 when the body is not JSON or has no createTime.
     */
    private long parseSendTextCreateTime(String results) {
        long createTime = 0;
        try {
            JSONObject object = new JSONObject(results);
            createTime = object.optLong("createTime");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createTime;
    }

    private void parseCreateTime(String createTime) {
        try {
            JSONObject object = new JSONObject(createTime);
            long timeLong = object.optLong("createTime");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a local entry stamped with the device clock, without sorting and without updating the
     * stored createTime. The POSITION case shows the address as a TEXT message.
     */
    private void addMyMessage() {
        if (mChatMessageArrays != null) {
            ChatMsgEntity entity;
            switch (sendingType) {
                case TYPE_SENDING_TEXT:
                    String msg = mEditTextContent.getText().toString().trim();
                    entity = new ChatMsgEntity(getString(R.string.me), System.currentTimeMillis(), msg
                            , "TEXT", false, null);
                    mChatMessageArrays.add(entity);
                    mChatMsgViewAdapter.notifyDataSetChanged();
                    mEditTextContent.setText("");
                    mListView.setSelection(mListView.getCount() - 1);
                    mBtnSend.setEnabled(true);
                    break;
                case TYPE_SENDING_POSITION:
                    if (!TextUtils.isEmpty(mAddress)) {
                        entity = new ChatMsgEntity(getString(R.string.me), System.currentTimeMillis(), mAddress
                                , "TEXT", false, null);
                        mChatMessageArrays.add(entity);
                        mChatMsgViewAdapter.notifyDataSetChanged();
                        mListView.setSelection(mListView.getCount() - 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On the first page it scrolls to the bottom. On later pages it selects the row whose index
     * equals the number of rows added: 20 growing to 35 selects row 15, and only when the list
     * holds more than 15 rows. Both refresh and load states are then closed.
     */
    private void setData(int beforeSize, int afterSize) {
        Collections.sort(mChatMessageArrays);
        mChatMsgViewAdapter.notifyDataSetChanged();
        if(mPageNum < PAGE_2){
            //必须要放在消息list加载完成后
            mListView.setSelection(mListView.getCount() - 1);
        }else{
            int curSize = mListView.getCount();
            if(curSize > (afterSize - beforeSize)){
                mListView.setSelection(afterSize - beforeSize);
            }
        }
        mListView.onRefreshComplete();
        mListView.onLoadComplete();
    }

    /**
     * Setting the adapter again before notifying rebuilds the list view's rows; nothing happens
     * while the list is empty.
     */
    private void setNewMessageData() {
        if (mChatMessageArrays != null && mChatMessageArrays.size() > 0) {
            mListView.setAdapter(mChatMsgViewAdapter);
            mChatMsgViewAdapter.notifyDataSetChanged(); //触发刷新
        }
    }

    /**
     * 设置轮询参数
     */
    private void startPollingService() {
        if (!TextUtils.isEmpty(PreferenceUtil.getAuthor(mActivity).userId)) {
            mRepliesParam = new RepliesParam(PreferenceUtil.getAuthor(mActivity).access_token, mCaseId
                    , 1, PreferenceUtil.getCreateTime(mActivity) - 1000L, mPageNum);
            // 停止已有的轮询服务
            PollingUtils.stopPollingService(this, PollingService.class, "com.sample.service.PollingService");
            if (mRepliesParam != null) {
                long syncTime = 0L;
                if (mRepliesParam != null) {
                    syncTime = mRepliesParam.syncTime;
                }
            }
        }
    }

    /*轮询服务返回的单条消息*/
    private void parseChatServerNewSingleMessage(Intent intent) {
        ChatMsgEntity entity = (ChatMsgEntity) intent.getSerializableExtra("service_2_chat_activity_message");
        if (entity != null) {
            boolean isExist = false;
            for (int i = 0; i < mChatMessageArrays.size(); i++) {
                if (mChatMessageArrays.get(i).getCreateTime() == entity.getCreateTime()) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                mChatMessageArrays.add(entity);
                updateCreateTime(entity);
                mEditTextContent.setText("");
            } else {
                return;
            }
            Collections.sort(mChatMessageArrays);
            mChatMsgViewAdapter.notifyDataSetChanged();
            mListView.setSelection(mListView.getCount() - 1);
        } else {
            return;
        }
    }

    /**
     * Keys are createTime formatted by FormatUtil, so two entities whose times format to the same
     * string collapse into one. Only when the map grows is the whole list rebuilt from the map, so
     * it then holds exactly the map's entities.
     */
    private void parseChatServerNewMessage(Intent intent) {
        ArrayList<ChatMsgEntity> serializableExtra = (ArrayList<ChatMsgEntity>) intent.getSerializableExtra("service_2_chat_activity_message_list");
        if (serializableExtra != null && serializableExtra.size() > 0) {
            int beforeSize = mChatMessageMap.keySet().size();
            for (int i = 0; i < serializableExtra.size(); i++) {
                ChatMsgEntity entity = serializableExtra.get(i);
                //存入Map对象中，Key为格式化后的createTime
                mChatMessageMap.put(FormatUtil.getDateFormatFromMillis(entity.getCreateTime()), entity);
            }
            int afterSize = mChatMessageMap.keySet().size();
            if (afterSize > beforeSize) {
                mChatMessageArrays.clear();
                Iterator iter = mChatMessageMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    ChatMsgEntity entity = mChatMessageMap.get(key);
                    mChatMessageArrays.add(entity);
                }
                Collections.sort(mChatMessageArrays);
                mChatMsgViewAdapter.notifyDataSetChanged();
                mEditTextContent.setText("");
                mListView.setSelection(mListView.getCount() - 1);
            }
        } else {
            return;
        }
    }

    /**
     * Keys are the raw millisecond createTime. After a growth the list is cleared and refilled
     * entity by entity. An image or video whose comments name a valid local file is added
     * directly; any other is downloaded, and it reaches the list later through a 10012 message.
     */
    private void parseChatServerNewMessage4ImageVideo(Intent intent) {
        ArrayList<ChatMsgEntity> serializableExtra = (ArrayList<ChatMsgEntity>) intent.getSerializableExtra("service_2_chat_activity_message_list");
        if (serializableExtra != null && serializableExtra.size() > 0) {
            int beforeSize = mChatMessageMap.keySet().size();
            for (int i = 0; i < serializableExtra.size(); i++) {
                ChatMsgEntity entity = serializableExtra.get(i);
                //存入Map对象中，Key放createTime
                mChatMessageMap.put(entity.getCreateTime() + "", entity);
            }
            int afterSize = mChatMessageMap.keySet().size();
            if (afterSize > beforeSize) {
                mChatMessageArrays.clear();
                Iterator iter = mChatMessageMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    ChatMsgEntity entity = mChatMessageMap.get(key);
                    Log.d("110", "mChatMessageMap key createTime -> " + key);
                    if (isImageOrVideo(entity)) {
                        if (CommonUtil.isValidImageOrVideo(entity.getComments())) {
                            // 本地存在则直接显示，不在进行下载
                            addChatMsgEntity(entity);
                        } else {
                            // 本地不存在，从服务器拉取
                            startDownLoadThread(entity);
                        }
                    } else {
                        addChatMsgEntity(entity);
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * Records the entity's time as the newest seen, where applicable, before listing it, then
     * sorts and clears the input box.
     */
    private void addChatMsgEntity(ChatMsgEntity entity) {
        updateCreateTime(entity);
        mChatMessageArrays.add(entity);
        Collections.sort(mChatMessageArrays);
        mChatMsgViewAdapter.notifyDataSetChanged();
        mEditTextContent.setText("");
    }

    /**
     * Keeps the stored value as the maximum seen. Example: with 5000 stored, an entity at 4000
     * leaves 5000, and one at 6000 stores 6000.
     */
    private void updateCreateTime(ChatMsgEntity ce) {
        long limitTime = PreferenceUtil.getCreateTime(mActivity);
        long eventTime = ce.getCreateTime();
        if (eventTime > limitTime) {
            limitTime = eventTime;
        }
        PreferenceUtil.saveCreateTime(mActivity, limitTime);
    }

    /**
     * 判断数据类型是否是图片或视频
     */
    private static boolean isImageOrVideo(ChatMsgEntity entity) {
        String msg_type = entity.getReplyTypeId();
        if (msg_type.equals("IMAGE")
                || msg_type.equals("VIDEO")) {
            return true;
        } else {
            return false;
        }
    }

    private void registerChatReceiver() {
        // A new receiver is made on each resume, so the field always holds the instance that
        // unregisterChatReceiver must remove.
        mChatNewMessageReceiver = new ChatNewMessageReceiver();
        IntentFilter filter = new IntentFilter("com.jalnovia.reportaction_chat_single_message");
        // From API 33 the flag-taking overload is used with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mChatNewMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mChatNewMessageReceiver, filter);
        }
    }

    private void unregisterChatReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each call must follow a registerChatReceiver.
        this.unregisterReceiver(mChatNewMessageReceiver);
    }

    private ChatNewMessageReceiver mChatNewMessageReceiver;

    class ChatNewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter holds only this action, so the check passes for every broadcast that
            // reaches the receiver.
            if (action.equals("com.jalnovia.reportaction_chat_single_message")) {
                //根据ChatActivity展示单条消息
                parseChatServerNewSingleMessage(intent);
            }
        }
    }

    private Animation createTranslateInAnim() {
        // Moves the view by its own full height on the Y axis over TRANSLATE_DURATION; the
        // listener shows the panel when the motion ends.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 1.0F);
        translate.setDuration(TRANSLATE_DURATION);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPopupWindowView.setVisibility(View.VISIBLE);
            }
        });
        return translate;
    }

    private Animation createTranslateOutAnim() {
        // Same motion as the in-animation; here the listener hides the panel once it ends.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 1.0F);
        translate.setDuration(TRANSLATE_DURATION);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPopupWindowView.setVisibility(View.GONE);
            }
        });
        return translate;
    }

    private Animation createAlphaInAnim() {
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(ALPHA_DURATION);
        return alpha;
    }

    private Animation createAlphaOutAnim() {
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(ALPHA_DURATION);
        return alpha;
    }

    /**
     * Switches the panel at once, with no animation, and keeps isVisible in step so the next
     * iv_add click toggles the right way.
     */
    private void setIsShowImgVideoSelect(boolean isShowImgVideoSelect) {
        if (isShowImgVideoSelect) {
            mPopupWindowView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            mPopupWindowView.setVisibility(View.GONE);
            isVisible = false;
        }
    }

    //拍照图片选择按钮
    private void goCameraTakePhotos() {
        //首先判断是否具有SD卡
        if (CommonUtil.getSDPath() == null) {
            // Without external storage there is no path for the camera to write to, so the capture
            // is not started.
            Toast.makeText(mActivity, "请安装SD卡", Toast.LENGTH_LONG).show();
            return;
        }

        // 启动拍照,并保存到临时文件
        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size photo to defaultPhotoAddress, and onActivityResult reads
        // it from there under CAMERA_REQUEST_CODE.
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(defaultPhotoAddress)));
        startActivityForResult(mIntent, CAMERA_REQUEST_CODE);
    }

    private void takeVideo() {

        //摄像头
        Intent intent = new Intent();
        intent.setAction("android.media.action.VIDEO_CAPTURE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An older file at the same path is removed so the recorder writes a fresh one. video_file
        // must already be set, or this line throws.
        if (video_file.exists()) {
            video_file.delete();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video_file));
        // 设置视频录制的最终质量
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // On any success both selections are cleared first, so each result starts from an empty
        // list. Any other result also clears both.
        if (resultCode == RESULT_OK) {
            //清空图片选择列表
            Bimp.tempSelectBitmap.clear();
            mp4_list.clear();
            switch (requestCode) {
                case 20002:
                    //表示不选择照片的情况
                    if (data == null) {
                        return;
                    }
                    // Replaces mp4_list with the returned list. Each path is uploaded on its own
                    // thread, and sendImageOrVideo decides from the file name whether it goes as
                    // image or video.
                    mp4_list = data.getStringArrayListExtra("chat_activity_2_mp4_activity");
                    if (mp4_list != null && mp4_list.size() > 0) {
                        for (int i = 0; i < mp4_list.size(); i++) {
                            String path = mp4_list.get(i);//原图的路径
                            File file = new File(path);
                            startSendImageOrVideoThread(new ImgAndVideo(file, path));
                        }
                    }
                    break;
                // 拍照选中的图片
                case CAMERA_REQUEST_CODE:
                    // Makes the target folder if it is missing or is not a directory.
                    File folderFile = new File(photoFolderAddress);
                    if (!folderFile.exists() || !folderFile.isDirectory()) {
                        folderFile.mkdirs();
                    }

                    // 处理原图并以随机名称另存
                    String croppedPhotoAddress = photoFolderAddress + File.separator + CommonUtil.getUUID32() + ".jpg";
                    // The processed copy is written under a random 32-character name, and the raw
                    // camera file is deleted, so the next shot starts clean.
                    CommonUtil.dealImage(defaultPhotoAddress, croppedPhotoAddress);
                    File delFile = new File(defaultPhotoAddress);
                    delFile.delete();
                    // Adds the photo only while fewer than nine images are selected; after the
                    // clear above the list is empty here.
                    if (Bimp.tempSelectBitmap.size() < 9) {
                        ImageBean ib = new ImageBean();
                        ib.setBitmap(CommonUtil.getBitmapFromAbsolutePath(croppedPhotoAddress));
                        ib.setPath(croppedPhotoAddress);
                        Bimp.tempSelectBitmap.add(ib);

                        //相机拍照，保存到相册
                        File f = new File(croppedPhotoAddress);
                        try {
                            // Copies the photo into the system gallery. A missing file raises
                            // FileNotFoundException, which is printed and does not stop the upload
                            // below.
                            MediaStore.Images.Media.insertImage(getContentResolver(), croppedPhotoAddress, f.getName(), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Sent here directly, because isCameraOneImage makes onResume skip
                        // sendCheckedImages after a camera shot.
                        sendCheckedImages();
                    }
                    break;
                // 根据经纬度显示地址
                case 20001:
                    if (data == null) {
                        return;
                    }
                    // Both extras must be present and the address non-empty; otherwise nothing is
                    // sent and the earlier position stays.
                    LatLng position = data.getParcelableExtra("my_serializable_position");
                    String address = data.getStringExtra("my_address");
                    if (position != null && !TextUtils.isEmpty(address)) {
                        mPosition = position;
                        mAddress = address;
                        startReplyPositionThread();
                    }
                    break;
                // 拍摄视频
                case REQUEST_CODE_TAKE_VIDEO:
                    // The recorder writes to video_file, whether or not it hands back a Uri.
                    video_path = video_file.getPath();
                    // When the recorder also returns a content Uri, CommonUtil copies the video to
                    // storage as well.
                    if (data != null && data.getData() != null) {
                        CommonUtil.saveMp4ToSDCard(mActivity, data);
                    }
                    // 生成视频缩略图
                    Bitmap b = VideoThumbnailUtil.createVideoThumbnail(video_path);
                    BitmapDrawable drawable = new BitmapDrawable(b);
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    drawable.setDither(true);

                    File file = new File(video_path);
                    // Uploads the file at video_file's path on its own thread.
                    startSendImageOrVideoThread(new ImgAndVideo(file, video_path));
                    break;
            }
        } else {
            Bimp.tempSelectBitmap.clear();
            mp4_list.clear();
        }
    }

    /**
     * Starts one upload thread per selected image. Images stay selected until parseSendResult
     * removes the one that was sent, so a call made while uploads are pending sends them again.
     */
    private void sendCheckedImages() {
        if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
            for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                ImageBean imageBean = Bimp.tempSelectBitmap.get(i);
                File file = new File(imageBean.getPath());
                startSendImageOrVideoThread(new ImgAndVideo(file, imageBean.getPath()));
            }
        }
    }

    /**
     * Returns the external storage root path, or null with a toast showing the storage state when
     * storage is not mounted.
     */
    public String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        } else {
            Toast.makeText(mActivity, "msgSD卡不可用" + Environment.getExternalStorageState(), Toast.LENGTH_SHORT).show();
        }

        return sdDir == null ? null : sdDir.toString();
    }

    /**
     * 使用当前系统时间作为上传视频的文件名称
     */
    protected File videoRename() {
        String fileName;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        fileName = simpleDateFormat.format(new Date()) + ".mp4";
        File file = new File(VIDEO_FILE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(VIDEO_FILE_PATH + fileName);
    }

    /**
     * Exceptions are only printed, so a download that throws posts nothing and the entity never
     * reaches the list.
     */
    private void startDownLoadThread(final ChatMsgEntity ce) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downLoadAttach(ce);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 下载图片或视频
     */
    private void downLoadAttach(ChatMsgEntity ce) {
        Map<String, String> bodyParamM = new HashMap<String, String>();
        bodyParamM.put("id", ce.getComments());

        Map<String, String> headerMap = SignUtil.getHeaderMap(bodyParamM);

        HttpRequest hr = HttpRequest.get(SignUtil.getUrl("https://api.report.example/ApiServer/api/attachment/download.n", bodyParamM)).header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));

        String pAddress = CommonUtil.getSDPath() + File.separator + CommonUtil.DEFAULT_FOLDER_NAME;
        File targetParent = new File(pAddress);
        if (!targetParent.exists() || !targetParent.isDirectory()) {
            targetParent.mkdirs();
        }
        String fileRandomName = CommonUtil.getUUID32();
        String replyTypeId = ce.getReplyTypeId();
        String suffix = ".jpg";
        if (replyTypeId.equals("IMAGE")) {
            suffix = ".jpg";
        } else if (replyTypeId.equals("VIDEO")) {
            suffix = ".mp4";
        }
        Message msg = new Message();
        if (hr.ok()) {
            try {
                // createTempFile在指定路径下创建指定前缀和指定文件类型的空文件
                File targetFile = File.createTempFile(fileRandomName, suffix, targetParent);
                hr.receive(targetFile);// 完成下载后的文件
                msg.what = 10012;
                // Replaces the attachment id with the local path before the entity goes to
                // myHandler as 10012. Any failure posts -1 with no obj.
                ce.setComments(targetFile.getPath());
                msg.obj = ce;
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = -1;
            }
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    /**
     * 显示或关闭圆形进度框
     */
    public void toggleCircleProgress(Context context) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        } else {
            mAlertDialog = new AlertDialog.Builder(context).create();
            mAlertDialog.show();
            mAlertDialog.setContentView(R.layout.progress_bar_circle);
        }
    }

    /**
     * close ProgressDialog
     */
    public void dismissCircleProgress() {
        // Safe to call when no dialog exists or it is already hidden.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * 获取权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPermissions() {
        // Only runs on Android M and above, where permissions are asked at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (mActivity.checkSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_SETTINGS);
            }
            // Each addPermission call also runs the database and video file setup when that
            // permission is already granted. It returns true for a granted permission or one that
            // needs a rationale, and true appends a line to permissionInfo.
            if (addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.READ_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.CAMERA)) {
                permissionInfo += "Manifest.permission.CAMERA Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.WRITE_SETTINGS)) {
                permissionInfo += "Manifest.permission.WRITE_SETTINGS Deny \n";
            }

            // Missing permissions are asked for in one batch, and the answers come back in
            // onRequestPermissionsResult.
            if (permissions.size() > 0) {
                String[] mPermissions = permissions.toArray(new String[permissions.size()]);
                requestPermissions(mPermissions, SDK_PERMISSION_REQUEST);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        // Returns false after adding the permission to the request list. Returns true, without
        // adding it, when the system says a rationale should be shown, and also when the
        // permission is already granted.
        if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }
        } else {
            // Runs for each granted permission it is called with, so table setup may run more than
            // once and video_file is replaced with a freshly named file each time.
            DBUtil.initTable(mActivity);
            if (getSDPath() != null) {
                video_file = videoRename();
            }
            return true;
        }
    }

    /**
     * A grant runs the setup that addPermission runs for a permission granted before.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            // Only addPermission's granted branch matters here, so an empty list is passed and its
            // return value is ignored.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                addPermission(new ArrayList<String>(), permissions[i]);
            }
        }
    }
}
