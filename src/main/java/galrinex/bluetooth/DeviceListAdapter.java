/*
 * Binds BluetoothDevice entries to list rows that each have a pair button and a connect button.
 * The pair button only reports its row position to the registered OnPairButtonClickListener and
 * leaves the bond action to the caller. The connect button either opens SaytartActivity with the
 * device address or, for any other type, runs conectKuzutart inside the app's AsyncTask. That call
 * opens an RFCOMM socket and stores it in KuzutartActivity's static fields.
 */
package galrinex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrinex.AsyncTask;
import com.galrinex.MainSettings;
import com.galrinex.R;

import java.io.IOException;
import java.util.List;

/**
 * 蓝牙设备列表适配器类
 */
public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<BluetoothDevice> mData;
    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView nameTv;
        TextView addressTv;
        TextView pairBtn;
        public Button connect;
    }
    private OnPairButtonClickListener mListener;
    private final Activity activity;
    private String text_pair;
    private String text_unpair;
    /**
     * Picks the connect target: "saytart" opens SaytartActivity, and anything else connects from
     * this screen.
     */
    private String type;

    public DeviceListAdapter(Activity aty, String type) {
        mInflater = LayoutInflater.from(aty);
        this.activity = aty;
        text_pair = aty.getString(R.string.text_pair);
        text_unpair = aty.getString(R.string.text_unpair);
        this.type = type;
    }

    public void setData(List<BluetoothDevice> data) {
        mData = data;
    }

    public void setListener(OnPairButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        if (mData == null) {
            return 0;
        }
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vholder;
        // convertView is null only when no row is being recycled; otherwise its holder comes from
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_device, null);
            vholder = new ViewHolder();
            vholder.nameTv = convertView.findViewById(R.id.tv_name);
            vholder.addressTv = convertView.findViewById(R.id.tv_address);
            vholder.pairBtn = convertView.findViewById(R.id.btn_pair);
            vholder.connect = convertView.findViewById(R.id.connect);

            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }

        final BluetoothDevice device = mData.get(position);
        if (device != null) {
            vholder.nameTv.setText(device.getName());
            vholder.addressTv.setText(device.getAddress());
            // The label shows the action a click will take: unpair for bonded devices, pair for
            // the rest.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                vholder.pairBtn.setText(text_pair);
            } else {
                vholder.pairBtn.setText(text_unpair);
            }
        }

        // Listeners are set on every bind, because a recycled row still carries the previous
        // position's listeners.
        vholder.pairBtn.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onPairButtonClick(position);
            }
        });

        vholder.connect.setOnClickListener(view -> {
                    if (type.equals("saytart")) {
                        Intent intent = new Intent(activity, SaytartActivity.class);
                        intent.putExtra("address", device.getAddress());
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        // conectKuzutart sleeps at least a second per attempt, so it runs inside
                        // doInBackground. Afterwards it dismisses MainSettings.dialog if that
                        // dialog is still showing.
                        AsyncTask asyncTask = new AsyncTask(activity) {
                            @Override
                            public String doInBackground() {
                                conectKuzutart(device.getAddress());
                                if (MainSettings.dialog.isShowing()) {
                                    MainSettings.dialog.dismiss();
                                }
                                return "success";
                            }
                        };
                        asyncTask.message = activity.getString(R.string.connecting);
                        asyncTask.execute();
                    }
                }
        );

        return convertView;
    }

    /**
     * Connects only when no socket exists or the stored one is not connected; an already connected
     * socket is kept.
     */
    public void conectKuzutart(String addr) {
        if ((KuzutartActivity.btSocket == null)
                || !KuzutartActivity.btSocket.isConnected()) {
            int connectCount = 0;
            // Each attempt sleeps one second, then builds a fresh RFCOMM socket for the address
            // and MY_UUID, connects and takes its output stream. A failure at any step counts one
            // attempt, so five failures end the loop after about five seconds of sleep plus
            // connect time.
            do {
                try {
                    Thread.sleep(1000);
                    KuzutartActivity.btAdapter = BluetoothAdapter.getDefaultAdapter();
                    KuzutartActivity.btSocket = KuzutartActivity.btAdapter.getRemoteDevice(addr).createRfcommSocketToServiceRecord(KuzutartActivity.MY_UUID);
                    KuzutartActivity.btSocket.connect();
                    KuzutartActivity.outStream = KuzutartActivity.btSocket.getOutputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    connectCount++;
                    // The failed socket is closed before the next try replaces it.
                    try {
                        if (KuzutartActivity.btSocket != null) {
                            KuzutartActivity.btSocket.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            } while (((KuzutartActivity.btSocket == null) || !KuzutartActivity.btSocket.isConnected()) && connectCount < 5);
            // Cleared whatever the outcome, once the attempts are over.
            SaytartActivity.isConnecting = false;
            if ((KuzutartActivity.btSocket == null) || !KuzutartActivity.btSocket.isConnected()) {
                // The failure handling touches a switch and a toast, so it is posted to the main
                // looper rather than run on the calling thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    MainSettings.switchKuzutart.setChecked(false);
                    Toast.makeText(activity, activity.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * Receives the row position of a clicked pair button.
     */
    public interface OnPairButtonClickListener {
        void onPairButtonClick(int position);
    }
}
