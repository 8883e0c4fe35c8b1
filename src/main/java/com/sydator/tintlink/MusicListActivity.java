/*
 * Shows the track list through a MusicListAdapter, and when an item is tapped it asks
 * MusicControlService to play that track by sending PLAY_ACTION with the list position as the
 * "index" extra. A tap within 800 ms of the last accepted tap is dropped, so a quick double tap
 * sends one request.
 */
package com.sydator.tintlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sydator.tintlink.data.MusicListAdapter;
import com.sydator.tintlink.service.MusicControlService;
import com.gartalor.tintlink.R;

public class MusicListActivity extends Activity implements AdapterView.OnItemClickListener
{

	public ListView li;

	public long time = 0;
	MusicListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_music_list);

		li = (ListView)findViewById(R.id.idLVMusicList);
		li.setOnItemClickListener(this);
		adapter = new MusicListAdapter(this);
		li.setAdapter(adapter);
	}



	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		if (System.currentTimeMillis() - time < 800)
			return;
		time = System.currentTimeMillis();
		Intent mIntent = new Intent(MusicListActivity.this, MusicControlService.class);
		mIntent.setAction(MusicControlService.PLAY_ACTION);
		mIntent.putExtra("index", position);
		startService(mIntent);

	}


}
