package com.hankkin.WeiXinSelectImgs.popwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): a bottom sheet of two
 * choices and a cancel button.
 */
class ChoicePopupWindow {

    private final PopupWindow window;

    ChoicePopupWindow(Activity activity, String first, android.view.View.OnClickListener firstListener,
                      String second, android.view.View.OnClickListener secondListener) {
        window = new PopupWindow(activity);
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        String[] labels = {first, second, "取消"};
        android.view.View.OnClickListener[] listeners = {firstListener, secondListener, v -> dismiss()};
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(activity);
            button.setText(labels[i]);
            button.setOnClickListener(listeners[i]);
            sheet.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        window.setContentView(sheet);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void showAtLocation(android.view.View anchor, int gravity, int x, int y) {
        window.showAtLocation(anchor, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
