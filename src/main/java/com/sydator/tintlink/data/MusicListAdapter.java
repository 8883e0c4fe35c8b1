/*
 * Supplies one list row per track from the list held by MusicControlService. The constructor puts
 * that service's list reference into a static field, so all adapter instances share it. getView
 * inflates a row only when no recycled view is given. It caches the three child views in a
 * ViewHolder kept as the view's tag, then fills them from the MusicInfo at that position.
 */
package com.sydator.tintlink.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydator.tintlink.service.MusicControlService;
import com.gartalor.tintlink.R;

import java.util.List;

public class MusicListAdapter extends BaseAdapter {
	/**
	 * Static, so each new adapter reassigns it for every existing instance too.
	 */
	public static List<MusicInfo> musicData;
	private Context context = null;
	private LayoutInflater inflater = null;

	private class ViewHolder {
		ImageView img;
		TextView textDetailInfo;
		TextView textMusicName;
	}

	public MusicListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		musicData = MusicControlService.musicData;
	}

	@Override
	public int getCount() {
		return musicData.size();
	}

	@Override
	public Object getItem(int position) {
		return musicData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so an id follows the slot rather than the track.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.music_list_item, null);
			vh.img = (ImageView) convertView
					.findViewById(R.id.idIVMusicItemImage);
			vh.textMusicName = (TextView) convertView
					.findViewById(R.id.idMusicItemName);
			vh.textDetailInfo = (TextView) convertView
					.findViewById(R.id.idMusicItemDetailInfo);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		MusicInfo mi = musicData.get(position);
		vh.img.setImageBitmap(mi.bm);
		vh.textMusicName.setText(mi.name);
		// Two spaces separate artist and album; a null field would show as the text "null".
		vh.textDetailInfo.setText(mi.artist + "  " + mi.albumName);
		return convertView;
	}

}
