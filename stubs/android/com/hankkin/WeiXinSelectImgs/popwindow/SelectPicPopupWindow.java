package com.hankkin.WeiXinSelectImgs.popwindow;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): take a photo, or pick from
 * the album.
 */
public class SelectPicPopupWindow extends ChoicePopupWindow {

    public SelectPicPopupWindow(Activity activity, View.OnClickListener cameraListener, View.OnClickListener albumListener) {
        super(activity, "拍照", cameraListener, "从相册选择", albumListener);
    }
}
