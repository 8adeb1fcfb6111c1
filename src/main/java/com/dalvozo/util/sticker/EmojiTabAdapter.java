/*
 * Supplies the row of sticker category tabs. Each entry is a category key, and its tab icon is
 * that category's 0.png, found through EmojiManager and loaded by the shared MessageView sticker
 * loader. setSelPosition marks one tab with the selected background color and redraws; addItem and
 * removeAll edit the keys and redraw. Every item reports itself as disabled, so the list does not
 * treat the tabs as clickable items.
 */
package com.dalvozo.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalvozo.R;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.util.StickerBitmapBackgroundLoader;
import com.dalvozo.views.MessageView;

import java.util.ArrayList;
import java.util.List;

public class EmojiTabAdapter  extends ArrayAdapter<String>
{
	private Context mContext;
	private List<String> m_items = new ArrayList<String>();
	private BitmapFactory.Options bmOptionsTabSticker = new BitmapFactory.Options();
	/**
	 * Defaults to 0, so the first tab shows as selected until setSelPosition is called.
	 */
	private int sel_position;
	
	public EmojiTabAdapter(Context _context, int itemHorMargin)
	{
		// Passes resource 0 because getView inflates its own layout and the keys live in m_items
		// rather than in ArrayAdapter's own storage.
		super(_context, 0);
		this.mContext = _context;
		bmOptionsTabSticker.inDither = false;
		bmOptionsTabSticker.inJustDecodeBounds = false;
		bmOptionsTabSticker.inPreferredConfig = Bitmap.Config.RGB_565;
		if(MessageView.mStickerBitmapBackgroundLoader == null)
			MessageView.mStickerBitmapBackgroundLoader = new StickerBitmapBackgroundLoader(_context);
	}

	public void setSelPosition(int pos) {
		this.sel_position = pos;
		notifyDataSetChanged();
	}
	
	public int getSelPosition() {
		return this.sel_position;
	}
	
	public void removeAll() {
		m_items.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Null categories are ignored, and a duplicate key is added again.
	 */
	public void addItem(String category) {
		if (category != null) {
			m_items.add(category);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return m_items != null ? m_items.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return m_items != null ? m_items.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Uses the hash of the category string as the id, so equal keys share an id.
		return m_items != null ? m_items.get(position).hashCode() : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_room_emoticon_tab_item, null);
			holder = new ViewHolder();
			holder.mImgTab = (ImageView)convertView.findViewById(R.id.tab_image);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();

		String category = getItem(position);
		// An icon loads only if this key is already in EmojiManager's list.
		Emoji emoji = EmojiManager.getInstance(mContext).getEmoji(category);
		
		if(sel_position == position)
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.chat_bottom_panel_btn_color_sel));
		else
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.chat_bottom_panel_btn_color));
		
		// The tab icon comes from STICKER_DIR_PATH plus "<category>/0.png", not from the _IL path
		// that the grids use.
		if( emoji != null)
			MessageView.mStickerBitmapBackgroundLoader.loadEmojiTabBitmap(GlobalConstrants.STICKER_DIR_PATH+emoji.category+"/0.png", holder.mImgTab, null);
		
		return convertView;
	}

	class ViewHolder {
		ImageView mImgTab;
	}
}
