package com.hankkin.WeiXinSelectImgs.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): one picked image (or a
 * video's thumbnail) with its file path.
 */
public class ImageBean {

    private String id;
    private String path;
    private Bitmap bitmap;

    public ImageBean() {
    }

    public ImageBean(String id, String path, Bitmap bitmap) {
        this.id = id;
        this.path = path;
        this.bitmap = bitmap;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
