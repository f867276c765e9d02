/*
 * Picks one of four row layouts per message and fills it: every row gets the formatted creation
 * time and a sender label, text rows get the comment, and media rows get an image. getItemViewType
 * decides both the layout and which branch getView takes. Because getViewTypeCount reports all
 * four layouts, the list view only hands back a recycled row inflated for the same type, so its
 * children match the branch.
 */
package com.jalnovia.report.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.ChatMsgEntity;
import com.jalnovia.report.util.FormatUtil;

import java.util.List;

/**
 * The chat: the police's messages on the left, the user's on the right; text, or an image or a
 * video's thumbnail from the local file.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private static final int[] LAYOUTS = {R.layout.chatting_item_msg_text_left, R.layout.chatting_item_msg_text_right,
			R.layout.chatting_item_msg_text_img_left, R.layout.chatting_item_msg_text_img_right};

	private final Activity activity;
	private final List<ChatMsgEntity> data;

	public ChatMsgViewAdapter(Activity activity, List<ChatMsgEntity> data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUTS.length;
	}

	/**
	 * 0 text from the police, 1 own text, 2 media from the police, 3 own media.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMsgEntity entity = data.get(position);
		boolean media = "IMAGE".equals(entity.getReplyTypeId()) || "VIDEO".equals(entity.getReplyTypeId());
		// The two booleans add up to an index into LAYOUTS. A video from the user (isComMeg false)
		// gives 2 + 1 = 3, the own-media layout; a text from the police gives 0 + 0 = 0.
		return (media ? 2 : 0) + (entity.isComMeg() ? 0 : 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(LAYOUTS[type], parent, false);
		}
		ChatMsgEntity entity = data.get(position);
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(FormatUtil.getDateFormatFromMillis(entity.getCreateTime()));
		((TextView) convertView.findViewById(R.id.tv_username)).setText(entity.isComMeg() ? "民警" : activity.getString(R.string.me));
		if (type >= 2) {
			// Videos show their thumbnail file and images their own file. A bitmap already on the
			// entity wins over both, and with neither, a placeholder icon for the message kind is
			// shown.
			String file = "VIDEO".equals(entity.getReplyTypeId()) ? entity.getMp4ImagePath() : entity.getPath();
			ImageView image = (ImageView) convertView.findViewById(R.id.iv_chatcontent);
			if (entity.bitmap != null) {
				image.setImageBitmap(entity.bitmap);
			} else if (file != null) {
				image.setImageBitmap(BitmapFactory.decodeFile(file));
			} else {
				image.setImageResource("VIDEO".equals(entity.getReplyTypeId()) ? R.mipmap.we_chat_video : R.mipmap.we_chat_img);
			}
		} else {
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(entity.getComments());
		}
		return convertView;
	}
}
