/*
 * Drives a scanning device over a ConnectionManager session in one of two wire formats, chosen by
 * attach: NT when the connection format is "NT", otherwise a 4-byte header format. Each outgoing
 * frame is built by getBuffer or getData from one-shot pending requests (channel, boost, Wi-Fi
 * mode, mode, probe) and a status packet. The status packet carries the requested gain, zoom and
 * ready state. Incoming status arrives through feedData or onFrame, which update running,
 * probeGain and probeZoom and post live changes to hub. writeData and onData turn image bytes into
 * RawImage reports, and both the status builders and the image filters read the countdown that
 * requestLive starts in delay.
 */
package com.selvitro.kit;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanController extends ImageSource implements NtConnection.NtListener {
	private int boostValue;
	private int wifiModeValue;
	private int modeValue;
	private int probeValue;
	/**
	 * Channel waiting to be sent; 0 or below means none, and the channel builders reset it to 0
	 * once they build it.
	 */
	public int pendingCommand;
	public boolean boostPending;
	private boolean wifiModePending;
	private boolean ntMode;
	private boolean modePending;

	public ScanController(){
		ntMode=false;
		retryCount = 0;
		session=null;
		probeValue=-1;
		boostPending=false;
	}

	/**
	 * Builds the 4-byte status packet for the non-NT format, starting 90, -91, the same header
	 * feedData accepts back; each call uses up one step of the delay countdown.
	 */
	private byte[] buildHeaderPacket(int frameIndex) {
		byte[] response = new byte[] { (byte) 90, (byte) -91, (byte) 0, (byte) 0 };
		if (this.delay > 0) {
			this.delay--;
		} else {
			// Once the countdown ends, ready follows the device-reported running state and bit 32
			// is set; while it runs, ready keeps the value requestLive gave it.
			this.ready = this.running;
			response[2] = (byte) (response[2] | 32);
		}
		if (this.ready) {
			response[2] = (byte) (response[2] | 128);
		}
		response[2] = (byte) (response[2] | (this.zoom & 3));
		// Maps gain (30..105) onto 0..127, rounded: 30 gives 0, 68 gives 64, 105 gives 127.
		// feedData applies the inverse.
		response[3] = (byte) ((response[3] | (((int) ((((((float) this.gain) - 30.0) / 75.0) * 127.0) + 0.5)) & 127)));
		return response;
	}

	/**
	 * Sends a pending channel once as 92, -59, channel, channel, and returns null when none is
	 * pending.
	 */
	private byte[] buildDfChannelPacket(int frameIndex) {
		if (this.pendingCommand <= 0) {
			return null;
		}
		byte[] response = new byte[] { (byte) 92, (byte) -59, (byte) this.pendingCommand, (byte) this.pendingCommand };
        // With a compound setting the fourth byte is 0 instead of a second copy of the channel.
        if (setting!=null && setting.isCompound()){
            response[3]=0;
        }
		this.pendingCommand = 0;
		return response;
	}

	/**
	 * NT channel command of 16 bytes; index 5 is set so that all bytes sum to a multiple of 256.
	 * For channel 1 the other bytes sum to 656, so index 5 gets 112 and the total is 768.
	 */
	private byte[] buildNtChannelPacket(int frameIndex) {
		int command = this.pendingCommand;
		if (command <= 0) {
			return null;
		}
		this.pendingCommand = 0;
		int[] response = new int[] { 85, 170, 255, 0, 16, 0, 129, 0, command, 0, 0, 0, 0, 0, 0, 0 };
		int checksum = 0;
		for (int i : response) {
			checksum += i;
		}
		response[5] = (0 - checksum) & 255;
		return ByteUtils.toByteArray(response);
	}

	/**
	 * Only the first connection is kept, and later calls change neither session nor ntMode; any
	 * format other than exactly "NT" selects the header packets.
	 */
	public void attach(ConnectionManager connection) {
		if (this.session==null){
			this.session=connection;
			if (connection.getFormat().equals("NT")){
				ntMode=true;
			} else {
				ntMode=false;
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// In NT mode enabling is ignored entirely, including the base-class state.
		if (isNtMode()){
			return;
		}
		super.setEnabled(enabled);
		// Enabling pushes the stored gain and zoom again and restarts the countdown with ready
		// false, so images are dropped for the next 8 status packets.
		if(enabled){
			setGain(this.setting.getGain());
			setZoom(this.setting.getZoom());
			requestLive(false);
		}
	}

	@Override
	public void writeData(byte[] data) {
		if (this.isIgnoringImages()) {
			return;
		}
		// A report is built only when feedBytes returns 2 or more; its zoom and gain are the
		// values the device reported, not the requested ones.
		if (this.decoder.feedBytes(data) >= 2) {
			RawImage report = new RawImage();
			report.captureTime = this.decoder.timestamp;
			report.imagingSetting = this.setting;
			report.rawData = this.decoder.getRawData();
			report.index = getZoom();
			report.gain = getGain();
			if (this.mode == 1) {
				report = RecordedSignal.fromFrame(report, getDepth());
			}
			if (hub != null) {
				hub.postReport(report);
			}
		}
	}

	@Override
	public void feedData(byte[] data){
		// Input shorter than 4 bytes, or not starting 90, -91, is ignored.
		if(data.length < 4||data[0]!=(byte)90||data[1]!=((byte)-91)) {
			return ;
		}
		boolean wasRunning=running;
		if((data[2]&128) !=0){
			running=true;
		} else {
			running=false;
		}
		probeZoom=(data[2]&3);
		// Inverse of the gain mapping in buildHeaderPacket: raw 64 gives 64/127*75+30+0.5 = 68.3,
		// truncated to 68.
		this.probeGain=(int)((float)(data[3]&127)/127.0*75.0+30.0+0.5);
		// setSilent and hub are told only when running changes, not on every status packet.
		if (wasRunning!=this.running){
			setSilent(running);
			if (hub!=null) {
				hub.postLive(running);
			}
		}
	}

	@Override
	public void release() {
		super.release();
		// session must already be set by attach or prepare.
		this.session.stopPolling();
	}

	@Override
	public void setChannel(int channel) {
		if (setting == null) {
			return;
		}
		// Channels 1..13 are always accepted; the listed higher channels only with a compound
		// setting, and 36 only with a compound setting in NT mode. Any other value leaves
		// pendingCommand unchanged.
		if (channel > 0 && channel <= 13) {
			this.pendingCommand = channel;
		} else if (this.setting.isCompound()) {
			if (channel == 40 || channel == 44 || channel == 48 ||
					channel == 149 || channel == 153 || channel == 157 ||
					channel==161 || channel==165) {
				this.pendingCommand = channel;
			}
			if (isNtMode() && channel == 36) {
				this.pendingCommand = channel;
			}
		}
	}

	@Override
	public int getGain() {
		// Returns the gain last reported by the device, which can differ from the requested gain
		// field.
		return this.probeGain;
	}

	@Override
	public boolean isActive() {
		if (session!=null){
			return session.isConnected();
		}
		return false;
	}

	@Override
	public void increaseGain() {
		// Stops at 105; the setting is written even when the gain is already at the limit.
		if (this.gain < 105) {
			this.gain++;
		}
		this.setting.setGain(this.gain);
	}

	@Override
	public void toggleFreeze() {
		// Asks for the opposite of the device-reported running state.
		requestLive(running==false);
	}

	@Override
	public void increaseZoom() {
		// Steps from the device-reported zoom; setZoom clamps the result to 0..3.
		setZoom(probeZoom + 1);
	}

	@Override
	public void prepare() {
		// A new ConnectionManager gets this object as its listener; connect runs before polling
		// starts.
		if (this.session == null) {
			this.session = new ConnectionManager(this);
		}
		this.session.connect();
		this.session.startPolling();
	}

	public byte[] buildStatusPacket(int frameIndex) {
		if (isNtMode()) {
			return buildNtStatusPacket(frameIndex);
		}
		return buildHeaderPacket(frameIndex);
	}

	@Override
	public void applyJson(JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			if (!json.isNull("gain")) {
				setGain(Integer.parseInt(json.getString("gain")));
			}
			if (!json.isNull("zoom")) {
				setZoom(Integer.parseInt(json.getString("zoom")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isLive() {
		return this.running;
	}

	@Override
	public boolean isNtMode() {
		return ntMode;
	}

	@Override
	public byte[] getData(int frameIndex) {
		byte[] commandPacket = buildCommandPacket(frameIndex);
		byte[] statusPacket = buildStatusPacket(frameIndex);
		return concat(commandPacket, statusPacket);
	}

	@Override
	public void stop() {
		super.stop();
		this.session.stopPolling();
	}

	@Override
	public int getZoom() {
		return this.probeZoom;
	}


	@Override
	public void onFrame(byte[] buffer) {
		// NT status frames are exactly 512 bytes. Unlike feedData, the gain is stored as received
		// with no rescaling, and setSilent is not called.
		if (buffer.length != 512) {
			return;
		}
		boolean oldRunning = this.running;
		int power = buffer[10] & 255 & 3;
		int gain = buffer[11] & 255 & 127;
		int zoom = buffer[12] & 255;
		if (power > 0) {
			this.running = true;
		} else {
			this.running = false;
		}
		this.probeZoom = zoom;
		this.probeGain = gain;
		if (oldRunning != this.running) {
			if (this.hub != null) {
				this.hub.postLive(this.running);
			}
		}
	}


	@Override
	public byte[] getBuffer(int frameIndex) {
		// The request builders return null when nothing is pending and clear their flag once they
		// build a packet, so each request goes out in one frame only.
		byte[] commandPacket = buildCommandPacket(frameIndex);
		byte[] statusPacket = buildStatusPacket(frameIndex);
		byte[] probePacket = buildProbePacket(frameIndex);
		byte[] modePacket = buildModePacket(frameIndex);
		byte[] boostPacket=buildBoostPacket(frameIndex);
		byte[] wifiModePacket=buildWifiModePacket(frameIndex);
		// Packets are joined in this order: Wi-Fi mode, boost, mode, probe, command, status.
		return concat(wifiModePacket,concat(boostPacket,
				concat(modePacket,
						concat(probePacket,
								concat(commandPacket, statusPacket)))));
	}
	public byte[] buildCommandPacket(int frameIndex) {
		if (isNtMode()) {
			return buildNtChannelPacket(frameIndex);
		}
		return buildDfChannelPacket(frameIndex);
	}


	private byte[] buildNtStatusPacket(int frameIndex) {
		// Odd frames are skipped unless a countdown is still running
		if (this.delay > 0 || frameIndex % 2 == 0) {
			if (this.delay > 0) {
				this.delay--;
			} else {
				this.ready = this.running;
			}
			// power carries the remaining countdown and mode the ready flag; intensity and
			// frequency are fixed at 1.
			int power = this.delay & 255;
			int mode = this.ready ? 1 : 0;
			int intensity = 1;
			int zoom = this.zoom & 3;
			int frequency = 1;
			int gain = this.gain & 255;
			int[] payload = new int[]{85, 170, 255, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, power, mode, intensity, gain, frequency, zoom, 0, 0, 0, 0};
			int checksum = 0;
			for (int i = 0; i < 24; i++) {
				checksum += payload[i];
			}
			// With delay 0, ready true, gain 50 and zoom 0 the other bytes sum to 587, so index 5
			// becomes 181 and the total is 768.
			payload[5] = (0 - checksum) & 255;
			return ByteUtils.toByteArray(payload);
		}
		return null;
	}

	public boolean isIgnoringImages() {
		// Images are dropped when the device is not running, or while the countdown runs with
		// ready false; onData applies the same test.
		return this.running == false || (this.delay > 0 && this.ready== false);
	}

	@Override
	public void onData(byte[] buffer) {
		if (!this.running || (!this.ready && this.delay > 0)) {
			return;
		}
		int BYTE_MASK = 255;

		// The block is 129 rows of 525 bytes. Row 0 is skipped, and each later row gives 512 bytes
		// after a 12-byte prefix, 65536 bytes in all. Row 128 ends at index 67723.
		if (buffer.length != 67725) {
			return;
		}
		ArrayList<Byte> data = new ArrayList<>();
		for (int y = 1; y <= 128; y++) {

			byte[] row = new byte[512];

			for (int x = 0; x < 512; x++) {
				row[x] = (byte) (buffer[(y * 525) + 12 + x] & BYTE_MASK);
			}
			ByteUtils.appendBytes(data, row, row.length);
		}
		RawImage imageData = new RawImage();
		// The timestamp is taken on receipt, whereas writeData uses the decoder's timestamp.
		imageData.captureTime = new Date();
		imageData.rawData = ByteUtils.toByteArray(data);
		imageData.index = getZoom();
		imageData.gain = getGain();
        imageData.imagingSetting=setting;
		if (this.mode == 1) {
			imageData = RecordedSignal.fromFrame(imageData, getDepth());
		}
		if (this.hub != null) {
			this.hub.postReport(imageData);
		}
	}
	public void setSilent(boolean mod){

	}
	public void setBoost(boolean val){
		// Boost, Wi-Fi mode and mode requests are kept only in NT mode and are sent once by their build
		// methods.
		if (!isNtMode()){
			return;
		}
		if (val){
			boostValue=1;
		} else {
			boostValue=0;
		}
		boostPending=true;
	}
	/**
	 * NT command 0xF2 with the boost flag at index 8, sent once per setBoost call. With boost on,
	 * the other bytes sum to 769, so the checksum is 255.
	 */
	public byte[] buildBoostPacket(int frameIndex){
		if (!boostPending){
			return null;
		}
		boostPending=false;
		int[] packet = new int[16];
		packet[0] = 0x55;   // Start byte
		packet[1] = 0xAA;   // Start byte
		packet[2]=0xFF;
		packet[3]=0x00;
		packet[4] = 0x10;   // Length
		packet[5] = 0;
		packet[6] = 0xF2;
		packet[8] = (byte)(boostValue&255);   // Data

		int checksum = 0x00;
		for (int i = 0; i < packet.length; i++) {
			checksum += packet[i];
		}
		checksum = (0 - checksum) & 255;
		packet[5] = checksum;
		byte[] data= ByteUtils.toByteArray(packet);
		return data;
	}
	@Override
	public void setZoom(int zoom) {
		// Clamps to 0..3, so -1 becomes 0 and 5 becomes 3; setting must not be null.
		if (zoom < 0) {
			zoom = 0;
		}
		if (zoom > 3) {
			zoom = 3;
		}
		this.zoom = zoom;
		this.setting.setZoom(zoom);
	}

	@Override
	public void requestLive(boolean live) {
		// Restarts an 8-packet countdown during which status packets carry this ready value; after
		// it, ready follows running.
		this.ready = live;
		this.delay = 8;
	}

	@Override
	public void setGain(int gain) {
		int constrainedValue;
		// Clamps to 30..105, the range of the gain mapping in buildHeaderPacket: 20 becomes 30 and
		// 120 becomes 105.
		if (gain > 105) {
			constrainedValue = 105;
		} else {
			constrainedValue = 30;
			if (gain >= 30) {
				constrainedValue = gain;
			}
		}
		this.gain = constrainedValue;
		this.setting.setGain(this.gain);
	}

	@Override
	public void decreaseGain() {
		// Stops at 30; the setting is written even at the limit.
		if (this.gain > 30) {
			this.gain--;
		}
		this.setting.setGain(this.gain);
	}

	@Override
	public void decreaseZoom() {
		setZoom(probeZoom - 1);
	}

	public void setWifiMode(int value) {
		if (!isNtMode()) {
			return;
		}
		wifiModeValue = value;
		wifiModePending=true;
	}
	public void setMode(boolean value) {
		if (!isNtMode()) {
			return;
		}
		if (value) {
			modeValue =1;
		} else {
			modeValue = 0;
		}
		modePending = true;
	}
	/**
	 * NT command 0x82 carrying the low byte of the Wi-Fi mode value, sent once per setWifiMode
	 * call.
	 */
	public byte[] buildWifiModePacket(int frameIndex){
		if(!wifiModePending){
			return null;
		}
		wifiModePending=false;
		int[] packet = new int[16];
		packet[0] = 0x55;   // Start byte
		packet[1] = 0xAA;   // Start byte
		packet[2]=0xFF;
		packet[3]=0x00;
		packet[4] = 0x10;   // Length
		packet[5] = 0;
		packet[6] = 0x82;
		packet[8] = (byte)(wifiModeValue &255);   // Data
		int checksum = 0x00;
		for (int i = 0; i < packet.length; i++) {
			checksum += packet[i];
		}
		checksum = (0 - checksum) & 255;
		packet[5] = checksum;
		byte[] data= ByteUtils.toByteArray(packet);
		return data;
	}
	/**
	 * NT command 0x84 carrying the 1 or 0 from setMode, sent once per call.
	 */
	public byte[] buildModePacket(int frameIndex){
		if (!modePending){
			return null;
		}
		modePending=false;
		int[] packet = new int[16];
		packet[0] = 0x55;   // Start byte
		packet[1] = 0xAA;   // Start byte
		packet[2]=0xFF;
		packet[3]=0x00;
		packet[4] = 0x10;   // Length
		packet[5] = 0;
		packet[6] = 0x84;
		packet[8] = (byte)(modeValue &255);   // Data
		int checksum = 0x00;
		for (int i = 0; i < packet.length; i++) {
			checksum += packet[i];
		}
		checksum = (0 - checksum) & 255;
		packet[5] = checksum;
		byte[] data= ByteUtils.toByteArray(packet);
		return data;
	}
	/**
	 * A negative value means no probe request; unlike the other request setters, this one works in
	 * either format.
	 */
	public void setProbe(int value) {
		probeValue=value;
	}
	/**
	 * NT command 0x85 carrying the low byte of probeValue; resetting probeValue to -1 afterwards
	 * makes the request one-shot.
	 */
	public byte[] buildProbePacket(int frameIndex){
		if (probeValue<0){
			return null;
		}
		int[] packet = new int[16];
		packet[0] = 0x55;   // Start byte
		packet[1] = 0xAA;   // Start byte
		packet[2]=0xFF;
		packet[3]=0x00;
		packet[4] = 0x10;   // Length
		packet[5] = 0;
		packet[6] = 0x85;
		packet[8] = (byte)(probeValue &255);   // Data

		int checksum = 0x00;
		for (int i = 0; i < packet.length; i++) {
			checksum += packet[i];
		}
		checksum = (0 - checksum) & 255;
		packet[5] = checksum;
		byte[] data= ByteUtils.toByteArray(packet);
		probeValue=-1;
		return data;
	}

	/**
	 * Gain and zoom as last reported by the device, set by feedData or onFrame.
	 */
	public int probeGain;
	public int probeZoom;
	public boolean ready;
	/**
	 * Requested gain (30..105) and zoom (0..3), sent in status packets and mirrored into setting.
	 */
	public int gain;
	public int zoom;
	public ConnectionManager session = null;
	public boolean running;
	/**
	 * Status packets left before ready follows running again; requestLive sets it to 8.
	 */
	public int delay;
	public int retryCount;

	@Override
	public void onToggle(boolean connected) {
		// hub hears about every connection change, disconnects included.
		if (hub != null) {
			hub.postConnection(connected);
		}
		if (connected) {
			// On connect, the zoom and gain stored in the setting are applied again.
			setZoom(this.setting.zoom);
			setGain(this.setting.gain);
		}
	}
}
