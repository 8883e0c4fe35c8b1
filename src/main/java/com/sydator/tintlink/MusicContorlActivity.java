/*
 * Runs a full-screen music player screen that sends every playback command to MusicControlService
 * as an Intent through startService, and redraws its views from that service's static fields
 * (mMusicInfo, isPlaying, musicData). onCreate starts the service, and later refreshes happen in
 * onResume or when a message with what 1 reaches the static handler. A call-state listener pauses
 * playback while the phone rings and resumes it once the line is idle. Button clicks are debounced
 * to one per 500 ms, and destroying the screen sends a pause action.
 */
package com.sydator.tintlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.tintlink.service.MusicControlService;
import com.gartalor.tintlink.R;

public class MusicContorlActivity extends Activity implements View.OnClickListener,
															SeekBar.OnSeekBarChangeListener
{

	public ImageView ivExit;

	public ImageView ivGoMusicList;

	public ImageView ivPlayBack;

	public ImageView ivPlayNext;

	public ImageView ivPlayPause;


	public ImageView idIVMusicImage;


	public TextView tvMusicName;

	public TextView tvCurrentSeconds;


	public TextView tvTotalSeconds;

	public SeekBar sbSeekBar;

	/**
	 * Static so code outside this instance can post to it; each onCreate replaces it, so it always
	 * points at the newest screen's handler.
	 */
	public static Handler handler;
	/**
	 * Filled from the launching Intent's "address" string-array extra; it is null when the Intent
	 * has no such extra.
	 */
	public static String[] address;
	/**
	 * Time in milliseconds of the last click onClick accepted, used for its 500 ms debounce.
	 */
	public long time = 0;

	private PhoneStateListener listener = new PhoneStateListener()
	{
		// Set when ringing paused playback that was running, so that returning to idle resumes
		// only what the call interrupted; cleared once it has resumed.
		private boolean isNeedPlay = false;// 是否需要来电停止

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					if (isNeedPlay)
					{
						Intent mIntent = new Intent(MusicContorlActivity.this, MusicControlService.class);
						mIntent.setAction(MusicControlService.PLAY_ACTION);
						// The icon is switched here rather than waiting for the service's refresh
						// message, so the button changes at once.
						ivPlayPause.setImageResource(R.drawable.music_pause);
						startService(mIntent);
						isNeedPlay = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (MusicControlService.isPlaying)
					{
						isNeedPlay = true;
						Intent mIntent = new Intent(MusicContorlActivity.this, MusicControlService.class);
						mIntent.setAction(MusicControlService.PAUSE_ACTION);
						ivPlayPause.setImageResource(R.drawable.music_play);
						startService(mIntent);
					}
					else
					{
						isNeedPlay = false;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:

					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.music_control);
		handler = new MyHandler();
		ma = (MyApplication)getApplication();
		ivExit = (ImageView)findViewById(R.id.idIVExitMusicControl);
		ivExit.setOnClickListener(this);

		ivGoMusicList = (ImageView)findViewById(R.id.idIVGoMusicList);

		ivPlayBack = (ImageView)findViewById(R.id.idIVPlayBack);

		ivPlayNext = (ImageView)findViewById(R.id.idIVPlaynext);

		ivPlayPause = (ImageView)findViewById(R.id.idIVPlayPause);


		idIVMusicImage = (ImageView)findViewById(R.id.idIVMusicImage);


		tvMusicName = (TextView)findViewById(R.id.idTvMusicName);

		tvCurrentSeconds = (TextView)findViewById(R.id.idTvPlayNowSeconds);


		tvTotalSeconds = (TextView)findViewById(R.id.idTvPlayTotalSeconds);

		sbSeekBar = (SeekBar)findViewById(R.id.idTvPlaySeekBar);
		ivGoMusicList.setOnClickListener(this);
		ivPlayBack.setOnClickListener(this);
		ivPlayNext.setOnClickListener(this);
		ivPlayPause.setOnClickListener(this);
		sbSeekBar.setOnSeekBarChangeListener(this);
		ivPlayPause.setImageResource(R.drawable.music_play);
		// Reset before starting the service, so the play icon and the ringing branch of the call
		// listener treat playback as stopped until the service reports otherwise.
		MusicControlService.isPlaying = false;
		Intent mIntent = new Intent(this, MusicControlService.class);
		startService(mIntent);
		address = getIntent().getStringArrayExtra("address");
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is registered here and unregistered in onDestroy.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	@Override
	protected void onDestroy()
	{
		// Sends a pause action to the service before the call listener is removed.
		Intent mIntent = new Intent(this, MusicControlService.class);
		mIntent.setAction(MusicControlService.PAUSE_ACTION);
		startService(mIntent);
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		// mMusicInfo stays null until the service has a current track; in that case only the
		// play/pause icon is refreshed.
		if (MusicControlService.mMusicInfo != null)
		{
			// The seek bar range is in whole seconds, so its progress can be sent unchanged as the
			// SEEK_TO value in onStopTrackingTouch.
			sbSeekBar.setMax(MusicControlService.mMusicInfo.totalSecond);
			sbSeekBar.setProgress(MusicControlService.mMusicInfo.currentSeconds);

			tvCurrentSeconds.setText(formatSeconds(MusicControlService.mMusicInfo.currentSeconds));
			tvTotalSeconds.setText(formatSeconds(MusicControlService.mMusicInfo.totalSecond));
			tvMusicName.setText(MusicControlService.mMusicInfo.name);
			idIVMusicImage.setImageBitmap(MusicControlService.mMusicInfo.roundbm);
		}


		if (MusicControlService.isPlaying)
			ivPlayPause.setImageResource(R.drawable.music_pause);
		else
			ivPlayPause.setImageResource(R.drawable.music_play);
	}


	/**
	 * Created with no looper argument inside onCreate, so it uses the main thread's looper;
	 * runOnUiThread therefore runs the Runnable at once. If musicData is empty the screen closes
	 * and shows a toast; otherwise every view is rebuilt from mMusicInfo and isPlaying.
	 */
	public class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 1: the music service asks to refresh the UI
			if (msg.what == 1)
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (MusicControlService.musicData.size() == 0)
						{
							finish();
							Toast.makeText(MusicContorlActivity.this,
											R.string.no_music,
											Toast.LENGTH_LONG).show();
						}
						else
						{
							sbSeekBar.setMax(MusicControlService.mMusicInfo.totalSecond);
							sbSeekBar.setProgress(MusicControlService.mMusicInfo.currentSeconds);

							tvCurrentSeconds.setText(formatSeconds(MusicControlService.mMusicInfo.currentSeconds));
							tvTotalSeconds.setText(formatSeconds(MusicControlService.mMusicInfo.totalSecond));
							tvMusicName.setText(MusicControlService.mMusicInfo.name);
							idIVMusicImage.setImageBitmap(MusicControlService.mMusicInfo.roundbm);


							if (MusicControlService.isPlaying)
								ivPlayPause.setImageResource(R.drawable.music_pause);
							else
								ivPlayPause.setImageResource(R.drawable.music_play);
						}
					}

				});
			}
		}

	}


	/**
	 * Builds mm:ss and pads each part below 10 with one zero. For example, 125 gives 2 minutes and
	 * 5 seconds, so the result is "02:05", and 754 gives "12:34". Minutes have no cap, so 6000
	 * gives "100:00".
	 */
	public String formatSeconds(int seconds)
	{
		int minutes = seconds / 60;
		int remainder = seconds % 60;
		String strResult = "";
		if (minutes < 10)
		{
			strResult += "0" + minutes + ":";
		}
		else
		{
			strResult += minutes + ":";
		}
		if (remainder < 10)
		{
			strResult += "0" + remainder;
		}
		else
		{
			strResult += remainder;
		}
		return strResult;
	}

	@Override
	public void onClick(View v)
	{
		// A click within 500 ms of the last accepted one is ignored and does not move the
		// timestamp. With an accepted click at 10000, a click at 10400 is dropped and a click at
		// 10600 is accepted; this also applies to the exit button.
		if (System.currentTimeMillis() - time < 500)
			return;
		time = System.currentTimeMillis();

		if (v == ivExit)
		{
			finish();
		}
		else
		{
			if (v == ivPlayBack)
			{
				Intent mIntent = new Intent(MusicContorlActivity.this, MusicControlService.class);
				mIntent.setAction(MusicControlService.PREVIOUS_ACTION);
				startService(mIntent);
			}
			else if (v == ivPlayNext)
			{
				Intent mIntent = new Intent(MusicContorlActivity.this, MusicControlService.class);
				mIntent.setAction(MusicControlService.NEXT_ACTION);
				startService(mIntent);
			}
			else if (v == ivGoMusicList)
			{

				Intent mIntent = new Intent(MusicContorlActivity.this, MusicListActivity.class);
				startActivity(mIntent);

			}
			else if (v == ivPlayPause)
			{
				Intent mIntent = new Intent(MusicContorlActivity.this, MusicControlService.class);
				// The action is chosen from the service's static isPlaying flag, and the icon is
				// changed to match before the Intent is sent.
				if (!MusicControlService.isPlaying)
				{
					mIntent.setAction(MusicControlService.PLAY_ACTION);
					ivPlayPause.setImageResource(R.drawable.music_pause);
					
				}
				else
				{
					mIntent.setAction(MusicControlService.PAUSE_ACTION);
					ivPlayPause.setImageResource(R.drawable.music_play);
				}
				startService(mIntent);
			}
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
	{

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * A seek is sent only when the finger is released, not on each progress change, so dragging
	 * the bar produces one SEEK_ACTION carrying the final position in seconds.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar sb)
	{
		Intent mIntent = new Intent(MusicContorlActivity.this, MusicControlService.class);
		mIntent.setAction(MusicControlService.SEEK_ACTION);
		mIntent.putExtra(MusicControlService.SEEK_TO, sb.getProgress());
		startService(mIntent);
	}

	private Messenger mBluetoothLeService;
	MyApplication ma;

}
