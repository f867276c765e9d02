package com.hankkin.WeiXinSelectImgs.popwindow;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): record a video, or pick a
 * video file.
 */
public class SelectMp4PopupWindow extends ChoicePopupWindow {

    public SelectMp4PopupWindow(Activity activity, View.OnClickListener cameraListener, View.OnClickListener fileListener) {
        super(activity, "录像", cameraListener, "选择视频", fileListener);
    }
}
