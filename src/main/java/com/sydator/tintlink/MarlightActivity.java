/*
 * Home screen that scans for Bluetooth LE lights, shows them and saved groups in a grid, and
 * switches every light on or off together. Scan results and connection events arrive as broadcasts
 * in mBleReceiver. The receiver adds lights to the adapter, asks for service discovery once per
 * connected address, and caches each light's write and status characteristics in maps held by the
 * MyApplication object. The on/off button walks the device list in startAllOnOff, writing to
 * lights whose characteristic is cached and connecting to at most one other light per pass. Each
 * discovery or failure broadcast re-posts runAllOnOff, so passes repeat until every light is
 * written or marked failed and the waiting dialog is dismissed. Long-press context menus rename
 * lights and groups and move lights in and out of groups, updating both the adapter list and
 * DatabaseHelper.
 */
package com.sydator.tintlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.sydator.tintlink.data.AllLightsAdapter;
import com.sydator.tintlink.data.DatabaseHelper;
import com.sydator.tintlink.data.LightDevice;
import com.sydator.tintlink.service.LightCommand;
import com.sydator.tintlink.service.MusicControlService;
import com.gartalor.tintlink.R;
import com.xtremeprog.sdk.ble.BleGattCharacteristic;
import com.xtremeprog.sdk.ble.BleGattService;
import com.xtremeprog.sdk.ble.BleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 灯列表界面
 * HOME
 */
public class MarlightActivity extends Activity {
	/**
	 * When true, the request-failed, connected, disconnected and service-discovered branches stop
	 * early; the connected and disconnected branches still record the connection change before
	 * checking it.
	 */
	static boolean isStop = false; 	//停止标志
	/**
	 * Application object cast in onCreate; it holds mBle and the per-address maps and sets shared
	 * by the receiver and the on/off passes.
	 */
	MyApplication ma;
	//列表数据
	private GridView homeGridView = null;
	/**
	 * Backs the grid; its data list mixes single lights and group rows (isGroup), and several
	 * handlers here edit adapter.data directly and then call notifyDataSetChanged.
	 */
	private AllLightsAdapter adapter = null;
	private Button homeBtnOnOff = null, homeBtnAbout = null, homeBtnAddGroup = null, homeBtnAutoLink = null;
	private boolean isStartScan = false;
	/**
	 * Toggled before each send; because it starts true, the first press of the on/off button sends
	 * getOpenCloseCommand(false).
	 */
	private boolean isAllOn = true;
	/**
	 * Snapshot of adapter.getAllDevices() taken when the on/off button is pressed; startAllOnOff
	 * iterates it and stopAllOnOff compares its size with hasSendCmd.
	 */
	List<LightDevice> allDevice = null;
	/**
	 * Set by the long-click listener before the context menu is built; true gives the light menu
	 * (201 to 203), false the group menu (301 to 304).
	 */
	private boolean longClickLight = true;		//是否长按在灯上
	
	//蓝牙请求相关
	private static final int REQUEST_ENABLE_BT = 1;
	private static final long SCAN_PERIOD = 5000;
	/**
	 * Addresses counted as finished in the current on/off round, whether written or skipped after
	 * a failed connect; the contains check means each light gets at most one write per round, and
	 * the list is cleared on each button press.
	 */
	public List<String> hasSendCmd = new ArrayList<String>();		//点击开关灯命令已执行集合

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run there as well.
	 */
	private Handler handle = new Handler();
	//停止扫描
	Runnable stopScan = new Runnable() {
		public void run() {
			stopScan();
		}
	};

	//开启扫描
	Runnable startScan = new Runnable() {
		public void run() {
			startScan();
		}
	};

	//蓝牙消息接收
	private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Branches on the library's action strings; every branch except device_found reads the
			// address from the "ADDRESS" extra, while device_found carries the BluetoothDevice
			// under "DEVICE".
			final String action = intent.getAction();
			if ("com.xtremeprog.sdk.ble.device_found".equals(action))
			{
				Bundle bundle = intent.getExtras();
				BluetoothDevice device = bundle.getParcelable("DEVICE");
				String name = device.getName();
				
				// Only devices whose advertised name is a key in LightNames are treated as lights;
				// every other device is ignored.
				if(ma.LightNames.get(name) != null)
				{
					ma.deviceName.put(device.getAddress(), device.getName());

                    device.getType();
                    device.getBluetoothClass();

                    LightDevice ldv = new LightDevice();
                    ldv.btDevice = device;

                    // A known address keeps its stored record; an unknown one is first written to
                    // the database through addLight.
                    DatabaseHelper.LightData ld = dbHelper.searchLight(device.getAddress());
					boolean bNew = (ld == null);
					
					if(bNew)
					{
						ldv.ld = dbHelper.addLight(ldv);
						
						//如果灯未存在，则添加进列表
						for(LightDevice ldData:adapter.data)		//已经在列表中，无需加入
						{
							// An address already shown as a single light returns from onReceive at
							// once, so no duplicate row is added and the list is not refreshed.
							if(!ldData.isGroup && ldData.btDevice.getAddress().equals(ldv.btDevice.getAddress()))
							{
								return;
							}
						}
						adapter.addDevice(ldv);
					}
					//如果已存在，判断该灯是否在某个组内
					else
					{
						ldv.ld = ld;
						
						// hasGroup looks for a shown group row matching the stored groupid; if one
						// exists the light goes inside that group instead of getting its own tile.
						LightDevice currentLdv = adapter.hasGroup(ld.groupid);
						if(currentLdv == null)		//未在已有组内，则加入列表
						{
							for(LightDevice ldData:adapter.data)		//已经在列表中，无需加入
							{
								if(!ldData.isGroup && ldData.btDevice.getAddress().equals(ldv.btDevice.getAddress()))
								{
									return;
								}
							}
							adapter.addDevice(ldv);
						}
						//已在某个组内，加入该组
						else{
							currentLdv.addLightDevice(ldv);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			
			//连接请求失败
			else if("com.xtremeprog.sdk.ble.request_failed".equals(action))
			{
				// Each failing address is reported and counted once; later failures for it are
				// ignored until the auto-link button clears connnectFailed.
				if(isStop) return;

				String addr = intent.getStringExtra("ADDRESS");
				Log.e("lightlog", "BLE_REQUEST_FAILED  addr=" + addr);

				if(!ma.connnectFailed.contains(addr))
				{
					ma.connnectFailed.add(addr);
					
					Toast.makeText(MarlightActivity.this, getResources().getString(R.string.connect_failed)+intent.getStringExtra("ADDRESS"), Toast.LENGTH_LONG).show();
					
					// Re-running the pass after 300 ms lets startAllOnOff count this light as done
					// and connect the next one; removing any pending post first keeps bursts of
					// events from stacking runs.
					handle.removeCallbacks(runAllOnOff);
					handle.postDelayed(runAllOnOff, 300);
				}
			}
			
			//连接成功, 开始查找服务
			else if("com.xtremeprog.sdk.ble.gatt_connected".equals(action))
			{
				Log.e("lightlog", "BLE_GATT_CONNECTED  addr=" + intent.getStringExtra("ADDRESS"));
				String addr = intent.getStringExtra("ADDRESS");
				// Connection state is recorded even when isStop is set.
				adapter.deviceConnectStateChange(true, addr);

				if(isStop)return;

				// hasSendDiscover limits discovery to one request per connection; the disconnect
				// branch removes the address so a reconnect discovers again.
				if(!ma.hasSendDiscover.contains(addr))
				{
					adapter.notifyDataSetChanged();
					ma.hasSendDiscover.add(addr);
					//开始查询服务
					ma.mBle.discoverServices(intent.getStringExtra("ADDRESS"));
				}
			}
			
			//断开成功
			else if("com.xtremeprog.sdk.ble.gatt_disconnected".equals(action))
			{
				Log.e("lightlog", "BLE_GATT_DISCONNECTED  addr=" + intent.getStringExtra("ADDRESS"));
				String addr = intent.getStringExtra("ADDRESS");
				// Dropping the cached characteristic makes the next on/off pass treat this light
				// as unconnected and request a new connection.
				ma.hasSendDiscover.remove(addr);
				adapter.deviceConnectStateChange(false, addr);
				ma.gattChMap.remove(intent.getStringExtra("ADDRESS"));
				
				if(isStop) return;
				adapter.notifyDataSetChanged();
			}

			//查询服务成功
			else if("com.xtremeprog.sdk.ble.service_discovered".equals(action))
			{
				Log.e("lightlog", "BLE_SERVICE_DISCOVERED  bgs=" + intent.getStringExtra("ADDRESS"));
				if(isStop) return;

				String address = intent.getStringExtra("ADDRESS");
				ma.mBle.getServices(address);

				// Characteristics are cached only the first time the service is found for an
				// address, the write one in gattChMap and the status one in gattChReadMap; if the
				// service is absent nothing is cached and the pass is not resumed from here.
				BleGattService bgs = ma.mBle.getService(address, UUID.fromString(MyApplication.SERVICE_ID)); 
				if (bgs != null && ma.gattChMap.get(address) == null)
				{
					BleGattCharacteristic bgc = bgs.getCharacteristic(UUID.fromString(MyApplication.CHARACTER_ID));
					ma.gattChMap.put(address, bgc);
					ma.gattChReadMap.put(address, bgs.getCharacteristic(UUID.fromString(MyApplication.STATUS_CHARACTER_ID)));
					//继续开关全部灯
					handle.removeCallbacks(runAllOnOff);
					handle.postDelayed(runAllOnOff, 300);
				}
			}

		}
	};
	
	//开关全部灯
	Runnable runAllOnOff = new Runnable() {
		public void run() {
			startAllOnOff();		
		}
	};
	
	//开始打开/关闭全部灯
	private synchronized void startAllOnOff()
	{
		// Each pass writes to every light with a cached characteristic and stops at the first
		// light that is neither cached nor failed, after requesting its connection. Example with
		// lights A, B, C, none connected: pass 1 connects A; after A's services are found, pass 2
		// writes A and connects B; if B fails, pass 3 adds B to hasSendCmd and connects C; after C
		// is found, pass 4 writes C and the count reaches 3.
		if(ma.mBle == null || allDevice == null)
		{	
			return;
		}
		for(LightDevice ld:allDevice)
		{
			String addr = ld.btDevice.getAddress();
			BleGattCharacteristic bgc = ma.gattChMap.get(ld.btDevice.getAddress());
			
			if(bgc != null)		//已连接
			{
				if(!hasSendCmd.contains(addr))
				{
					hasSendCmd.add(addr);
					bgc.setValue(LightCommand.getOpenCloseCommand(isAllOn));
					ma.mBle.requestWriteCharacteristic(addr,bgc,"");
				}
			}
			//连接一次
			else
			{
				if(!ma.connnectFailed.contains(addr))
				{
					ma.mBle.requestConnect(addr);
					// Breaking leaves the remaining lights for a later pass, so each pass issues
					// at most one connection request.
					break;
				}
				//如果已经连接失败列表里，假设其已经完成，加入发送列表中
				else{
					// Lights that failed to connect are counted as done so the round can still
					// finish.
					if(!hasSendCmd.contains(addr))
					{
						hasSendCmd.add(addr);
					}
				}
			}
		}
		// Runs after every pass, including one that only requested a connection, so the dialog
		// closes as soon as the count is reached.
		stopAllOnOff();
	}
	
	//全部发送完毕后关闭等待框
	private void stopAllOnOff()
	{
		if(ma.mBle == null)
		{	
			return;
		}
		// The dialog closes only when every light in the snapshot is written or skipped; addresses
		// are added only if absent, so repeats cannot inflate the count.
		if(hasSendCmd.size()>=allDevice.size())
		{
			ma.dismissDialog();
		}
	}
	
	//恢复显示时刷新界面
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Redraws the grid from the adapter's current data each time the screen returns to the
		// foreground.
		adapter.notifyDataSetChanged();
	}

	//蓝牙初始化选择时调用
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
			// After the enable-Bluetooth prompt returns, the adapter is checked again: if it is
			// still off the screen closes, otherwise the scan starts, which the delayed startScan
			// from onCreate could not do while Bluetooth was off.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (!bluetoothAdapter.isEnabled())
			{
				Toast.makeText(this, R.string.error_bluetooth_not_open, Toast.LENGTH_SHORT).show();
				finish();
			} else
			{
				startScan();
			}
		
	}

	    @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        //全屏显示
	        requestWindowFeature(Window.FEATURE_NO_TITLE);  
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	        
 		    // The no-title feature is requested before setContentView, which Android requires for
 		    // window features.
 		    setContentView(R.layout.activity_marlight);
 		    
 		    ma = (MyApplication) getApplication();
	        //判断是否支持蓝牙
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			//初始化蓝牙
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null)
			{
				Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
					finish();
			}
			else
			{
				//判断蓝牙功能是否已打开
				if(!bluetoothAdapter.isEnabled())
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The user's answer comes back in onActivityResult, which scans if Bluetooth
					// was turned on or closes the screen if not.
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
	
				registerReceiver(mBleReceiver, BleService.getIntentFilter());
				//初始化界面
				initView();
				
				// dbHelper must be set after initView creates the adapter and before
				// addLocalGroupsToAdapter, which uses both.
				dbHelper = DatabaseHelper.getInstance(this);
				
				//加入本地已存在组数据
				addLocalGroupsToAdapter();
				
				//加入长按上下文菜单
				registerForContextMenu(homeGridView);
				//开启扫描
				handle.postDelayed(startScan, 500);
			}
	    }
	

	//注销消息接收器
	@Override
	protected void onDestroy()
	{
		// Without BLE or a Bluetooth adapter, onCreate finishes before the receiver is registered
		// and the list's adapter is made.
		if(adapter != null)
			unregisterReceiver(mBleReceiver);

		// Scanning is stopped before the activity is torn down so the scan dialog is dismissed.
		stopScan();
		super.onDestroy();

		//End音乐服务
		Intent mIntent = new Intent(MarlightActivity.this, MusicControlService.class);
		// Stopping the music service and then calling System.exit(0) ends the whole process, so
		// nothing held in the application object outlives this screen.
		stopService(mIntent);
		System.exit(0);
	}
	
	/**
	 * Row pressed most recently; set by the long-click listener and read by every context-menu
	 * action.
	 */
	private LightDevice ldvLongClick = null;		//点击灯数据


	//长按创建上下文菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu , View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(longClickLight)
		{
			menu.add(0, 201, 0, R.string.update_name);
			menu.add(0, 202, 0, R.string.add_to_group);
			menu.add(0, 203, 0, R.string.add_group_cancel);
		}
		else
		{
			menu.add(1, 301, 0, R.string.update_name);
			menu.add(1, 302, 0, R.string.device_list);
			menu.add(1, 303, 0, R.string.delete_from_group);
			menu.add(1, 304, 0, R.string.add_group_cancel);
		}
	}
	
	
	//菜单点击回调
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == 201){
			final EditText lightName = new EditText(this);
			lightName.setFocusable(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.update_light_name_title))
					.setView(lightName)
					.setNegativeButton(getString(R.string.add_group_cancel), null);
			builder.setPositiveButton(getString(R.string.add_group_confirm), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String strName = lightName.getText().toString();
					// The new name goes to both the database and the in-memory row, so the grid
					// shows it without reloading.
					dbHelper.updateLightName(ldvLongClick, strName);
					ldvLongClick.ld.name = strName;
					adapter.notifyDataSetChanged();
				}
			});

			builder.show();

			// The timer waits 300 ms after the dialog is shown, asks the input method to show the
			// keyboard for the text field, then cancels itself so its thread ends.
			final Timer timer = new Timer();  
			timer.schedule(new TimerTask() {  
			    public void run() {  
			        InputMethodManager inputManager = (InputMethodManager)lightName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.showSoftInput(lightName, 0);   
			        timer.cancel();
			    }  
			}, 300);
		}
		else if(item.getItemId() == 202){
			// With no saved groups this menu item does nothing.
			final List<DatabaseHelper.GroupData> lgd = dbHelper.getAllGroupData();
			if(lgd == null || lgd.size()<=0)
				return true;
			String[] strNames = new String[lgd.size()];
			int index = 0;
			for(DatabaseHelper.GroupData gd:lgd)
			{
				strNames[index] = gd.groupname; 
				index ++;
			}
			
			new AlertDialog.Builder(this).setTitle(R.string.select_group).setIcon(android.R.drawable.ic_dialog_info)
		    .setSingleChoiceItems(strNames, 0, 
		      new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		        	  
		        	  //重新添加该灯到点击的组内
		        	  int groupid = lgd.get(which).id;
		        	  // The light leaves the top-level list and is appended to the group row whose
		        	  // id matches the choice; a connected light also marks that group connected.
		        	  // The choice is applied on the first tap, without a confirm step.
		        	  adapter.data.remove(ldvLongClick);
		        	  //重新加入新的去分组的列表
		        	  for(LightDevice ldv:adapter.data){
		        		  if(ldv.isGroup && groupid == ldv.gd.id){
		        			  ldvLongClick.ld.groupid = groupid;
		        			  ldv.ldList.add(ldvLongClick);
		        			  if(ldvLongClick.isConnect)
		        				  ldv.isConnect = true;
		        		  }
		        	  }

		        	  //更新数据库中灯数据
		        	  dbHelper.updateLightGroupId(ldvLongClick);
		        	  
		        	  adapter.notifyDataSetChanged();
		        	  dialog.dismiss();
		          }
		      }
		    ).setNegativeButton(R.string.add_group_cancel, null
		    ).show();
		}
		
		else if(item.getItemId() == 203){
		}
		
		else if(item.getItemId() == 301){
			final EditText groupName = new EditText(this);
			groupName.setFocusable(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.update_group_name_title))
					.setView(groupName)
					.setNegativeButton(getString(R.string.add_group_cancel), null);
			builder.setPositiveButton(getString(R.string.add_group_confirm), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String strName = groupName.getText().toString();
					// The group name is changed both in the database and in the in-memory row.
					dbHelper.updateGroupName(ldvLongClick, strName);
					ldvLongClick.gd.groupname = strName;
					adapter.notifyDataSetChanged();
				}
			});

			builder.show();

			final Timer timer = new Timer();  
			timer.schedule(new TimerTask() {  
			    public void run() {  
			        InputMethodManager inputManager = (InputMethodManager)groupName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.showSoftInput(groupName, 0);   
			        timer.cancel();
			    }  
			}, 300);
		}else if(item.getItemId() == 302){
			// Lists every light in the group, all initially unticked; ticked ones are moved out
			// when the delete button is pressed.
			int count = ldvLongClick.ldList.size();
			String[] strNames = new String[count];
			int index = 0;
			final boolean select[] = new boolean[count];
			for(LightDevice ldv:ldvLongClick.ldList)
			{
				strNames[index] = ldv.ld.name;
				select[index] = false;
				index ++;
			}
			
			new AlertDialog.Builder(this).setTitle(R.string.group_device_list).setIcon(android.R.drawable.ic_dialog_info)
		    .setMultiChoiceItems(strNames, select, new DialogInterface.OnMultiChoiceClickListener() {
		        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		        	select[which] = isChecked;
		        }
		      }
		    ).setNegativeButton(R.string.add_group_cancel, null
		    ).setPositiveButton(R.string.delete_from_group, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	// m indexes the shrinking ldList while i walks the original positions: with
		        	// lights [A, B, C] and A and C ticked, A is removed at 0 and m stays 0, B is
		        	// kept so m becomes 1, then C is removed at 1, leaving [B].
		        	int m = 0;
		        	for(int i=0;i<select.length;i++){
		        	if(select[i]){
		        				LightDevice ldv = ldvLongClick.ldList.get(m);
		        				ldvLongClick.ldList.remove(m);
		        				// A groupid of -1 is written whenever a light leaves its group;
		        				// the light goes back to the top-level list and the change is
		        				// saved.
		        				ldv.ld.groupid = -1;
		        				adapter.data.add(ldv);
		        				dbHelper.updateLightGroupId(ldv);
		        			} else {
		        				m++;	
		        			}
		        	}
		        	//更新连接状态
		        	ldvLongClick.isConnect = false;
		        	// The group is marked connected again if any light left in it is connected.
		        	for(LightDevice ld:ldvLongClick.ldList){
		        		if(ld.isConnect)
		        			ldvLongClick.isConnect = true;
		        	}
		        	adapter.notifyDataSetChanged();
		        }
		    }).show();
		}else if(item.getItemId() == 303){
			
			// Removing a group moves all its lights back to the top-level list with groupid -1,
			// then deletes the group record by its name.
			adapter.data.remove(ldvLongClick);
			//重新加入新的去分组的列表
			for(LightDevice ldv:ldvLongClick.ldList){
				ldv.ld.groupid = -1;
				dbHelper.updateLightGroupId(ldv);		//更新数据库中灯数据
			}
			adapter.data.addAll(ldvLongClick.ldList);
			adapter.notifyDataSetChanged();
			dbHelper.deleteGroup(ldvLongClick.gd.groupname);		//删除数据库中组
			
			Toast.makeText(this, R.string.delete_group,  Toast.LENGTH_LONG).show();	
		}else if(item.getItemId() == 304){
			Toast.makeText(this, "Select Item 2",  Toast.LENGTH_LONG).show();
		}
		return super.onContextItemSelected(item);
	}

	private DatabaseHelper dbHelper;

	/**
     * 初始化列表数据
     */
    private void initView()
	{
	    homeGridView = (GridView)findViewById(R.id.homeGridView);
	    homeBtnOnOff = (Button)findViewById(R.id.homeBtnOnOff);
	    homeBtnAbout = (Button)findViewById(R.id.homeBtnAbout);
	    homeBtnAddGroup = (Button)findViewById(R.id.homeBtnAddGroup);
	    homeBtnAutoLink = (Button)findViewById(R.id.homeBtnAutoLink);
	    adapter = new AllLightsAdapter(this, ma);
	        
	    homeGridView.setAdapter(adapter);
	    //点击监听器
	    homeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MarlightActivity.this,WhiteModeActivity.class);
				
				// A group with no lights shows a message and opens nothing; otherwise every member
				// address is passed on.
				LightDevice ldvClick = adapter.getLightDevice(position);
				String []addressList = null;
				//如果为分组，加入该分组所有灯的值
				if(ldvClick.isGroup)
				{
					int count = ldvClick.ldList.size();
					if(count <= 0){
						Toast.makeText(MarlightActivity.this, R.string.group_has_np_device, Toast.LENGTH_LONG).show();
						return;
					}
					addressList = new String[count];
					
					for(int i=0;i<count;i++)
					{
						LightDevice ldv = ldvClick.ldList.get(i);
						addressList[i] = ldv.btDevice.getAddress();
					}
				}else//否则只加入当前灯
					addressList = new String[]{ldvClick.btDevice.getAddress()};
				
				// The address array, the light flag and from = 1 are the extras this screen passes
				// to WhiteModeActivity.
				intent.putExtra("address", addressList);
				intent.putExtra("light", true);
				intent.putExtra("from", 1);		//from homepage
				startActivity(intent); 
			}
		});

        homeGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                ldvLongClick = adapter.getLightDevice(position);
                if(ldvLongClick != null)
                {
                    //判断是分组上还是灯上
                    if(ldvLongClick.isGroup)
                        longClickLight = false;
                    else
                        longClickLight = true;
                }
                // Returning false leaves the long press unconsumed, so the grid, registered for a
                // context menu, goes on to open it with the choice made above.
                return false;
            }
        });

	    //开关灯监听器，开关所有灯
	    homeBtnOnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press starts a new round: the sent list is emptied, the target state flips,
				// and the device snapshot is refreshed before the first pass.
				hasSendCmd.clear();
				isAllOn = !isAllOn;
				ma.showDialog(MarlightActivity.this, MarlightActivity.this.getResources().getString(R.string.waiting));
				allDevice = adapter.getAllDevices();

				//开启连接全部
				startAllOnOff();
			}
		});
	    
	    //关于监听器
	    homeBtnAbout.setOnClickListener(new View.OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			new AlertDialog.Builder(MarlightActivity.this).setTitle(R.string.version)
				    .setMessage(getAppVersionName(getApplicationContext()))
				    .setIcon(android.R.drawable.ic_dialog_info)
				    .setNegativeButton(R.string.add_group_cancel, null)
				    .setPositiveButton(R.string.add_group_confirm, null).show();
	  		}
	  	});
	    
	  //自动连接监听器
	    
	    homeBtnAutoLink.setOnClickListener(new View.OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			//删除未连接的灯
	  			adapter.clearAllNoConnectDevice();
	  			adapter.notifyDataSetChanged();
	  		
	  			// Clearing the failed set lets the next on/off round try to connect to every light
	  			// again.
	  			ma.connnectFailed.clear();
	  			startScan();
	  		}
	  	});
	    
	    //添加组监听器
	    homeBtnAddGroup.setOnClickListener(new View.OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			final EditText groupName = new EditText(MarlightActivity.this);
	  			groupName.setFocusable(true);
	  			AlertDialog.Builder builder = new AlertDialog.Builder(MarlightActivity.this);
	  			builder.setTitle(getString(R.string.add_group_title))
						.setView(groupName)
						.setNegativeButton(getString(R.string.add_group_cancel), null);
	  			builder.setPositiveButton(getString(R.string.add_group_confirm), new DialogInterface.OnClickListener()
	  			{
	  				public void onClick(DialogInterface dialog, int which)
	  				{
	  					String strGroupName = groupName.getText().toString();
	  					// addGroup returns null when the group cannot be added; only a non-null
	  					// result becomes a new group row.
	  					DatabaseHelper.GroupData gd = dbHelper.addGroup(strGroupName);
	  					if(gd == null)
	  						Toast.makeText(getApplicationContext(), R.string.add_group_error, Toast.LENGTH_SHORT).show();
	  					else
	  					{
	  						Toast.makeText(getApplicationContext(), R.string.add_group_ok, Toast.LENGTH_SHORT).show();
	  						LightDevice ldv = new LightDevice();
	  						ldv.isGroup = true;
	  						ldv.gd = gd;
	  						adapter.addDevice(ldv);
	  						adapter.notifyDataSetChanged();
	  					}
	  				}
				});
	  			
	  			builder.show();
	  			
	  			final Timer timer = new Timer();  
				timer.schedule(new TimerTask() {  
				    public void run() {  
				        InputMethodManager inputManager = (InputMethodManager)groupName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        inputManager.showSoftInput(groupName, 0);
				        timer.cancel();
				    }
				}, 300);
	  		}
	  	});
	}
    
    /**
	 * 开启扫描
	 */
	private BluetoothAdapter bluetoothAdapter = null;
	private synchronized void startScan()
	{
		// isStartScan makes calls during a running scan do nothing; scanning also needs an enabled
		// adapter and an existing mBle.
		if(bluetoothAdapter!=null
				&& bluetoothAdapter.isEnabled() 
				&& !isStartScan
				&& ma.mBle != null)
		{
			ma.mBle.startScan();
			ma.showDialog(this, getResources().getString(R.string.scaning));
			// The scan and its dialog end after 3000 ms, when stopScan clears the flag so a later
			// scan can start.
			handle.postDelayed(stopScan, 3000);
			isStartScan = true;
		}
	}
	
	/**
	 * 结束扫描
	 */
	private void stopScan()
	{
		// Without mBle nothing is stopped and isStartScan keeps its value.
		if(ma.mBle != null)
		{	
			ma.mBle.stopScan();
			ma.dismissDialog();
			isStartScan = false;
		}
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	   if(keyCode == KeyEvent.KEYCODE_BACK)
	   {
		   stopScan();
		   finish();
	   }
	  
	   // Back is consumed here; other keys, such as volume, get the default handling.
	   return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
    
    public void addLocalGroupsToAdapter()
    {
    	// Each saved group becomes a group tile at start-up, so lights found later by the scan can
    	// be placed inside it through hasGroup.
    	List<DatabaseHelper.GroupData> lgd = dbHelper.getAllGroupData();
    	//显示所有组灯
		for(DatabaseHelper.GroupData gd:lgd)
		{
			LightDevice ldv = new LightDevice();
			ldv.isGroup = true;
			ldv.gd = gd;
			adapter.addDevice(ldv);
		}
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * 获取当前程序版本名
     */
    public static String getAppVersionName(Context context) {
        // Returns an empty string when the version name is missing or empty, or when the package
        // lookup throws, which is logged.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
}
