/*
 * Lets the user pick a Bluetooth device and saves its address as a setting. On opening, the list
 * is filled from paired devices and discovery starts. A broadcast receiver then appends each
 * device discovery finds. The refresh button and menu item 1 both rebuild the list through
 * flushData and initDevicesList. The static btDevices holds the device objects and mArrayAdapter
 * their display text. Both are appended together at every add site, so a row index also indexes
 * its device. Tapping a row stops discovery, writes that device's address to the setting and
 * closes the activity.
 */
package ua.com.telvolio.gscafe;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;
import java.util.UUID;

public class BTDeviceList extends ListActivity {
	private static final UUID					SPP_UUID		= UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

	private static BluetoothAdapter				mBluetoothAdapter;
	private static ArrayAdapter<BluetoothDevice>	btDevices;
	private static ArrayAdapter<String>			mArrayAdapter;
	public static final int						REQUEST_CONNECT_BT		= 8960;
	private static final int					REQUEST_ENABLE_BT		= 4096;
	private static final int					REQUEST_PAIR_DEVICE		= 123456;
	private ImageButton							btnRefresh;

	private static BluetoothSocket				mbtSocket				= null;

	/**
	 * String resource id of the setting key to write; 0 selects the printer MAC address key in
	 * onListItemClick.
	 */
	private int									settingId				= 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_list);

		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initDevicesList();
			}
		});

		((TextView)findViewById(R.id.tvInfo1)).setText(getString(R.string.title_bluetooth_device_list));
		setTitle(getString(R.string.title_bluetooth_device_list));
		try{
			// A nonzero result (no adapter) or any exception closes the activity before settingId
			// is read or the receiver is registered.
			if(initDevicesList() != 0){
				finish();
				return;
			}
		}catch(Exception e){
			finish();
			return;
		}
		settingId = getIntent().getIntExtra("settingId", 0);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mBTReceiver, filter);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		try {
			unregisterReceiver(mBTReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver is not registered when onCreate finished early
		}
	}

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		public void onReceive(Context	context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Add the name and address to an array adapter to show in a ListView
				try {
					// flushData leaves btDevices null, so it is created on the first device found
					// here or in the paired-device loops.
					if(btDevices == null){
						btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.layout.simple_spinner_item);
					}
					// getPosition compares with equals, so a device already listed as paired or
					// found earlier adds no second row to either adapter.
					if(btDevices.getPosition(device) < 0){
						btDevices.add(device);
						mArrayAdapter.add(device.getName() + "\n" + device.getAddress() + "\n");
						mArrayAdapter.notifyDataSetInvalidated();
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * @return the mbtSocket
	 */
	public static BluetoothSocket getSocket() {
		return mbtSocket;
	}


	/**
	 * Resets all shared state so the next initDevicesList starts empty: it closes the socket,
	 * stops discovery, and clears and nulls both adapters. Any Throwable is ignored.
	 */
	private void flushData(){
		try {
			if(mbtSocket != null){
				mbtSocket.close();
				mbtSocket = null;
			}
			if(mBluetoothAdapter != null){
				mBluetoothAdapter.cancelDiscovery();
			}
			if(btDevices != null){
				btDevices.clear();
				btDevices = null;
			}
			if(mArrayAdapter != null){
				mArrayAdapter.clear();
				mArrayAdapter.notifyDataSetChanged();
				mArrayAdapter.notifyDataSetInvalidated();
				mArrayAdapter = null;
			}
			this.finalize();
		} catch (Throwable e) {
		}
	}

	private int initDevicesList(){
		// Flushing first keeps repeated refreshes from duplicating rows.
		flushData();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), R.string.text_bluetooth_not_found, Toast.LENGTH_LONG).show();
			return -1;
		}
		// Any running scan is stopped here; a new one starts only once the list is rebuilt.
		if(mBluetoothAdapter.isDiscovering()){
			mBluetoothAdapter.cancelDiscovery();
		}

		mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1){
			/* (non-Javadoc)
			 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
			 */
			@Override
			public View getView(int position, View convertView,	ViewGroup parent) {
				View result;
				result = super.getView(position, convertView, parent);
				((TextView)result).setTextColor(Color.BLACK);
				return result;
			}
		};
		// Rebinds on every call because flushData discarded the previous adapter.
		this.setListAdapter(mArrayAdapter);
		// If Bluetooth is off, the user is asked to enable it, and the paired list is filled later
		// in onActivityResult. The method still returns 0 in that case.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			try{
				if (pairedDevices.size() > 0) {
					// Loop through paired devices
					for (BluetoothDevice device : pairedDevices) {
						if(btDevices == null){
							btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.layout.simple_spinner_item);
						}
						if(btDevices.getPosition(device) < 0){
							btDevices.add(device);
							mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
							mArrayAdapter.notifyDataSetInvalidated();
						}
					}
				}
			}catch(Exception e){
			}
			// Devices found by this scan arrive in mBTReceiver as ACTION_FOUND broadcasts.
			mBluetoothAdapter.startDiscovery();
		}
		return 0;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Same lockstep fill as in initDevicesList, run only once the user has enabled
				// Bluetooth.
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				try{
				if (pairedDevices.size() > 0) {
					// Loop through paired devices
					for (BluetoothDevice device : pairedDevices) {
						if(btDevices == null){
							btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.layout.simple_spinner_item);
						}
						if(btDevices.getPosition(device) < 0){
							btDevices.add(device);
							mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
							mArrayAdapter.notifyDataSetInvalidated();
						}
					}
				}
				}catch(Exception e){
				}
			}
			break;
		case REQUEST_PAIR_DEVICE:
			BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			break;
		default:
			break;
		}

		// Discovery restarts after every result, including a declined enable request.
		mBluetoothAdapter.startDiscovery();
	};

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)	{
		super.onListItemClick(l, v, position, id);
		if(mBluetoothAdapter == null){
			return;
		}
		if(mBluetoothAdapter.isDiscovering()){
			mBluetoothAdapter.cancelDiscovery();
		}
		// position indexes btDevices directly, relying on both adapters being appended in step.
		Setting setting = ActivityMain.getSetting();
		if(setting != null){
			// A positive settingId means the caller named its own key. For example, 0 from a
			// missing extra falls through to the printer address key.
			if(settingId > 0){
				setting.setValue(getString(settingId), btDevices.getItem(position).getAddress());
			}else{
				setting.setValue(getString(R.string.setting_printer_mac_address), btDevices.getItem(position).getAddress());
			}
		}
		finish();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// add new menu
		menu.add(0, 1, 0, R.string.text_search);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
		// Id 1 is the only item added in onCreateOptionsMenu; it rebuilds the list just as the
		// refresh button does.
		case 1:
			initDevicesList();
			break;
		}
		return true;
	}
}
