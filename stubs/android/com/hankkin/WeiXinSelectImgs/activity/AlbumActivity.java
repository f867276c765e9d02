package com.hankkin.WeiXinSelectImgs.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hankkin.WeiXinSelectImgs.model.ImageBean;
import com.hankkin.WeiXinSelectImgs.utils.Bimp;
import com.hankkin.WeiXinSelectImgs.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): the images in the phone's
 * camera and picture folders; a tap marks one, and the confirm button adds the marked ones to
 * Bimp.tempSelectBitmap.
 */
public class AlbumActivity extends Activity {

    private final List<File> images = new ArrayList<>();
    private final Set<Integer> picked = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            collect(Environment.getExternalStoragePublicDirectory(folder));
        }
        final int size = (int) (96 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new ArrayAdapter<File>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(AlbumActivity.this);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(6, 6, 6, 6);
                image.setBackgroundColor(picked.contains(position) ? Color.rgb(0, 38, 125) : Color.TRANSPARENT);
                image.setImageBitmap(BitmapUtils.getCompressedBitmap(AlbumActivity.this, images.get(position).getPath()));
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (!picked.remove(position)) {
                picked.add(position);
            }
            view.setBackgroundColor(picked.contains(position) ? Color.rgb(0, 38, 125) : Color.TRANSPARENT);
        });
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            for (int position : picked) {
                String path = images.get(position).getPath();
                Bimp.tempSelectBitmap.add(new ImageBean(String.valueOf(position), path, BitmapUtils.getCompressedBitmap(this, path)));
            }
            finish();
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);
    }

    private void collect(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName().toLowerCase();
            if (files[i].isDirectory()) {
                collect(files[i]);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                images.add(files[i]);
            }
        }
    }
}
