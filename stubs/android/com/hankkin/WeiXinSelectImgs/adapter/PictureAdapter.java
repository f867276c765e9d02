package com.hankkin.WeiXinSelectImgs.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hankkin.WeiXinSelectImgs.model.ImageBean;
import com.hankkin.WeiXinSelectImgs.utils.Bimp;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): the picked images in a grid,
 * followed by one "add" cell.
 */
public class PictureAdapter extends BaseAdapter {

    private final Activity activity;

    public PictureAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return Bimp.tempSelectBitmap.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < Bimp.tempSelectBitmap.size() ? Bimp.tempSelectBitmap.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < Bimp.tempSelectBitmap.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int size = (int) (72 * activity.getResources().getDisplayMetrics().density);
        if (getItemViewType(position) == 1) {
            TextView add = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            add.setLayoutParams(new AbsListView.LayoutParams(size, size));
            add.setGravity(Gravity.CENTER);
            add.setText("+");
            add.setTextSize(32);
            add.setTextColor(Color.DKGRAY);
            add.setBackgroundColor(Color.LTGRAY);
            return add;
        }
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageBean bean = Bimp.tempSelectBitmap.get(position);
        image.setImageBitmap(bean.getBitmap() != null ? bean.getBitmap() : BitmapFactory.decodeFile(bean.getPath()));
        return image;
    }
}
