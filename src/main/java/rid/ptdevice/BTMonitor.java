/*
 * Keeps RFCOMM serial connections to Bluetooth devices, with one worker thread per MAC address
 * held in a map. connect replaces any existing thread for that address and starts bonding if the
 * device is unbonded. The thread then waits for bonding, connects, feeds the bytes it receives
 * into a TTFParser, and reconnects after a loss or failure until it is cancelled. Parsed fields
 * and state changes reach the overridable onReceive and onStateChange hooks, each called while
 * holding this monitor's lock.
 */
package rid.ptdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BTMonitor {
	
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECT_NULL = 2;
	/** 连接成功 */
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_LOST = 4;
	public static final int STATE_FAILED = 5;
	
	/**
	 * The well-known Serial Port Profile service UUID, used for every device.
	 */
	private static UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Maps a MAC address to its running thread; it is touched only inside synchronized methods of
	 * this monitor.
	 */
	private Map<String ,ClientThread> _clientMap = new HashMap<String, ClientThread>();
	private final BluetoothAdapter mAdapter;

	public BTMonitor() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public BluetoothAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 与蓝牙设备配对
	 */
	public static boolean createBond(BluetoothDevice btDevice) throws Exception {
		// Looked up by reflection on each call; any lookup or invocation failure is thrown to the
		// caller, whereas setPin returns false instead.
		Method createBondMethod = BluetoothDevice.class
				.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 取消与蓝牙设备配对
	 */
	public static boolean removeBond(BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = BluetoothDevice.class
				.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * 设置蓝牙设备的配对密码
	 */
	public static boolean setPin(BluetoothDevice btDevice,
			String str) throws Exception {
		try {
			Method setPinMethod = BluetoothDevice.class.getDeclaredMethod(
					"setPin", new Class[] { byte[].class });
			// The PIN is encoded with the platform default charset; a null PIN throws inside the
			// try, so the method returns false.
			boolean returnValue = (Boolean) setPinMethod.invoke(btDevice,
					new Object[] { str.getBytes() });
			return returnValue;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 获取有效设备列表
	 */
	public Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> ds = new HashSet<BluetoothDevice>();
		for (BluetoothDevice de : mAdapter.getBondedDevices()) {
			String name = de.getName();
			// Only bonded devices whose name starts with "LF" and is exactly 10 characters long
			// are returned; a device that reports no name is passed over.
			if (name != null && name.startsWith("LF") && name.length() == 10) {
				ds.add(de);
			}
		}
		return ds;
	}
	
	/**
	 * 通知状态变化
	 * @param state
	 */
	private synchronized void notifyState(int state, BluetoothDevice device) {
		onStateChange(state, device);
	}
	
	public synchronized void clearAll() {
		// cancel only sets a flag and closes the socket, so each thread ends its loop on its own
		// after the map is emptied.
		for (String mac : _clientMap.keySet()) {
			_clientMap.get(mac).cancel();
		}
		_clientMap.clear();
	}

	public synchronized BluetoothDevice connect(String mac) throws Exception {
		// Removing any old thread first keeps at most one thread per address.
		disconnect(mac);
		BluetoothDevice device = mAdapter.getRemoteDevice(mac);
		// If the constructor throws, nothing is started or stored in the map.
		ClientThread ct = new ClientThread(device);
		ct.start();
		_clientMap.put(mac, ct);
		return device;
	}
	
	public synchronized void disconnect(String mac) throws IOException {
		// A null or empty address is ignored without error.
		if (mac != null && !"".equals(mac)) {
			if (_clientMap.containsKey(mac)) {
				_clientMap.get(mac).cancel();
				_clientMap.remove(mac);
			}
		}
	}
	
	private class ClientThread extends Thread {
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private volatile boolean _isCancel;
		
		private TTFParser parser = new TTFParser() {
			@Override
			public void onReceive(String type, String value) {
				synchronized (BTMonitor.this) {
					BTMonitor.this.onReceive(type, value);
				}
			}
		};

		public ClientThread(BluetoothDevice device) throws Exception {
			mmDevice = device;
			// Bonding only starts here; run polls until the bond settles.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				createBond(device);
			}
		}
		
		public synchronized void start() {
			_isCancel = false;
			super.start();
		}

		@Override
		public void run() {
			// The flag is reset again in case start was not called through the override.
			_isCancel = false;
			setName("ConnectThread." + mmDevice.getName());
			mAdapter.cancelDiscovery();
			while (!_isCancel) {
				// The bond state decides the case: unbonded exits silently, bonding polls every
				// second, and bonded connects and reads until the stream fails.
				if(mmDevice.getBondState()==BluetoothDevice.BOND_NONE){
					//未配对，退出
					break;
				}else if(mmDevice.getBondState()==BluetoothDevice.BOND_BONDING){
					//等待配对
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
				}else{
					//尝试建立连接
					if (doConnect()) {
						notifyState(STATE_CONNECTED, mmDevice);
						doReading();
						// After a loss the loop reconnects unless cancel has set the flag.
						notifyState(STATE_LOST, mmDevice);
					} else {
						//稍后重试
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		public boolean doConnect() {
			try {
				mmSocket = mmDevice
						.createRfcommSocketToServiceRecord(RFCOMM_UUID);
				// A null socket returns without STATE_FAILED, and run retries a second later.
				if (mmSocket == null) {
					return false;
				}
				notifyState(STATE_CONNECTING, mmDevice);
				// This is a blocking call and will only return on a
				// successful connection or an exception
				mmSocket.connect();
				return true;
			} catch (IOException e) {
				try {
					// After cancel() the socket has already been closed, so it is not closed a
					// second time here; when creating it failed there is none to close.
					if (!_isCancel && mmSocket != null) {
						mmSocket.close();
					}
				} catch (IOException e2) {
				}
				notifyState(STATE_FAILED, mmDevice);
				return false;
			}
		}

		public void doReading() {
			try {
				InputStream is = mmSocket.getInputStream();
				byte[] buffer = new byte[1024];
				int bytes;
				// The only way out is an IOException, for example when cancel closes the socket
				// under a blocked read.
				while (true) {
					bytes = is.read(buffer);
					if(bytes>0){
						parser.input(buffer, 0, bytes);
					}
				}
			} catch (IOException e) {
				try {
					if (!_isCancel) {
						mmSocket.close();
					}
				} catch (IOException e2) {
				}
			}
		}

		private synchronized void cancel() {
			try {
				// The flag is set before closing, so the handlers in doConnect and doReading see
				// it and skip a second close. Closing the socket unblocks a pending connect or
				// read.
				_isCancel = true;
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 接收到数据后触发这个方法时。
	 * 
	 * @param type
	 * @param value
	 */
	public void onReceive(String type, String value) {}
	
	/**
	 * 设备状态变化时触发
	 * @param newState
	 * @param device
	 */
	public void onStateChange(int newState, BluetoothDevice device) {}
}
