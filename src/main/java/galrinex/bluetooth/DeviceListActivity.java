/*
 * Shows a list of Bluetooth devices passed in by the caller and lets the user pair or unpair each
 * one. The intent's device.list extra feeds DeviceListAdapter, whose row button calls back here.
 * The callback starts createBond or removeBond, and mPairReceiver listens for the resulting
 * bond-state broadcasts. It shows a toast and refreshes the rows so the button labels follow the
 * new state.
 */
package galrinex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.galrinex.GalriNexApp;
import com.galrinex.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 已配对的蓝牙设备
 */
public class DeviceListActivity extends Activity {

    /**
     * Null when the intent carries no extras; the adapter then shows no rows.
     */
    private ArrayList<BluetoothDevice> mDeviceList;
    private DeviceListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_paired_devices);
            if (getIntent().getExtras() != null) {
                mDeviceList = getIntent().getExtras().getParcelableArrayList("device.list");
            }
            ListView lvPairedDevices = findViewById(R.id.lv_paired);
            // The type extra is passed through, and the adapter uses it to choose what its connect
            // button opens.
            mAdapter = new DeviceListAdapter(this, getIntent().getStringExtra("type"));
            mAdapter.setData(mDeviceList);
            mAdapter.setListener(new DeviceListAdapter.OnPairButtonClickListener() {
                @Override
                public void onPairButtonClick(int position) {
                    try {
                        // The bond state read at click time decides the action: bonded devices are
                        // unpaired, all others are paired.
                        BluetoothDevice device = mDeviceList.get(position);
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            unpairDevice(device);
                        } else {
                            showToast(getString(R.string.text_pairing) + "...");
                            pairDevice(device);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GalriNexApp.createErrorLog(e);
                    }
                }
            });

            mAdapter.notifyDataSetChanged();
            lvPairedDevices.setAdapter(mAdapter);
            // Registered last, so an exception earlier in onCreate finishes the activity before
            // any receiver is registered.
            registerReceiver(mPairReceiver,new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GalriNexApp.currAct points at this activity only between onResume and onPause.
        GalriNexApp.currAct = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalriNexApp.currAct = null;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // If onCreate failed before registering, this call throws and the catch only logs it.
            unregisterReceiver(mPairReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * createBond is looked up and called by reflection with no arguments. The bond result arrives
     * later through mPairReceiver.
     */
    private void pairDevice(BluetoothDevice device) throws Exception {
        Method method = device.getClass().getMethod("createBond", (Class[]) null);
        method.invoke(device, (Object[]) null);
    }

    private void unpairDevice(BluetoothDevice device) throws Exception {
        Method method = device.getClass().getMethod("removeBond", (Class[]) null);
        method.invoke(device, (Object[]) null);
    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Only BONDING to BONDED and BONDED to NONE raise a toast. Other changes, such as
                // BONDING to NONE, just refresh the list.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    showToast(getString(R.string.text_paired));
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                    showToast(getString(R.string.text_unpaired));

                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
