/*
 * Opens an RFCOMM Bluetooth socket to a lock and wraps its streams so commands can be written and
 * replies read with a timeout. Each open variant starts a worker thread that retries creating and
 * connecting a socket about once a second for half the connection timeout. Meanwhile the calling
 * thread waits on this object for up to the full timeout, and the worker notifies it when it
 * stops. After the wait, connectionEx or a still-null socket decides whether to rethrow the last
 * error or throw TimedOutException. close releases streams, socket and thread and clears them so
 * the next open starts fresh.
 */
package se.jalrizo.mobile.lock.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockDataInputStream;
import se.jalrizo.mobile.commonlock.LockDataOutputStream;
import se.jalrizo.mobile.commonlock.TimedOutException;
import se.jalrizo.mobile.lock.commands.Command;
import se.jalrizo.mobile.lock.util.Log;

@SuppressLint("NewApi")
public class AndroidBluetoothLockConnection extends LockConnection {
	private String address;
	/**
	 * Static, so all instances share one socket; opening through any instance first closes a
	 * socket that is already held.
	 */
	private static BluetoothSocket connection;
	/**
	 * Set by the worker thread to the last connect error and cleared on success; the opening
	 * thread reads it after its wait to decide whether to throw.
	 */
	public IOException connectionEx;
	private Thread connectionThread;
	private int readTimeout;
	private int connectionTimeout;

	/**
	 * Total time the caller waits; the worker retries for only half of it, so 60000 ms gives 30000
	 * ms of connection attempts.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	/**
	 * Passed to LockDataInputStream to bound how long a read may block.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 45000;

	private DataInputStream is;
	private DataOutputStream os;

	public AndroidBluetoothLockConnection(String address, final boolean upgrade)
			throws IOException {
		this(address, DEFAULT_READ_TIMEOUT, upgrade);
	}

	public AndroidBluetoothLockConnection(String address, int readTimeout, final boolean upgrade)
			throws IOException {
		this(address, readTimeout, DEFAULT_CONNECTION_TIMEOUT, upgrade);
	}

	public AndroidBluetoothLockConnection(String address, int readTimeout, int connectionTimeout, final boolean upgrade)

			throws IOException {
		this.address = address;
		this.readTimeout = readTimeout;
		this.connectionTimeout = connectionTimeout;

		// The upgrade path builds a new socket on every attempt instead of reusing one.
		if (upgrade) {
			openUpgrade();
		} else {
			open();
		}
	}

	@Override
	public void writeRequest(Command r) throws IOException {
		// Flushing pushes the whole command to the lock at once rather than leaving it in the
		// stream buffer.
		r.writeToStream(os);
		os.flush();
	}

	@Override
	public DataInputStream inputStream() {
		return is;
	}

	@Override
	public void close() {
		// Each resource is closed in its own try so that one failing close does not keep the
		// others open.
		try {
			if (os != null)
				os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (connectionThread != null) {
			
			try {
				connectionThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clearing the fields lets open treat the connection as absent and makes inputStream
		// return null until reopened.
		connection = null;
		is = null;
		os = null;
		connectionThread = null;
		Log.debug("Closed Bluetooth connection.");
	}

	@Override
	public void reopen() throws IOException {
		open();
	}

	@Override
	public void reopenUpgrade() throws IOException {
		openUpgrade();
	}

	private void open() throws IOException {
		if (connection != null) {
			Log.debug("Connection already exists, closing this first.");
			close();
		}
		connectionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				BluetoothDevice remoteDevice;
				// With a 60000 ms connection timeout the loop stops starting new attempts after
				// 30000 ms, well before the caller's wait ends.
				long timeoutTime = System.currentTimeMillis() + connectionTimeout / 2;
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				int i = 0;
				while (timeoutTime > System.currentTimeMillis()) {
					try {
						Log.debug("Opening BT connection..." + address);
						remoteDevice = adapter.getRemoteDevice(address);
						// A socket left from an earlier attempt is reused; the IOException path
						// calls close, which nulls it, so the next attempt creates a new socket.
						if (connection == null) {
							Log.debug("enter here open conncetion");
							// Below API level 10 the factory creates the socket; otherwise an
							// insecure RFCOMM socket is made with the standard Serial Port Profile
							// UUID.
							if (Build.VERSION.SDK_INT < 10) {
								connection = BluetoothConnectionFactory.createBluetoothSocket(1, -1, false, false, remoteDevice, 1, null);
							} else {
								connection = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
							}
						}
						if (connection == null) {
							throw new IOException("Socket is null!");
						}
						Log.debug("try to Opened BT-connection.");
						// Discovery is cancelled before connecting because a running scan competes
						// with the connection attempt.
						adapter.cancelDiscovery();
						connection.connect();
						Log.debug("Opened BT-connection.");
						connectionEx = null;
						

						break;
					} catch (IOException e) {
						// On failure the whole connection is closed and the thread sleeps a second
						// before the next attempt.
						connectionEx = e;
						Log.debug(e.getMessage());
						Log.debug("enter here this is a test");
						try {
							close();
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
					} catch (NullPointerException e) {
						Log.debug("nullpointer exception");

						try {
							if (i == 2) {
								throw new IOException("Socket is null!");
							}else {
							close();
							Thread.sleep(1000);
							}

						} catch (Exception ie) {
						}

					}
				}
				// Wakes the waiting caller as soon as the loop ends, whether it connected or ran
				// out of time.
				synchronized (AndroidBluetoothLockConnection.this) {
					AndroidBluetoothLockConnection.this.notify();
				}
			}
		});

		// Starting the worker inside this synchronized block means its notify cannot run until
		// wait has released the monitor, so the wake-up is not lost.
		synchronized (this) {
			connectionThread.start();
			try {
				wait(connectionTimeout);
			} catch (InterruptedException e) {
			}
		}

		// The last recorded error takes precedence; a socket that is still null with no error
		// means no attempt finished in time.
		if (connectionEx != null) {
			Log.debug("connectionEx..." + connectionEx.getMessage());
			// Connection already closed.
			throw connectionEx;
		} else if (connection == null) {
			Log.debug("connection...null");
			connectionThread.interrupt();
			throw new TimedOutException();
		}

		is = new DataInputStream(new LockDataInputStream(connection.getInputStream(), readTimeout));
		os = new DataOutputStream(new LockDataOutputStream(connection.getOutputStream()));
		Log.debug("Finished opening lock connection.");
	}

	/**
	 * Like open, but on a failed connect only the socket is closed, not the streams or worker
	 * thread, and non-IO errors are wrapped.
	 */
	private void openUpgrade() throws IOException {
		if (connection != null) {
			Log.debug("Connection already exists, closing this first.");
			close();
		}
		connectionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				BluetoothDevice remoteDevice;
				long timeoutTime = System.currentTimeMillis() + connectionTimeout / 2;
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				while (timeoutTime > System.currentTimeMillis()) {
					try {
						Log.debug("Opening BT connection..." + address);
						remoteDevice = adapter.getRemoteDevice(address);
						if (Build.VERSION.SDK_INT < 10) {
							
							connection = BluetoothConnectionFactory.createBluetoothSocket(1, -1, false, false, remoteDevice, 1, null);
						} else {
							connection = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						}
						if (connection == null) {
							throw new IOException("Socket is null!");
						}
						// A connect error closes the socket and is passed on, so the loop tries
						// again with a new socket until it connects or the time runs out.
						try {
							Log.debug("connection.connect().");
							adapter.cancelDiscovery();
							connection.connect();
							Log.debug("Opened BT-connection.");
							connectionEx = null;
						} catch (Exception ex) {
							try {
								connection.close();
							} catch (IOException ce) {
							}
							// Wrapping any other exception as IOException lets the outer catch
							// record it in connectionEx and retry.
							throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
						}
						break;
					} catch (IOException e) {
						connectionEx = e;
						Log.debug(e.getMessage());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
					}
				}
				synchronized (AndroidBluetoothLockConnection.this) {
					AndroidBluetoothLockConnection.this.notify();
				}
			}
		});

		synchronized (this) {
			connectionThread.start();
			try {
				wait(connectionTimeout);
			} catch (InterruptedException e) {
			}
		}

		if (connectionEx != null) {
			throw connectionEx;
		} else if (connection == null) {
			connectionThread.interrupt();
			throw new TimedOutException();
		}

		is = new DataInputStream(new LockDataInputStream(connection
				.getInputStream(), readTimeout));
		os = new DataOutputStream(new LockDataOutputStream(connection
				.getOutputStream()));
		Log.debug("Finished opening lock connection.");
	}

	/**
	 * Like openUpgrade, but the adapter is first switched off and on again with five-second pauses
	 * before connecting.
	 */
	private void openUpgradeAfterFail() throws IOException {
		if (connection != null) {
			Log.debug("Connection already exists, closing this first.");
			close();
		}
		connectionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				BluetoothDevice remoteDevice;
				// The deadline is fixed before the adapter restart, so with 60000 ms the 10000 ms
				// of restart leave about 20000 ms for attempts.
				long timeoutTime = System.currentTimeMillis() + connectionTimeout / 2;
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

				// Restart the Bluetooth adapter before retrying
				try {
					adapter.disable();
					Thread.sleep(5000);
					adapter.enable();
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
				}

				while (timeoutTime > System.currentTimeMillis()) {
					try {
						Log.debug("Opening BT connection..." + address);
						remoteDevice = adapter.getRemoteDevice(address);
						if (Build.VERSION.SDK_INT < 10) {
							connection = BluetoothConnectionFactory.createBluetoothSocket(1, -1, false, false, remoteDevice, 1, null);
						} else {
							connection = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						}
						if (connection == null) {
							throw new IOException("Socket is null!");
						}
						Log.debug("set up connection.");
						adapter.cancelDiscovery();
						connection.connect();
						Log.debug("Opened BT-connection.");
						connectionEx = null;
						break;
					} catch (IOException e) {
						connectionEx = e;
						Log.debug(e.getMessage());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
					}
				}
				synchronized (AndroidBluetoothLockConnection.this) {
					AndroidBluetoothLockConnection.this.notify();
				}
			}
		});

		synchronized (this) {
			connectionThread.start();
			try {

				wait(connectionTimeout);
			} catch (InterruptedException e) {
			}
		}

		// Same outcome rules as open: rethrow the last error, or time out if no socket connected.
		if (connectionEx != null) {
			throw connectionEx;
		} else if (connection == null) {
			connectionThread.interrupt();
			throw new TimedOutException();
		}

		is = new DataInputStream(new LockDataInputStream(connection
				.getInputStream(), readTimeout));
		os = new DataOutputStream(new LockDataOutputStream(connection
				.getOutputStream()));
		Log.debug("Finished opening lock connection.");
	}

	@Override
	public void reopenUpgradeAfterFail() throws IOException {
		openUpgradeAfterFail();
	}

}
