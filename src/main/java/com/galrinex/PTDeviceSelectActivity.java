/*
 * Lists the Bluetooth devices bonded to GalriNexApp.btMonitor, each as its name over its address.
 * The tapped device's address goes back to the caller as a RESULT_OK result under
 * EXTRA_DEVICE_ADDRESS. Leaving with back, or after an error, finishes without a result, which the
 * caller receives as RESULT_CANCELED.
 */
package com.galrinex;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the paired LF readers; the one tapped is answered as EXTRA_DEVICE_ADDRESS.
 */
public class PTDeviceSelectActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_paired_devices);
            // The bonded set is copied into a list so a row's position indexes the same device;
            // names is filled in this same order.
            final ArrayList<BluetoothDevice> devices = new ArrayList<>(GalriNexApp.btMonitor.getBondedDevices());
            ArrayList<String> names = new ArrayList<>();
            for (BluetoothDevice device : devices)
                names.add(device.getName() + "\n" + device.getAddress());
            ListView listView = findViewById(R.id.lv_paired);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Intent intent = new Intent();
                // The caller receives the address rather than the name, since the address is what
                // identifies the device for a connection.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
                setResult(Activity.RESULT_OK, intent);
                finish();
            });
        } catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalriNexApp.currAct = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return GalriNexApp.manageHotKeys(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }
}
