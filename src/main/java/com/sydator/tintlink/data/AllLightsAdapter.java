/*
 * Grid adapter over a list of LightDevice entries, where each entry is either a single light or a
 * group whose member lights sit in ldList. The public data list is what the grid shows. Helper
 * methods prune that list, set connection state by Bluetooth address, and flatten groups into
 * single lights. Connection is judged against the keys of the application's gattChMap, and getView
 * picks the label and a highlighted or normal icon from that state.
 */
package com.sydator.tintlink.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydator.tintlink.MyApplication;
import com.gartalor.tintlink.R;

import java.util.ArrayList;
import java.util.List;

public class AllLightsAdapter extends BaseAdapter {

	private Context context = null;
	public List<LightDevice> data = new ArrayList<LightDevice>();
	/**
	 * Reused buffer filled by getAllDevices; each call clears and refills it, so any reference a
	 * caller holds changes with later calls.
	 */
	public List<LightDevice> allDevices = new ArrayList<LightDevice>();

	private LayoutInflater inflater = null;
	
	MyApplication ma;

	public AllLightsAdapter(Context context,MyApplication ma) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.ma = ma;
	}

	@Override
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Removes every single light from data but keeps group entries, emptying their member lists.
	 * The index steps back after each removal so that the next item, shifted into that slot, is
	 * not skipped.
	 */
	public void clearAllDevice(){
		for (int i = 0; i < data.size();i++){
			LightDevice dv = data.get(i);
			if (dv.isGroup){
				dv.ldList.clear();
			}else{
				data.remove(i);
				i--;
			}
		}
	}

	/**
	 * Drops single lights and group members whose address is not a key in gattChMap; group entries
	 * themselves stay even when all their members are gone.
	 */
	public void clearAllNoConnectDevice(){
		for (int i = 0; i < data.size();i++){
			LightDevice dv = data.get(i);
			if (dv.isGroup){
				for (int j = 0 ; j <dv.ldList.size();j++ ) {
					LightDevice ldv = dv.ldList.get(j);
					if (!ma.gattChMap.containsKey(ldv.btDevice.getAddress())){
						dv.ldList.remove(j);
						j--;
					}
				}
				
			}else{
				if (!ma.gattChMap.containsKey(dv.btDevice.getAddress())){
					data.remove(i);
					i--;
				}
			}
		}
		
	}

	/**
	 * Sets the connection flag of the light with this address. For a group member, the member flag
	 * is updated; the group flag turns true only when it was false and the member connects, and an
	 * already connected group stays connected when a member drops. Groups are searched until the
	 * loop stops at the first matching single light.
	 */
	public synchronized void deviceConnectStateChange(boolean isConnect,
			String address) {
		for (LightDevice dv : data) {
			if (dv.isGroup) {
				for (LightDevice cdv : dv.ldList) {
					if (address.equals(cdv.btDevice.getAddress())) {
						if (dv.isConnect && !isConnect){
							cdv.isConnect = isConnect;
							break;
						}else if (!dv.isConnect) {
							dv.isConnect = isConnect;
						}
						cdv.isConnect = isConnect;
						break;
					}
				}
			} else {
				if (address.equals(dv.btDevice.getAddress())) {
					if (dv.isConnect && !isConnect){
						
					}
					dv.isConnect = isConnect;
					break;
				}
			}
		}
	}
	
	/**
	 * Clears every flag, then marks each given address as connected, so a group becomes connected
	 * once a member address reaches it through deviceConnectStateChange.
	 */
	public void deviceAllConnectStateChange(List<String> alladdress) {
		for (LightDevice dv : data) {
			if (dv.isGroup) {
				for (LightDevice cdv : dv.ldList) {
					cdv.isConnect = false;
				}
			}
			dv.isConnect = false;
		}
		
		for (String addresss : alladdress) {
			deviceConnectStateChange(true,addresss);
		}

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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflates a new cell only when no recycled view is given; the holder caches the two
			// child views on the view's tag.
			convertView = inflater.inflate(R.layout.home_grid_item, null);
			holder.img = (ImageView) convertView
					.findViewById(R.id.homeGridViewItemImg);
			holder.text = (TextView) convertView
					.findViewById(R.id.homeGridViewItemText);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LightDevice ld = data.get(position);
		if (ld.isGroup) {
			// Uses a fixed label when the group has no database record.
			if (ld.gd != null) {
				holder.text.setText(ld.gd.groupname);
			} else {
				holder.text.setText("group");
			}
			// normal img
			if (ld.isConnect) {
				holder.img.setImageResource(R.drawable.light_group_hl);
			} else {
				holder.img.setImageResource(R.drawable.light_group);
			}

		} else {
			if (ld.ld != null) {
				holder.text.setText(ld.ld.name);
			} else {
				holder.text.setText("light");
			}

			// normal img
			int idHl = R.drawable.light_hl, idnormal = R.drawable.light;

			// icon by device type
			String name = ld.btDevice.getName();
			// The Bluetooth name picks the icon pair: "P9" uses the sound icons, "H1" the
			// light-holder icons, and any other name or a null name uses the plain light icons.
			if (name != null) {
				if (name.equals("P9")) {
					// sound
					idHl = R.drawable.sound_hl;
					idnormal = R.drawable.sound;
				} else if (name
						.equals("H1")) {
					idHl = R.drawable.lightholder_hl;
					idnormal = R.drawable.lightholder;
				}
			}

			if (ld.isConnect) {
				holder.img.setImageResource(idHl);
			} else {
				holder.img.setImageResource(idnormal);
			}

		}
		return convertView;
	}

	public synchronized void addDevice(LightDevice light) {

		data.add(light);

	}

	public List<LightDevice> getAllDevices() {
		allDevices.clear();
		for (LightDevice ld : data) {
			if (ld.isGroup) {
				for (LightDevice ldv : ld.ldList) {
					allDevices.add(ldv);
				}
			} else {
				allDevices.add(ld);
			}
		}
		return allDevices;
	}

	private class ViewHolder {
		ImageView img;

		TextView text;
	}

	public LightDevice hasGroup(int groupId) {
		for (LightDevice dv : data) {
			// Returns the first group entry with this database id, or null; group entries are
			// expected to carry gd here.
			if (dv.isGroup && dv.gd.id == groupId) {
				return dv;
			}
		}
		return null;
	}

	public LightDevice getLightDevice(int position) {
		// Positions outside the list return null instead of throwing.
		if (position >= 0 && position < data.size()) {
			return data.get(position);
		}
		return null;
	}

}
