/*
 * Screen for driving one or more lights in colour mode. It takes a list of device addresses and an
 * on/off state from the launching intent, and sends every user action to all of those addresses
 * through the application's sendCmd. onCreate must run intitView before any listener is attached,
 * because every handler and changeViewState use the looked-up views. The M value lives in
 * btnRGBValue, is mirrored into the database row of each address, and cycles through 1 to 10.
 * Brightness is shared with the application object through whiteBightnessSeekValue, and colour
 * picks are rate-limited by lastTime and MIN_INTERVAL.
 */
package com.sydator.tintlink;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.sydator.tintlink.data.DatabaseHelper;
import com.sydator.tintlink.service.LightCommand;
import com.gartalor.tintlink.R;

public class RGBModeActivity extends Activity {
	/**
	 * Minimum gap in milliseconds between two colour commands; picker changes that arrive sooner
	 * are dropped.
	 */
	private final int MIN_INTERVAL = 300;
	/**
	 * Time in ms of the last colour command sent; it starts at 0, so the first pick always goes
	 * out.
	 */
	private long lastTime;
	private Resources res = null;
	private TextView rgbTitleHomeBtn = null;
	private TextView rgbTitleWhiteBtn = null;
	private TextView rgbBtnMMinus = null;
	private TextView rgbBtnMPlus = null;
	private ImageButton rgbTitleSwitchBtn = null;
	private Button rgbBtnMusic = null;
	private ImageButton rgbBightnessMinus = null;
	private ImageButton rgbBightnessPlus = null;
	private ColorPickerView picker = null;
	private SeekBar rgbBightnessSeekBar = null;
	/**
	 * Current M value; it is 0 only until the first M button press, and afterwards stays within
	 * 1..10.
	 */
	private int btnRGBValue = 0;
	private boolean CurrentState = true;// true-on,false-off
	private Messenger mBluetoothLeService;
	private String[] address;
	/**
	 * True while the user is dragging the brightness bar, so onProgressChanged holds back and
	 * onStopTrackingTouch sends the final value once.
	 */
	private boolean isBrightSeek = false;
	MyApplication ma;

	/**
	 * Writes the same M value to the database row of every controlled address; because this is an
	 * update and not an insert, an address with no row is left as it is.
	 */
	private void updateMValue(int mvalue) {
		for (int i = 0; i < address.length; i++)
			DatabaseHelper.getInstance(this)
					.updateLightMValue(address[i], mvalue);
	}

	private int getMValue(String address) {
		int ret = DatabaseHelper.getInstance(this).searchLightMValue(address);

		// A missing row (-1) or a stored 0 is reported as 1, the lowest value the M buttons
		// produce.
		if(ret<=0)ret = 1;
		return ret;
	}

	/**
	 * Enables or disables every control except the home, white and power title buttons, so those
	 * stay usable while the light is off; the power icon shows the state.
	 */
	public void changeViewState(boolean isEnable) {
		rgbBtnMMinus.setEnabled(isEnable);
		rgbBtnMPlus.setEnabled(isEnable);
		rgbBtnMusic.setEnabled(isEnable);
		rgbBightnessMinus.setEnabled(isEnable);
		rgbBightnessPlus.setEnabled(isEnable);
		rgbBightnessSeekBar.setEnabled(isEnable);
		
		picker.setEnabled(isEnable);
		
		if (isEnable) {
			rgbTitleSwitchBtn.setImageResource(R.drawable.btn_power_on);
		} else {
			rgbTitleSwitchBtn.setImageResource(R.drawable.btn_power_off);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_rgb_mode);

		ma = (MyApplication) this.getApplication();

		res = getResources();
		// 初始化操作
		intitView();
		// Copy of the address array; every command sent from this screen goes to all of these
		// lights.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		CurrentState = getIntent().getBooleanExtra("light", true);
		changeViewState(CurrentState);
		// Resets the M value to 0 on each entry, stores it and sends the RGB reset command, so the
		// display, the database and the lights start from the same state.
		btnRGBValue=0;
		updateMValue(btnRGBValue);// 更新数据库，确保与显示同步
		ma.sendCmd(address, LightCommand.getRGBReset());// 同步灯光
		// 初始化监听器
		// 返回按钮

		rgbTitleHomeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				if (intent != null) {
					finish();
				}
			}
		});
		// 白光
		rgbTitleWhiteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RGBModeActivity.this,
						WhiteModeActivity.class);
				intent.putExtra("address", address);
				intent.putExtra("light", CurrentState);
				// Tells the white-mode screen it was opened from this one; this screen then
				// finishes, so only one mode screen stays on the stack.
				intent.putExtra("from", 3);
				startActivity(intent);
				finish();
			}
		});
		// 开关
		rgbTitleSwitchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the state first, then updates the controls and sends the matching open
				// or close command.
				CurrentState = !CurrentState;
				changeViewState(CurrentState);
				ma.sendCmd(address,
						LightCommand.getOpenCloseCommand(CurrentState));
			}
		});
		res.getColorStateList(R.color.rgb_bottom_text_color);

		// M值 -
		rgbBtnMMinus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Decrement with wrap-around: from 0 or 1 the value becomes 10 (0 → -1 → 10), and
				// 5 becomes 4.
				btnRGBValue -= 1;
				if (btnRGBValue < 1) {
					btnRGBValue = 10;
				}
				updateMValue(btnRGBValue);
				ma.sendCmd(address, LightCommand.getRGBAddAndDec(btnRGBValue));
			}
		});
		// M值 ＋
		rgbBtnMPlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Increment with wrap-around: 10 becomes 1, 0 becomes 1 and 4 becomes 5. Unlike
				// the minus button, this one sends the command before the database write.
				if (btnRGBValue > 9) {
					btnRGBValue = 1;
				} else {
					btnRGBValue += 1;
				}
				ma.sendCmd(address, LightCommand.getRGBAddAndDec(btnRGBValue));
				updateMValue(btnRGBValue);// 更新数据库
			}
		});
		// 音乐
		rgbBtnMusic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(RGBModeActivity.this,
						MusicContorlActivity.class);
				i.putExtra("address", address.clone());
				startActivity(i);
			}
		});
		// 亮度 -
		rgbBightnessMinus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Moves the bar by one step within the SeekBar's range; isBrightSeek is false
				// here, so the resulting onProgressChanged sends the new brightness.
				rgbBightnessSeekBar.setProgress(rgbBightnessSeekBar.getProgress()
						- 1);

			}
		});
		// 亮度+
		rgbBightnessPlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				rgbBightnessSeekBar.setProgress(rgbBightnessSeekBar.getProgress()
						+ 1);

			}
		});

		// seek
		rgbBightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				int location = seekBar.getProgress();// 获取进度条的位置

				// Sends the value reached at release and stores it in the application object for
				// the next screen.
				ma.sendCmd(address, LightCommand.getBrightnessCommand(location));

				isBrightSeek = false;
				ma.whiteBightnessSeekValue =location;

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				isBrightSeek = true;

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 拖动时不发送，松手后再发送
                if (!isBrightSeek) {
                	// Reached only for changes not made by a drag in progress, such as the plus
                	// and minus buttons and the setProgress call at the end of onCreate.
                	ma.sendCmd(address,LightCommand.getBrightnessCommand(progress));
                	ma.whiteBightnessSeekValue =progress;
                }
			}
		});

		picker.setColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			public void onColorChanged(int color) {
				long curTime = System.currentTimeMillis();
				// Throttle example: with lastTime at 1000, a change at 1200 is dropped, while one
				// at 1301 is sent and becomes the new lastTime.
				if (curTime - lastTime > MIN_INTERVAL) {
					lastTime = curTime;
					ma.sendCmd(address, LightCommand.getRGBColor(color));
				}
			}
		});
		
		// Runs after the seek listener is attached, so restoring the shared brightness goes
		// through onProgressChanged and is sent to the lights.
		rgbBightnessSeekBar.setProgress(ma.whiteBightnessSeekValue);
	}

	/**
	 * Looks up every view from activity_rgb_mode, so it must run after setContentView.
	 */
	private void intitView() {
		rgbTitleHomeBtn = (TextView) findViewById(R.id.rgbTitleHomeBtn);
		rgbTitleWhiteBtn = (TextView) findViewById(R.id.rgbTitleWhiteBtn);
		rgbBtnMMinus = (TextView) findViewById(R.id.rgbBtnMMinus);
		rgbBtnMPlus = (TextView) findViewById(R.id.rgbBtnMPlus);
		rgbTitleSwitchBtn = (ImageButton) findViewById(R.id.rgbTitleSwitchBtn);
		rgbBtnMusic = (Button) findViewById(R.id.rgbBtnMusic);

		rgbBightnessMinus = (ImageButton) findViewById(R.id.rgbBightnessMinus);
		rgbBightnessSeekBar = (SeekBar) findViewById(R.id.rgbBightnessSeekBar);
		rgbBightnessPlus = (ImageButton) findViewById(R.id.rgbBightnessPlus);
		picker = (ColorPickerView)findViewById(R.id.picker);
	}

}
