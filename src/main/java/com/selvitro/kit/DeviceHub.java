/*
 * Connects to a Wi-Fi probe and tells the app about it. A WifiWatcher thread wakes every second
 * and takes the probe's identity: the serial number heard in UDP beacons on port 52012, or failing
 * that the SSID of the joined network. It maps that identity through the model list and exclusions
 * to an ImagingSetting and hands it to updateResult, which swaps the current task. The UdpListener
 * thread parses each datagram into the serial number and ProbeInfo header, and clears the identity
 * after 3 seconds of silence. Changes reach every registered Handler as a copied Message whose
 * what is one of the MSG codes.
 */
package com.selvitro.kit;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import androidx.renderscript.RenderScript;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DeviceHub
{
	/**
	 * Non-null only between setWifiWatching(true) and setWifiWatching(false); a second true call
	 * reuses it instead of starting another thread.
	 */
	private WifiWatcher wifiWatcher = null;
	/**
	 * currentResult, currentHeader and currentTask change together in updateResult; the header
	 * comes from the last mode 0 beacon and is null until one arrives.
	 */
	public ImagingSetting currentResult = null;
	public ImagingSetting.ProbeInfo currentHeader = null;
	public ImageSource currentTask = null;
	/**
	 * Written by the UdpListener thread and read by the WifiWatcher thread, hence volatile. Empty
	 * means no beacon identity, so resolveSsid falls back to the network SSID.
	 */
	public volatile String serialNumber = "";
	private String deviceName = "";
	public ArrayList<Handler> handlers;
	public String[] supportedModels = null;
	public String[] excludedCodes = null;
	private boolean enabled = false;

	public static final int MSG_PROBE_CHANGED		= 8001;
	public static final int MSG_CONNECTION_CHANGED		= 8002;
	public static final int MSG_LIVE_CHANGED                = 8003;
	public static final int MSG_GAIN                  = 8004;
	public static final int MSG_DEVICE_EVENT	        = 8005;
	public static final int MSG_REPORT	            = 8006;
	public static final int MSG_DEPTH                 = 8007;
	public static final int MSG_SSID                  = 8008;

	public Context context;

	private static DeviceHub instance;

	public DeviceHub(Context context)
	{
		this.context = context;
		handlers = new ArrayList<>();
	}

	/**
	 * Touches PreferenceStore on the calling thread, then builds the RenderScript context and
	 * kernels on a new thread, so it returns before the image pipeline is ready; isPipelineReady
	 * reports ImageFilter's enabled flag.
	 */
	public static void initKernels(Context context)
	{
		PreferenceStore.getInstance(context);
		Thread th;

		th = new Thread(new Runnable() {
            public void run() {

				// Sleep 5 ms before initializing the kernels.
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				RenderScript rs = RenderScript.create(context);
                ColorKernel colorKernel = new ColorKernel(rs);

				SectorFrameProcessor.init(context);

                // Initialize render-script.
                ImageKernel renderKernel = new ImageKernel(rs);
                RsImageFilter.init(rs, renderKernel);

				// Initialize image filter object with scan kernel.
				ScanKernel scanKernel = new ScanKernel(rs);
				ImageFilter.getInstance().init(rs, scanKernel);
            }

        });
		th.start();
	}

	public String getSerialNumber() { return this.serialNumber; };

	public ImageSource getTask() { return currentTask; }

	public ImagingSetting getCurrentResult() { return currentResult; }

	public boolean isPipelineReady() { return ImageFilter.getInstance().isEnabled(); }

	/**
	 * Stopping the watcher also stops its UDP listener; the task is then released and the result
	 * and header dropped, with no MSG_PROBE_CHANGED sent.
	 */
	public void release()
	{
		setWifiWatching(false);

		if (currentTask != null) {
			currentTask.release();
			currentTask = null;
		}

		currentResult = null;
		currentHeader = null;

		if (wifiWatcher != null)
			wifiWatcher.stopWatching();
	}

	/**
	 * Keeps every non-zero byte, not only those before the first zero, so {'A', 0, 'B'} gives
	 * "AB". The byte-to-char cast extends the sign, so bytes above 0x7F become characters from
	 * U+FF80 up.
	 */
	private String bytesToString(byte[] str_)
	{
		StringBuilder tmpStr = new StringBuilder();
		for(int i = 0;; i++)
		{
			if(i >= str_.length)
				break;
			if(str_[i] != 0)
				tmpStr.append((char)str_[i]);
		}
		return tmpStr.toString();
	}

	/**
	 * Needs at least 64 bytes starting 0x55 0xAA, with byte 63 equal to the low 8 bits of the sum
	 * of all bytes but the last; for a 64-byte packet a sum of 0x1234 needs byte 63 to be 0x34.
	 */
	private boolean isValidFrame(byte[] packet)
	{
		if (packet.length < 64)
			return false;

		if (packet[0] != (byte)0x55)
			return false;

		if (packet[1] != (byte)0xaa)
			return false;

		int sum = 0;
		for (int i = 0; i < packet.length - 1; i++)
			sum += (int)(packet[i]) & 0xff;

		byte checksum = (byte)(sum & 0xff);

		if (checksum != packet[63])
			return false;

		return true;
	}

	/**
	 * Only packets starting 55 AA FF 00 are read; byte 7 picks the layout, and a packet shorter
	 * than that layout, or with any other mode, is ignored.
	 */
	private void parseFrame(byte[] packet)
	{
		if (packet == null || packet.length < 8)
			return;

		if (packet[0] == (byte)0x55 && packet[1] == (byte)0xaa &&
				packet[2] == (byte)0xff && packet[3] == 0x00) {
			;
		}
		else {
			return;
		}

		int len = packet.length;
		for (int i = 0; i < len - 1; i++) {
			int value = (int)(packet[i]) & 0xff;
		}

		int mode = (int)(packet[7]) & 0xff;

		// Mode 0 takes 96 bytes: bytes 8, 11 and 12 fill left, wifiMode and right, zero-padded
		// 16-byte text fields sit at 16, 32 and 48, and a 32-byte serial at 64.
		if (mode == 0) {
			if (len < 96)
				return;

			int left = (int)(packet[8]) & 0xff;
			int bottom = (int)(packet[11]) & 0xff;
			int right = (int)(packet[12]) & 0xff;

			// One buffer serves all three 16-byte fields, since each arraycopy overwrites all 16
			// bytes.
			byte[] buf = new byte[16];
			System.arraycopy(packet, 16, buf, 0, 16);
			String name = bytesToString(buf);

			System.arraycopy(packet, 32, buf, 0, 16);
			String unit = bytesToString(buf);

			System.arraycopy(packet, 48, buf, 0, 16);
			String model = bytesToString(buf);
			this.deviceName = model;

			buf = new byte[32];
			System.arraycopy(packet, 64, buf, 0, 32);
			String sn = bytesToString(buf);

			currentHeader = new ImagingSetting.ProbeInfo();
			currentHeader.left = left;
			currentHeader.top = mode;
			currentHeader.wifiMode = bottom;
			currentHeader.right = right;
			currentHeader.name = name;
			currentHeader.unit = unit;
			currentHeader.serial = sn;
			currentHeader.model = model;
			// Set last: the watcher thread takes the serial, and with it the header, for a new result.
			this.serialNumber = sn;
		}
		else if (0x80 == mode) {
			if (len < 56)
				return;

			// Mode 0x80 takes at least 56 bytes: a 16-byte name at 16 and a 24-byte serial at 32.
			// It leaves currentHeader as it was.
			byte[] buf = new byte[16];
			System.arraycopy(packet, 16, buf, 0, 16);
			String name = bytesToString(buf);
			this.deviceName = name;

			buf = new byte[24];
			System.arraycopy(packet, 32, buf, 0, 24);
			String sn = bytesToString(buf);
			this.serialNumber = sn;
		}
	}

	/**
	 * A null context never creates the hub, so such a call returns null until a real context has
	 * been passed; kernel set-up runs only when the hub is created.
	 */
	public static synchronized DeviceHub getInstance(Context context)
	{
		if (instance == null && context != null) {
			instance = new DeviceHub(context);
			initKernels(context);
		}

		return instance;
	}

	/**
	 * Clearing instance makes the next getInstance build a new hub and run initKernels again.
	 */
	public void shutdown()
	{
		PreferenceStore pref = PreferenceStore.getInstance(null);
		pref.release();
		handlers.clear();
		instance = null;
	}

	/**
	 * Stops at the first supportedModels entry that is AS200 or EX-32 and whose name plus a space
	 * starts the SSID. With models {"EX-32"}, "EX-32 7A" yields an Ex32Setting while "AS200 7A"
	 * yields null.
	 */
	public ImagingSetting parseSsid(String ssid)
	{
		if(supportedModels == null)
			return null;

		CinemaSeries result = null;
		for (int i = 0; i < supportedModels.length; i++) {
			if (supportedModels[i].equals("AS200") && ssid.startsWith("AS200 ")) {
				result = new As200Setting(ssid);
				break;
			}
			else if (supportedModels[i].equals("EX-32") && ssid.startsWith("EX-32 ")) {
				result = new Ex32Setting(ssid);
				break;
			}
		}
		return applyExclusions(result);
	}

	/**
	 * Compares by identity; addHandler keeps entries unique, so removing the first match removes
	 * the only one.
	 */
	public void removeHandler(Handler handler)
	{
		int i;
		if(handler == null)
			return;
		for(i = 0; i < handlers.size(); i++)
			if(handlers.get(i) == handler){
				handlers.remove(i);
				return;
			}
	}

	/**
	 * Stopping clears a flag and closes the UDP socket; the watcher thread leaves its loop when it
	 * next checks the flag.
	 */
	public void setWifiWatching(boolean watching)
	{
		if(watching)
		{
			if(wifiWatcher == null)
			{
				wifiWatcher = new WifiWatcher();
				wifiWatcher.start();
			}
		}
		else
		{
			if(wifiWatcher != null)
			{
				wifiWatcher.stopWatching();
				wifiWatcher = null;
			}
		}
	}

	public void postLive(boolean live)
	{
		Message msg = new Message();
		int arg1 = 0;
		msg.what = MSG_LIVE_CHANGED;
		if(live)
			arg1 = 1;
		msg.arg1 = arg1;
		dispatch(msg);
	}

	/**
	 * Name from bytes 4 to 27 and, below, id from bytes 28 to 43; a shorter frame makes arraycopy
	 * throw IndexOutOfBoundsException.
	 */
	private String readDeviceName(byte[] frame)
	{
		byte[] buf = new byte[24];
		System.arraycopy(frame, 4, buf, 0, 24);
		String name = bytesToString(buf);
		return name;
	}

	private String readDeviceId(byte[] frame)
	{
		byte[] buf = new byte[16];
		System.arraycopy(frame, 28, buf, 0, 16);
		String id = bytesToString(buf);
		return id;
	}


	public void setModels(String[] names)
	{
		if(names != null)
		{
			supportedModels = names;
		}
	}

	/**
	 * A null names keeps the previous model list, but excludes always replaces the exclusion list,
	 * and null turns exclusions off.
	 */
	public void setModelsAndExcludes(String[] names, String[] excludes)
	{
		if(names != null)
		{
			supportedModels = names;
		}
		excludedCodes = excludes;
	}

	public void setPipelineEnabled(boolean enabled)
	{
		ImageFilter.getInstance().setEnabled(enabled);
	}

	public void addHandler(Handler handler)
	{
		int i;
		if(handler == null)
			return;
		for(i = 0; i < handlers.size(); i++)
			if(handlers.get(i) == handler)
				return;
		handlers.add(handler);
	}

	/**
	 * Drops a result whose modeChar, as a one-character string, equals any excluded code: modeChar
	 * 'C' with excludes {"C"} gives null.
	 */
	private ImagingSetting applyExclusions(ImagingSetting result)
	{
		int i;
		if(excludedCodes == null)
			return result;

		if(result == null)
			return result;

		String mode = "";
		mode += result.modeChar;

		for(i = 0; i < excludedCodes.length; i++)
			if(excludedCodes[i].equals(mode))
				return null;

		return result;
	}

	public void clearHandlers()
	{
		if(handlers != null)
			handlers.clear();
	}

	public class WifiWatcher extends Thread
	{
		private boolean running = true;
		private UdpListener udpListener = null;
		private String lastSsid = "";

		private WifiWatcher() {}

		/**
		 * WifiManager reports a UTF-8 SSID inside double quotes; removing them lets the prefix
		 * match in parseSsid work.
		 */
		private String readSsid()
		{
			WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			assert wifiManager != null;
			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String result = wifiInfo.getSSID();
			result = result.replace("\"", "");
			return result;
		}

		/**
		 * Closing the socket ends the listener's blocking receive at once instead of waiting out
		 * its timeout.
		 */
		public void stopWatching()
		{
			running = false;
			if(udpListener != null)
			{
				udpListener.stopListening();
				udpListener = null;
			}
		}

		/**
		 * A non-empty beacon serial number is returned in place of the SSID and goes through the
		 * same prefix match in parseSsid.
		 */
		public String resolveSsid()
		{
			if (context == null) {
				final String ssid = "";
				return ssid;
			}
			String proSN = getSerialNumber();
			if (!proSN.isEmpty()) {
				return proSN;
			}
			else {
				final String ssid = readSsid();
				return ssid;
			}
		}

		@Override
		public void run()
		{
			if(udpListener == null)
			{
				udpListener = new UdpListener();
				udpListener.start();
			}
			while(running)
			{
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				String ssid = resolveSsid();

				// lastSsid advances only when updateResult reports a change, so a null result
				// refused because the task is still active is retried every second.
				if (!lastSsid.equals(ssid))
				{
					ImagingSetting result = parseSsid(ssid);
					if (updateResult(result)) {
						lastSsid = ssid;
					}
				}
			}
		}
	}

	/**
	 * The 500 ms receive timeout lets the loop check stopped and the silence limit twice a second.
	 */
	public class UdpListener extends Thread
	{
		private DatagramSocket socket;
		private Date lastReceived = new Date();
		public boolean stopped = false;

		private UdpListener() {}

		public void stopListening()
		{
			stopped = true;
			if(socket != null)
			{
				socket.close();
				socket = null;
			}
		}

		@Override
		public void run()
		{
			super.run();

			if(socket != null)
			{
				socket.close();
				socket = null;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			try {
				// If the port cannot be bound, socket stays null and the loop only sleeps, so the
				// identity is cleared 3 seconds after start.
				socket = new DatagramSocket(52012);
				socket.setSoTimeout(500);
			} catch (SocketException e) {
				e.printStackTrace();
			}

			while(!stopped)
			{
				byte[] buf = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				boolean received = false;
				try {
					if(socket != null) {
						socket.receive(packet);
						received = true;
					} else {
						// No socket (the port was taken): wait as long as a receive would.
						Thread.sleep(500);
					}
				} catch (IOException | InterruptedException e) {
					received = false;
				}

				if(received)
				{
					// Trims the 1024-byte buffer to the bytes actually received.
					byte[] realPacket = Arrays.copyOf(buf, packet.getLength());
					feedPacket(DeviceHub.this, realPacket);
					lastReceived = new Date();
				}
				else if((System.currentTimeMillis() - lastReceived.getTime()) > 3000)
				{
					// No packet for more than 3 seconds: forget the device identity.
					serialNumber = "";
					deviceName = "";
				}
			}
		}
	}

	public ImagingSetting lookupResult(int mode, int focus)
	{
		return null;
	}

	/**
	 * A non-null result always counts as a change, even one equal to the current result; a null
	 * one clears it only when there is no task or the task is inactive. On a change the old task
	 * is released, a task is built from the new result, the header is given to the result, and
	 * MSG_PROBE_CHANGED carries the new result or null.
	 */
	public boolean updateResult(ImagingSetting result)
	{
		boolean changed = false;

		if(result != null)
		{
			currentResult = result;
			changed = true;
		}
		else
		{
			if(currentResult != null)
			{
				if(currentTask == null || !currentTask.isActive())
				{
					changed = true;
					currentResult = null;
					currentHeader = null;
				}
			}
		}

		if(changed)
		{
			// The old task is released (its connection closed) before the new result supplies its own.
			if(currentTask != null)
				currentTask.release();

			if(currentResult != null) {
				currentTask = currentResult.createTask();
				currentTask.hub = this;
				// A probe whose beacon told its Wi-Fi mode (ProbeInfo) speaks the NT protocol,
				// which alone can change that mode. The connector connects on its own ticks.
				if (currentHeader != null && currentTask instanceof ScanController) {
					WifiConnector connector = new WifiConnector(currentTask);
					connector.setFramer(new PacketFramer());
					((ScanController) currentTask).attach(connector);
					connector.startPolling();
				} else {
					currentTask.prepare();
				}
				currentResult.setInfo(currentHeader);
			} else {
				currentTask = null;
			}
		}

		if(changed)
		{
			Message msg = new Message();
			msg.what = MSG_PROBE_CHANGED;
			msg.obj = currentResult;
			dispatch(msg);
		}
		return changed;
	}

	/**
	 * obj is the current result, which may be null.
	 */
	public synchronized void postConnection(boolean connected)
	{
		int arg1 = 0;
		Message msg = new Message();
		if(connected)
			arg1 = 1;
		msg.what = MSG_CONNECTION_CHANGED;
		msg.arg1 = arg1;
		msg.obj = currentResult;
		dispatch(msg);
	}

	public void postReport(ScanReport report)
	{
		Message msg = new Message();
		msg.what = MSG_REPORT;
		msg.obj = report;
		dispatch(msg);
	}

	public void postGain(int gain)
	{
		Message msg = new Message();
		msg.what = MSG_GAIN;
		msg.arg1 = gain;
		dispatch(msg);
	}
	public void postDepth(int depth)
	{
		Message msg = new Message();
		msg.what = MSG_DEPTH;
		msg.arg1 = depth;
		dispatch(msg);
	}
	public void postSsid(String ssid)
	{
		Message msg = new Message();
		msg.what = MSG_SSID;
		msg.obj = ssid;
		dispatch(msg);
	}

	/**
	 * Each handler gets its own Message from its own pool with what, obj and arg1 copied; arg2 and
	 * data are not carried.
	 */
	private void dispatch(Message msg)
	{
		int i;
		for(i = 0; i < handlers.size(); i++)
		{
			Handler handler = handlers.get(i);
			Message cloned = handler.obtainMessage();
			cloned.what = msg.what;
			cloned.obj = msg.obj;
			cloned.arg1 = msg.arg1;
			handler.sendMessage(cloned);
		}
	}

	/**
	 * Always returns 32 bytes: each char keeps its low 8 bits, chars past the 32nd are dropped and
	 * the rest stay zero, so "AB" gives 0x41 0x42 and 30 zeros.
	 */
	public static byte[] toFixedBytes(String src)
	{
		byte[] result = new byte[32];

		char[] buf = src.toCharArray();
		for(int i = 0; i < buf.length; i++)
		{
			if (i < 32) {
				result[i] = (byte)(buf[i]);
			}
		}

		return result;
	}

	/**
	 * Static entry that lets the listener hand a datagram to the hub's private parser.
	 */
	public static void feedPacket(DeviceHub hub, byte[] packet)
	{
		hub.parseFrame(packet);
	}
}
