/*
 * Built in two steps. builder inflates the layout, keeps its four views and wraps them in a styled
 * Dialog. Only after that can the setters and show be called, since each of them uses those
 * fields. The setters return this, so a dialog reads as a chain ending in show.
 */
package com.jalnovia.report.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnovia.report.R;

/**
 * A confirm dialog (layout view_alertdialog): title, message and up to two buttons, each of which
 * runs its listener and closes the dialog.
 */
public class AlertDialog {

	private final Activity activity;
	private Dialog dialog;
	private TextView txtTitle;
	private TextView txtMsg;
	private Button btnNeg;
	private Button btnPos;

	public AlertDialog(Activity activity) {
		this.activity = activity;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(activity).inflate(R.layout.view_alertdialog, null);
		txtTitle = (TextView) view.findViewById(R.id.txt_title);
		txtMsg = (TextView) view.findViewById(R.id.txt_msg);
		btnNeg = (Button) view.findViewById(R.id.btn_neg);
		btnPos = (Button) view.findViewById(R.id.btn_pos);
		// Both buttons start hidden, so a dialog shows only the buttons that were given a text and
		// listener.
		btnNeg.setVisibility(View.GONE);
		btnPos.setVisibility(View.GONE);
		dialog = new Dialog(activity, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		return this;
	}

	public AlertDialog setTitle(String title) {
		txtTitle.setText(title);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txtMsg.setText(msg);
		return this;
	}

	public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		return button(btnPos, text, listener);
	}

	public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
		return button(btnNeg, text, listener);
	}

	private AlertDialog button(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// The caller's listener runs first and the dialog is dismissed afterwards, also when the
		// listener is null.
		button.setOnClickListener(v -> {
			if (listener != null) {
				listener.onClick(v);
			}
			dialog.dismiss();
		});
		return this;
	}

	public AlertDialog show() {
		dialog.show();
		return this;
	}
}
