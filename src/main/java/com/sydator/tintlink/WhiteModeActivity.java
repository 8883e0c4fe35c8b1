/*
 * Drives the white-light screen for one or more Bluetooth LE lights whose addresses arrive in the
 * launching intent, turning slider, button and dialog input into commands sent through the shared
 * application object. onCreate wires the controls, and onResume either opens a connection to each
 * light or restores the last slider values kept on the application, depending on the "from" extra.
 * Connection is a loop: connectAll asks for one light at a time, the broadcast receiver reacts to
 * connect, discovery and failure events, and dismissDialog either finishes the setup or schedules
 * another connectAll 400 ms later. Slider values, characteristic maps and connection bookkeeping
 * live on MyApplication and are shared with the other screens.
 */
package com.sydator.tintlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.tintlink.service.LightCommand;
import com.gartalor.tintlink.R;
import com.xtremeprog.sdk.ble.BleGattCharacteristic;
import com.xtremeprog.sdk.ble.BleGattService;
import com.xtremeprog.sdk.ble.BleService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * 白光界面
 *
 */
public class WhiteModeActivity extends Activity {
	public static final String INSTANCE_WHITE = "instance_white";
	
	//白光模式
	private TextView whiteTitleHomeBtn = null;		// home页按钮
	private TextView whiteTitleRGBBtn = null;		// RGB按钮
	private ImageButton whiteTitleSwitchBtn = null;	// 开关灯按钮
	private ImageButton whiteCCTMinus = null;		// cct减
	private ImageButton whiteCCTPlus = null;		// cct增
	private ImageButton whiteBightnessMinus = null;	// 亮度减
	private ImageButton whiteBightnessPlus = null;	// 亮度加
	private Button whiteBtnTimer = null;			// 定时
	private Button whiteBtnWakeUp = null;			// 唤醒
	private Button whiteBtnNight = null;			//  夜光
	private SeekBar whiteCCTSeekBar = null;			// 色温进度条
	private SeekBar whiteBightnessSeekBar = null;	// 亮度进度条
	private LayoutInflater inflater = null;
	private String strTurnOnFirst = "";				// 开灯时,时
	private String strTurnOnSec = "";				// 开灯时, 分
	private String strTurnOffFirst = "";			// 关灯时,时
	private String strTurnOffSec = "";				// 关灯时,分
	private String strWakeUpFirst = "";				// 唤醒时,时
	private String strWakeUpSec = "";				// 唤醒时,分
	private Resources res = null;
	private SharedPreferences sPre = null;
	
	private static final String MARLIGHT_BLE = "marlight_ble";
	private static final String WHITE_TURN_ON_FIRST = "white_turn_on_first";
	private static final String WHITE_TURN_ON_SEC = "white_turn_on_sec";
	private static final String WHITE_TURN_OFF_FIRST = "white_turn_off_first";
	private static final String WHITE_TURN_OFF_SEC = "white_turn_off_sec";
	private static final String WHITE_WAKE_UP_FIRST = "white_wake_up_first";
	private static final String WHITE_WAKE_UP_SEC = "white_wake_up_sec";
	
	private int from = 1;
	/**
	 * Power state shown by the switch icon; starts from the "light" extra, flips on each switch
	 * click and is overwritten by each status read from a light.
	 */
	private boolean CurrentState = true;
	
	private boolean isFirst = true;
	
	/**
	 * True only while the user drags the colour-temperature slider, so intermediate progress
	 * changes send nothing and only the release sends a command.
	 */
	private boolean isCctSeek = false;
	
	private boolean isBrightSeek = false;
	private String[] address;
	
	private int startHour = 0;
	private int startMinute = 0;
	private int endHour = 0;
	private int endMinute = 0;
	long now = 0;
	
	//标识当前界面正在连接的灯类型
	public  String lightType;
	
	//标识灯名字
	public static HashMap  LightNames=new HashMap();
	
	MyApplication ma;
	
	/**
	 * Whether the white reset should go out the first time the user turns the light on; onResume
	 * sets it from ma.isWhiteReset and clears it for from == 3.
	 */
	boolean isSendReset = true;
	/**
	 * Keeps onResume from starting a second connection round when the activity resumes again after
	 * the first round.
	 */
	boolean hasDoConnect = false;
	
	/**
	 * Index into address of the next light connectAll still has to handle; it counts lights that
	 * connected, were already connected, or failed.
	 */
	int hasConnect = 0;
	/**
	 * Key Listener
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if(keyCode == KeyEvent.KEYCODE_BACK ){
        	finish();
        }
        return super.onKeyDown(keyCode, event);
       
	}  
	
	/**
	 * 根据灯的类型控制UI的可用状态
	 * @param isEnable
	 */
	public void changeViewState(boolean isEnable){
		whiteBightnessSeekBar.setEnabled(isEnable);
		
		// These three types keep the CCT slider and its buttons disabled even while the light is
		// on.
		if(MyApplication.NO_CCT1_FUNCTION.equals(lightType)|| MyApplication.NO_CCT2_FUNCTION.equals(lightType)||MyApplication.TIMER_ONLY_FUNCTION.equals(lightType)){
			whiteCCTSeekBar.setEnabled(false);
			whiteCCTMinus.setEnabled(false);
			whiteCCTPlus.setEnabled(false);
		}else{
			whiteCCTSeekBar.setEnabled(isEnable);
			whiteCCTMinus.setEnabled(isEnable);
			whiteCCTPlus.setEnabled(isEnable);
		}
		
		// The RGB button is only hidden here, never shown again, so once hidden it stays hidden
		// for this screen.
		if(MyApplication.WHITE_ONLY_FUNCTION.equals(lightType)||MyApplication.TIMER_ONLY_FUNCTION.equals(lightType)){
			whiteTitleRGBBtn.setClickable(false);
			whiteTitleRGBBtn.setVisibility(View.INVISIBLE);
		}
		whiteBightnessMinus.setEnabled(isEnable);
		whiteBightnessPlus.setEnabled(isEnable);
		whiteBtnNight.setEnabled(isEnable);
		
		if(isEnable){
			whiteTitleSwitchBtn.setImageResource(R.drawable.btn_power_on);
		}else{
			whiteTitleSwitchBtn.setImageResource(R.drawable.btn_power_off);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.actvity_white_mode);
		// Stays true for the lifetime of this screen and is set back to false in onDestroy.
		MarlightActivity.isStop = true;
		ma = (MyApplication) getApplication();
		res = getResources();
		isFirst = true;

		inflater = LayoutInflater.from(this);
		initView();
		// The caller must supply the "address" extra as a string array; a missing extra throws
		// here. The clone gives this activity its own array.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		// Only the first address decides the light type, and with it which controls the whole
		// group gets.
		lightType = ma.getLightType(address[0]);
		
		// 1 means connect to the lights in onResume, 3 means restore saved slider values; any
		// other value does neither.
		from = getIntent().getIntExtra("from", 1);

		CurrentState = getIntent().getBooleanExtra("light", true);
		//根据灯的类型控制UI状态
		changeViewState(CurrentState);
		// Receives connect, discovery, failure and status-read events from the BLE service until
		// onDestroy unregisters it.
		registerReceiver(mBleReceiver, BleService.getIntentFilter());

		whiteCCTSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The slider runs opposite to the sent value: with a max of 10 and progress 3, the
				// value stored and sent is 7.
				ma.whiteCCTSeekValue=seekBar.getMax()-seekBar.getProgress();	
				ma.sendCmd(address, LightCommand.getCCTCommand(ma.whiteCCTSeekValue));
				
				isCctSeek=false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isCctSeek=true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Outside a drag (plus/minus clicks or setProgress from code) every progress
				// change sends a command at once.
				if(!isCctSeek){
					ma.whiteCCTSeekValue=seekBar.getMax()-seekBar.getProgress();
					ma.sendCmd(address, LightCommand.getCCTCommand(ma.whiteCCTSeekValue));
				}
			}
		});
		whiteBightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The brightness slider is not inverted, so its progress is sent and stored
				// unchanged.
				int location = seekBar.getProgress();
				ma.sendCmd(address, LightCommand.getBrightnessCommand(location));
				isBrightSeek=false;
				ma.whiteBightnessSeekValue=location;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isBrightSeek=true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Like the CCT slider, this path also fires when onResume or a status read sets
				// the progress, sending the value back to the lights.
				if(!isBrightSeek){
					ma.sendCmd(address, LightCommand.getBrightnessCommand(progress));
					ma.whiteBightnessSeekValue = progress;
				}
			}
		});
		whiteTitleHomeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		whiteTitleRGBBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WhiteModeActivity.this, RGBModeActivity.class);
				intent.putExtra("address", address);
				intent.putExtra("light", CurrentState);
				startActivity(intent);
				finish();
			}
		});
		whiteTitleSwitchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles locally first, so the UI follows the click even before any status read
				// confirms it.
				CurrentState=!CurrentState;
				changeViewState(CurrentState);
				ma.sendCmd(address, LightCommand.getOpenCloseCommand(CurrentState));
				// The reset goes out at most once per screen, and only on a switch to on.
				if(CurrentState && isSendReset){
					isSendReset = false;
					sendWhiteReset();
				}
			}
		});
		whiteCCTMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes through setProgress so onProgressChanged sends the command; SeekBar clamps
				// progress to its range, so pressing at an end does nothing.
				whiteCCTSeekBar.setProgress(whiteCCTSeekBar.getProgress()-1);
			}
		});
		// Returning false leaves a long press unconsumed.
		whiteCCTMinus.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		whiteCCTPlus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				whiteCCTSeekBar.setProgress(whiteCCTSeekBar.getProgress()+1);
			}
		});
		whiteCCTPlus.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
			
		});
		whiteBightnessMinus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				whiteBightnessSeekBar.setProgress(whiteBightnessSeekBar.getProgress()-1);
				
			}
		});
		whiteBightnessMinus.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		
		whiteBightnessPlus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				whiteBightnessSeekBar.setProgress(whiteBightnessSeekBar.getProgress()+1);
			}
		});
		
		whiteBightnessPlus.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		whiteBtnTimer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Preferences prefill the fields with the times last sent. They start empty when no
				// value is stored.
				sPre = getSharedPreferences(MARLIGHT_BLE, MODE_PRIVATE);
				strTurnOnFirst = sPre.getString(WHITE_TURN_ON_FIRST, "");
				strTurnOnSec = sPre.getString(WHITE_TURN_ON_SEC, "");
				strTurnOffFirst = sPre.getString(WHITE_TURN_OFF_FIRST, "");
				strTurnOffSec = sPre.getString(WHITE_TURN_OFF_SEC, "");
				AlertDialog.Builder builder = new AlertDialog.Builder(WhiteModeActivity.this);
				View contentView = inflater.inflate(R.layout.white_timer_dialog_view, null);
				final EditText whiteDiagTurnOnET1 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOnET1);
				final EditText whiteDiagTurnOnET2 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOnET2);
				final EditText whiteDiagTurnOffET1 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOffET1);
				final EditText whiteDiagTurnOffET2 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOffET2);
				whiteDiagTurnOnET1.setText(strTurnOnFirst);
				whiteDiagTurnOnET2.setText(strTurnOnSec);
				whiteDiagTurnOffET1.setText(strTurnOffFirst);
				whiteDiagTurnOffET2.setText(strTurnOffSec);
				builder.setView(contentView);
				builder.setTitle(R.string.white_dag_title);
				builder.setNegativeButton(R.string.white_dag_btn_negetive, null);
				builder.setPositiveButton(R.string.white_dag_btn_positive, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String turnOnET1 = whiteDiagTurnOnET1.getText().toString().trim();
						String turnOnET2 = whiteDiagTurnOnET2.getText().toString().trim();
						String turnOffET1 = whiteDiagTurnOffET1.getText().toString().trim();
						String turnOffET2 = whiteDiagTurnOffET2.getText().toString().trim();
						try {
							// Empty or non-numeric fields make parseInt throw, which lands in the
							// catch and shows the same hint as an out-of-range value.
							startHour = Integer.parseInt(turnOnET1);
							startMinute = Integer.parseInt(turnOnET2);
							endHour = Integer.parseInt(turnOffET1);
							endMinute = Integer.parseInt(turnOffET2);
							// Hours must be 0 to 23 and minutes 0 to 59 for both times; one bad
							// field rejects the whole dialog and sends nothing.
							if((startHour < 0 || startMinute < 0 || startHour > 23 || startMinute > 59) ||
									(endHour < 0 || endMinute < 0 || endHour > 23 || endMinute > 59)){
								Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
							return;
						}
						// Each command takes the current time so the light can work out when the
						// on time falls.
						Calendar cuurent = Calendar.getInstance();
						ma.sendCmd(address, LightCommand.getTimerOnCommand(cuurent, startHour, startMinute));
						// The on and off commands are spaced by 150 ms; the sleep runs on the UI
						// thread inside the dialog callback.
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						cuurent = Calendar.getInstance();
						ma.sendCmd(address,LightCommand.getTimerOffCommand(cuurent,endHour, endMinute));
						// Stored as the trimmed text typed, not the parsed numbers, so a field
						// like "07" is shown again as typed next time.
						sPre.edit().putString(WHITE_TURN_ON_FIRST, turnOnET1).putString(WHITE_TURN_ON_SEC, turnOnET2)
								.putString(WHITE_TURN_OFF_FIRST, turnOffET1).putString(WHITE_TURN_OFF_SEC, turnOffET2).commit();
						Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint1, Toast.LENGTH_SHORT).show();
					}
				});
				builder.show();
			}
		});
		
		whiteBtnWakeUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sPre = getSharedPreferences(MARLIGHT_BLE, MODE_PRIVATE);
				strWakeUpFirst = sPre.getString(WHITE_WAKE_UP_FIRST, "");
				strWakeUpSec = sPre.getString(WHITE_WAKE_UP_SEC, "");
				AlertDialog.Builder builder = new AlertDialog.Builder(WhiteModeActivity.this);
				View contentView = inflater.inflate(R.layout.white_wake_up_view, null);
				final EditText whiteDiagWET1 = (EditText) contentView.findViewById(R.id.whiteDiagWET1);
				final EditText whiteDiagWET2 = (EditText) contentView.findViewById(R.id.whiteDiagWET2);
				whiteDiagWET1.setText(strWakeUpFirst);
				whiteDiagWET2.setText(strWakeUpSec);
				builder.setView(contentView);
				builder.setPositiveButton(R.string.white_dag_btn_positive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the timer dialog these fields are not trimmed, so text with
						// surrounding spaces fails parsing and shows the hint.
						String strWhiteDiagW1 = whiteDiagWET1.getText().toString();
						String strWhiteDiagW2 = whiteDiagWET2.getText().toString();
						try {
							// Reuses endHour and endMinute, overwriting the off time of the timer
							// dialog.
							endHour = Integer.parseInt(strWhiteDiagW1);
							endMinute = Integer.parseInt(strWhiteDiagW2);
							if(endHour < 0 || endMinute < 0 || endHour > 23 || endMinute > 59){
								Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
							return;
						}
						Calendar cuurent = Calendar.getInstance();
						ma.sendCmd(address,LightCommand.getWakeupCommand(cuurent,endHour, endMinute));
						sPre.edit().putString(WHITE_WAKE_UP_FIRST, strWhiteDiagW1).putString(WHITE_WAKE_UP_SEC, strWhiteDiagW2).commit();
						Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint1, Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton(R.string.white_dag_btn_negetive, null);
				builder.show();
			}
		});
		whiteBtnNight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ma.sendCmd(address,LightCommand.getNightCommand());
			}
			
		});
	}
	
	/**
	 * Sends the white reset command to every address of the group.
	 */
	private void sendWhiteReset() {
		ma.sendCmd(address,LightCommand.getWhiteReset());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Becomes true if any address has no entry in ma.isWhiteReset; every address then gets an
		// entry, so the next resume finds them all.
		boolean hasNoReset = false;
		for(String addr:address){
			Boolean bValue = ma.isWhiteReset.get(addr);
			if(bValue == null)hasNoReset = true;
			ma.isWhiteReset.put(addr, true);
		}
		// Example: two addresses, one already recorded and one new, give isSendReset true; two
		// recorded ones give false.
		isSendReset = hasNoReset;
		// Connects only once per activity instance, after clearing the failure and discovery sets
		// so stale entries from earlier screens do not skip lights.
		if(from == 1 && !hasDoConnect){
			ma.showDialog(this, getResources().getString(R.string.waiting));
			ma.connnectFailed.clear();
			ma.hasSendDiscover.clear();
			connectAll();
			hasDoConnect = true;
		}else if(from == 3){
			isSendReset = false;
			whiteBightnessSeekBar.setProgress(ma.whiteBightnessSeekValue);
			whiteCCTSeekBar.setProgress(whiteCCTSeekBar.getMax() - ma.whiteCCTSeekValue);
			// The Handler is created on the UI thread, so the reset runs there after the delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendWhiteReset();
				}
			}, 200);
		}
	}

	private void connectAll(){
		BleGattCharacteristic bgc;

		if(ma.mBle!=null){
			// Resumes from hasConnect, so lights already handled in an earlier round are not asked
			// again.
			for(int m=hasConnect;m<address.length;m++){
				bgc = ma.gattChMap.get(address[m]);
				Log.e("tangbiao", "m=" + m + "  hasConnect=" + hasConnect + "   len=" + address.length);
					// No stored characteristic means discovery has not finished for this address.
					if(bgc==null){
						// An address in connnectFailed is counted as done and skipped; the
						// receiver also puts an address here while its discovery is under way.
						if(ma.connnectFailed.contains(address[m])){
							hasConnect++;
						}else{
							// Only one connection request is made per call; the loop stops and
							// waits for the receiver or the retry timer.
							ma.mBle.requestConnect(address[m]);
							break;
						}
					}
					else{
						hasConnect++;
					}
				
			}
			// Runs whether or not a request was just made; dismissDialog decides between finishing
			// and retrying.
			dismissDialog();
		}
			
	}
	private void dismissDialog(){

		// All addresses are handled once hasConnect reaches the array length; with an empty array
		// this holds immediately.
		if(hasConnect>=address.length){
			ma.dismissDialog();

			// Read again because the type may be known only after a light connected.
			lightType = ma.getLightType(address[0]);

			if(MyApplication.NO_CCT1_FUNCTION.equals(lightType)|| MyApplication.NO_CCT2_FUNCTION.equals(lightType)||MyApplication.TIMER_ONLY_FUNCTION.equals(lightType)){
				whiteCCTSeekBar.setEnabled(false);
				whiteCCTMinus.setEnabled(false);
				whiteCCTPlus.setEnabled(false);
			}
			
			if(MyApplication.WHITE_ONLY_FUNCTION.equals(lightType)||MyApplication.TIMER_ONLY_FUNCTION.equals(lightType)){
				whiteTitleRGBBtn.setClickable(false);
				whiteTitleRGBBtn.setVisibility(View.INVISIBLE);
			}

			// Sends the reset when every address had already been recorded in ma.isWhiteReset at
			// resume time.
			if(!isSendReset){
				sendWhiteReset();
			}
			// Requests the status characteristic; the answer comes back as the characteristic_read
			// broadcast handled below.
			ma.readValue(address);
		}else{
			// not all lights connected yet, retry shortly; a retry still pending is replaced, so
			// only one runs
			handle.removeCallbacksAndMessages(null);
			// Example: with three addresses and only the first connected, connectAll runs again
			// every 400 ms until hasConnect reaches 3.
			handle.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectAll();
				}
			}, 400);
		}
	}
	@Override
	protected void onDestroy() {
		// Removing the pending callbacks stops the connect retry loop from calling into a
		// destroyed activity.
		MarlightActivity.isStop = false;
		unregisterReceiver(mBleReceiver);
		handle.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Built with the UI thread's looper when the activity is created, so retries and UI updates
	 * run on that thread.
	 */
	private Handler handle = new Handler();
	private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Discovery is started at most once per address; the address also goes into
            // connnectFailed so connectAll skips it while discovery runs.
            if ("com.xtremeprog.sdk.ble.gatt_connected".equals(action)) {
                String addr = intent.getStringExtra("ADDRESS");
                if(!ma.connnectFailed.contains(addr)){
                	if(!ma.hasSendDiscover.contains(addr)){
                		ma.hasSendDiscover.add(addr);
                		ma.connnectFailed.add(addr);
                		ma.mBle.discoverServices(intent.getStringExtra("ADDRESS"));
                	}
                }
            } else if ("com.xtremeprog.sdk.ble.service_discovered".equals(action)) {
            	String addr = intent.getStringExtra("ADDRESS");
            	// Only the first discovery of an address stores characteristics; later events for
            	// it are ignored.
            	if(ma.gattChMap.get(addr) == null){
            		ma.mBle.getServices(addr);
            		// If the light lacks the expected service, nothing is stored and the address
            		// stays in connnectFailed, so connectAll counts it as done.
            		BleGattService bgs = ma.mBle.getService(addr, UUID.fromString(MyApplication.SERVICE_ID));
            		if(bgs!=null){
            			ma.gattChMap.put(addr, bgs.getCharacteristic(UUID.fromString(MyApplication.CHARACTER_ID)));
            			ma.gattChReadMap.put(addr, bgs.getCharacteristic(UUID.fromString(MyApplication.STATUS_CHARACTER_ID)));
            			ma.connnectFailed.remove(addr);
            			dismissDialog();

            		}
            	}
            	
            }else if ("com.xtremeprog.sdk.ble.request_failed".equals(action)) {
				// A failed request is counted as handled so the connection round can still finish
				// without that light.
				Toast.makeText(WhiteModeActivity.this, res.getString(R.string.connect_failed) + intent.getStringExtra("ADDRESS"), Toast.LENGTH_LONG).show();
				hasConnect++;
				dismissDialog();
			} else if("com.xtremeprog.sdk.ble.characteristic_read".equals(action)){

				// The status bytes are kept on the application for other screens as well as used
				// here.
				ma.statusValue = intent.getByteArrayExtra("VALUE");
				if(ma.statusValue!=null){
					if(ma.statusValue.length>=5){
						// ignore a status where the first five bytes are all zero
			        	boolean isSuc = false;
			        	// The loop reaches m == 4 only if bytes 0 to 3 were zero, and sets isSuc
			        	// only if byte 4 is zero too.
			        	for(int m=0;m<5;m++){
			        		if(ma.statusValue[m]!=0){
			        			break;
			        		}else if(m==4){
			        			isSuc = true;
			        		}
			        	}
			        	if(isSuc)return ;
			        	//第0位
			        	if((ma.statusValue[0]&0x01)==1){
			        		CurrentState=true;
			        		
			        	}
			        	else{
			        		CurrentState=false;
			        	}
			        	changeViewState(CurrentState);
			        	//第1位得到白色
						int bright = (ma.statusValue[1]&0xF0)>>4;
						int cct = ma.statusValue[1]&0x0F;
						ma.whiteBightnessSeekValue = bright-2;
						ma.whiteCCTSeekValue = cct-2;
							// The CCT slider is inverted again, so progress is max minus the
							// value; both setProgress calls also send those values back to the
							// lights.
							whiteCCTSeekBar.setProgress(whiteCCTSeekBar.getMax() - ma.whiteCCTSeekValue);
							whiteBightnessSeekBar.setProgress(ma.whiteBightnessSeekValue);
						
			        }
				}
			}
        }
    };

	/**
	 * Must run before changeViewState and the listener setup in onCreate, which use these views.
	 */
	private void initView() {
		whiteTitleHomeBtn = (TextView) findViewById(R.id.whiteTitleHomeBtn);
		whiteTitleRGBBtn = (TextView) findViewById(R.id.whiteTitleRGBBtn);
		whiteTitleSwitchBtn = (ImageButton) findViewById(R.id.whiteTitleSwitchBtn);
		whiteCCTMinus = (ImageButton) findViewById(R.id.whiteCCTMinus);
		whiteCCTPlus = (ImageButton) findViewById(R.id.whiteCCTPlus);
		whiteBtnNight = (Button) findViewById(R.id.whiteBtnNight);
		whiteBtnWakeUp = (Button) findViewById(R.id.whiteBtnWakeUp);
		whiteBtnTimer = (Button) findViewById(R.id.whiteBtnTimer);
		whiteCCTSeekBar = (SeekBar) findViewById(R.id.whiteCCTSeekBar);

		whiteBightnessMinus = (ImageButton) findViewById(R.id.whiteBightnessMinus);
		whiteBightnessPlus = (ImageButton) findViewById(R.id.whiteBightnessPlus);
		whiteBightnessSeekBar = (SeekBar) findViewById(R.id.whiteBightnessSeekBar);
	}
}
