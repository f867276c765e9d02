package com.hankkin.WeiXinSelectImgs.utils;

import com.hankkin.WeiXinSelectImgs.model.ImageBean;

import java.util.ArrayList;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): the images picked so far,
 * shared by the picker and the screens that send them.
 */
public class Bimp {

    public static ArrayList<ImageBean> tempSelectBitmap = new ArrayList<>();

    public static ArrayList<ImageBean> getTempSelectBitmap() {
        return tempSelectBitmap;
    }
}
