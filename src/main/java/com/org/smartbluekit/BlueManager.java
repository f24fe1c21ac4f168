/*
 * Keeps one shared Bluetooth LE manager that finds back-fat meters and ear-tag readers by name
 * prefix, opens GATT links to them, switches on their state notifications and turns their readings
 * into strings for registered observers. getInstance creates or rebinds the shared instance,
 * registerObserver adds listeners, and scanForDevice runs a timed LE scan whose callback fills
 * mBlueDevices through addDevice. connectDevice opens a link, and mBleCallback handles the rest:
 * it moves a device into connectedDeviceList when the link comes up and starts service discovery.
 * It then writes the ear-tag and back-fat notification descriptors one after the other, and on a
 * state notification it reads the depth or tag characteristic. The callbacks and the public
 * methods share mBlueDevices, connectedDeviceList, Observers, supportDevices and scanIndex.
 */
package com.org.smartbluekit;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlueManager {
    /**
     * Request code passed with the location permission request in checkGPS; the result goes to the
     * activity's onRequestPermissionsResult under this code.
     */
    private final int REQUEST_LOCATION_PERMISSION = 1001;
    /**
     * 扫描设备类型
     */
    public static byte BFM=0x1;//背膘仪
    /**
     * 0x10 does not overlap BFM's 0x1, so scanForDevice can test each flag with a bitwise AND.
     * Passing 0x11 selects both families. A value with neither bit leaves supportDevices as the
     * previous scan set it, or null before any scan.
     */
    public static byte LET=0x10;//耳标

    /**
     * Created lazily by getInstance and never set back to null in this class.
     */
    private static BlueManager instance = null;
    /**
     * Resolved by initialize from the constructor's context only; a later context passed to
     * getInstance does not resolve the manager or adapter again.
     */
    private BluetoothManager mBluetoothManager = null;
    /**
     * Used by scanForDevice, cancelScan and connectDevice; stays null when initialize finds no
     * adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Devices found by the current scan, in discovery order, one per MAC. scanForDevice empties it
     * and addDevice appends to it. connectDevice looks devices up here by MAC, and the GATT
     * callbacks look them up by Gatt object.
     */
    private List<BlueDevice> mBlueDevices= new ArrayList<BlueDevice>();
    /**
     * Holds the same BlueDevice objects as mBlueDevices once their link reaches STATE_CONNECTED,
     * and loses them on STATE_DISCONNECTED. It keeps them after a new scan clears mBlueDevices.
     * The GATT callbacks search it first and fall back to mBlueDevices.
     */
    private List<BlueDevice> connectedDeviceList= new ArrayList<BlueDevice>();
    /**
     * Delay of each posted timeout runnable; scanForDevice explains how overlapping scans extend
     * the total.
     */
    private static final long SCANNING_TIMEOUT = 2 * 1000; /* 2 seconds */
    private static final int RSSI_UPDATE_TIME_INTERVAL = 1500; /* milliseconds */
    /**
     * Back-fat meter service. Its state characteristic (ff1d) sends notifications, and the depth
     * characteristic (ff1e) is read once the state reports BACKFAT_STATE_CONFIRMED.
     */
    private static final UUID BACKFATPROFILE_SERV_UUID = UUID.fromString("0000ff1b-0000-1000-8000-00805f9b34fb"); //service for BackFact
    private static final UUID BACKFAT_CHAR_REV_UUID = UUID.fromString("0000ff1c-0000-1000-8000-00805f9b34fb");
    private static final UUID BACKFAT_CHAR_STATE_UUID = UUID.fromString("0000ff1d-0000-1000-8000-00805f9b34fb");
    private static final UUID BACKFAT_CHAR_DEPTH_UUID = UUID.fromString("0000ff1e-0000-1000-8000-00805f9b34fb");
    /**
     * Ear-tag service. Its state characteristic (ff18) sends notifications, and the ID
     * characteristic (ff19) is read once the state reports EARTAG_STATE_YET.
     */
    private static final UUID EARTAGPROFILE_SERV_UUID = UUID.fromString("0000ff16-0000-1000-8000-00805f9b34fb");
    private static final UUID EARTAG_CHAR_REV_UUID = UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb"); // char for earTag
    private static final UUID EARTAG_CHAR_STATE_UUID = UUID.fromString("0000ff18-0000-1000-8000-00805f9b34fb");
    private static final UUID EARTAG_CHAR_ID_UUID = UUID.fromString("0000ff19-0000-1000-8000-00805f9b34fb");

    private final String version="1.6.1";
    private static final int ENABLE_BT_REQUEST_ID = 1;
    /**
     * State bytes from the ear-tag state characteristic; onEartagStateChanged maps them to names.
     */
    private static final byte EARTAG_STATE_NULL = 0x00;
    private static final byte EARTAG_STATE_SCANNING = 0x01;
    private static final byte EARTAG_STATE_YET = 0x02;

    /**
     * State bytes from the back-fat state characteristic. onBackfatStateChanged maps them to
     * names, and any byte it does not know also gets the BACKFAT_STATE_NULL name.
     */
    private static final byte BACKFAT_STATE_NULL = 0x10;
    private static final byte BACKFAT_STATE_SCANNING = 0x11;
    private static final byte BACKFAT_STATE_YET = 0x12;
    private static final byte BACKFAT_STATE_CONFIRMED = 0x13;

    /**
     * Name prefixes a scanned device's name must start with. While this is null or empty, every
     * device that has a name is accepted.
     */
    private String [] supportDevices;
    private int scanIndex = 0;
    /**
     * new Handler() binds to the looper of the thread that builds the instance, so the scan
     * timeouts run on that thread.
     */
    private Handler mHandler = new Handler();;

    /**
     * scanForDevice casts this to Activity, so scanning needs an Activity here. getInstance swaps
     * it when a different context is passed.
     */
    protected Context context;
    /**
     * Passes adapter on/off changes to every observer as onManagerBLEAvailable. STATE_TURNING_OFF
     * and the turning-on states send nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every received intent goes to PushAutoTrackHelper.onBroadcastReceiver before it is
            // handled here.
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

            final String action = intent.getAction();


            // makeFilter registers only ACTION_STATE_CHANGED, so this switch sees that action
            // alone.
            switch(action){
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default of 0 matches none of the cases below, so an intent without the
                    // extra sends nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            for(BlueManagerCallback observer:Observers)
                            {
                                observer.onManagerBLEAvailable(false);
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF: break;
                        case BluetoothAdapter.STATE_ON:

                            for(BlueManagerCallback observer:Observers)
                            {
                                observer.onManagerBLEAvailable(true);
                            }
                            break;
                        default: break;
                    }
                    break;
            }
        }
    };
    /**
     * Each method is called once for every registered observer, in registration order. The string
     * arguments come from getBackfact, getTagRead and the two state mappers.
     */
    public interface BlueManagerCallback {

        /**
         * Sent when a link reaches STATE_CONNECTED, before service discovery starts.
         */
        void onManagerDeviceConnected(BlueDevice device);

        void onManagerBLEAvailable(boolean avail);

        /**
         * Sent on STATE_DISCONNECTING, or on STATE_DISCONNECTED for a device that never reached
         * connectedDeviceList.
         */
        void onManagerDeviceConnectFailed(BlueDevice device);

        /**
         * Receives a copy of mBlueDevices each time a new MAC is added, or an empty list when a
         * scan ends with nothing found.
         */
        void onManagerDevicesFound(List<BlueDevice> list);

        /**
         * depth is two unsigned bytes joined as "a/b"; see getBackfact.
         */
        void onBackFatWithDevice(BlueDevice device,String depth);

        void onManagerDeviceDisconnected(BlueDevice device);

        /**
         * tag has the form "NNN-NNNNNNNNNNNN"; see getTagRead.
         */
        void onEarTagWithDevice(BlueDevice device,String tag);

        /**
         * state is one of the constant names produced by onEartagStateChanged or
         * onBackfatStateChanged.
         */
        void onScanStateWithDevice(BlueDevice device,String state);
    }
    /**
     * Keeps registration order; registerObserver rejects an observer already present by identity.
     */
    protected ArrayList<BlueManagerCallback> Observers;

    protected BlueManager(Context context) {
        this.context = context;
        this.Observers = new ArrayList<BlueManagerCallback>();
        // The receiver registered here is removed only by clear(), which getInstance also calls
        // when it replaces the context. clear() swallows the exception thrown when the receiver is
        // not registered, so calling it twice is harmless.
        context.registerReceiver(mReceiver, makeFilter());
        // Runs after context is assigned, because it reads the Bluetooth system service from that
        // context. Its false result is ignored, so on hardware without Bluetooth mBluetoothAdapter
        // stays null.
        initialize();
    }

    /**
     * On the first call a null context returns null. A later, different context (the Activity that
     * replaced a finished one) takes the place of the held one, and the state receiver moves to it.
     */
    public static synchronized BlueManager getInstance(Context context){
       if(instance==null&&context!=null) {
            instance = new BlueManager(context);
        }
       else if(instance!=null&&context!=null&&context!=instance.context) {
            // The receiver is unregistered from the old context before the field is replaced. In
            // the reverse order, clear would try the new context and leave the old registration in
            // place.
            instance.clear();
            instance.context = context;
            context.registerReceiver(instance.mReceiver, instance.makeFilter());
        }
        // With a null context and an existing instance, that instance is returned unchanged.
        return instance;
    }

    /**
     * The duplicate check compares identity, not equals. checkBlue then reports availability to
     * every observer, so those already registered get the answer again.
     */
    public void registerObserver(BlueManagerCallback observer)
    {
        if (observer == null) return;
        for(BlueManagerCallback o : Observers)
            if(o == observer)
                return;
        this.Observers.add(observer);
        checkBlue();
    }

    /**
     * The loop breaks right after the removal, so the for-each iterator never advances over the
     * changed list.
     */
    public void deregisterObserver(BlueManagerCallback observer)
    {
        if (observer == null) return;
        for(BlueManagerCallback o : Observers)
            if(o == observer) {
                this.Observers.remove(observer);
                break;
            }
        return;
    }
    /**
     * Builds a new list that keeps the first entry for each MAC in list order. Entries A(mac1),
     * B(mac2), C(mac1) give [A, B]. Callers can change the result without touching
     * connectedDeviceList.
     */
    public List<BlueDevice> getConnectedDeviceList(){
        List<BlueDevice> mDevices=new ArrayList<>();
        for (int i=0;i<connectedDeviceList.size();i++){
            BlueDevice device=connectedDeviceList.get(i);
            boolean hasDevice=false;
            for (BlueDevice mDevice:mDevices){
                if (mDevice.getDeviceMAC().equals(device.getDeviceMAC())){
                    hasDevice=true;
                }
            }
            if (!hasDevice){
                mDevices.add(device);
            }
        }
        return mDevices;
    }
    /**
     * Only the receiver is dropped; observers, both device lists and any open GATT links stay as
     * they are.
     */
    public void clear(){
        try {
            context.unregisterReceiver(mReceiver);
        }
        catch (Exception e){}
    }
    public void scanForDevice(int supportType)
    {

        // May open location settings or request permissions, but the scan below starts whatever
        // the outcome.
        checkGPS((Activity) context);
        // Each scan reports its devices from scratch; connectedDeviceList is left untouched.
        mBlueDevices.clear();

        // With supportType 0x11 both tests pass and all six prefixes apply; a single flag picks
        // one family.
        if((supportType&BFM)>0&&(supportType&LET)>0){
            supportDevices=new String[]{"BFM-1A","BFM-1C","BFM-2","BFMeter","LET-1A","TagReader"};
        }
        else if((supportType&BFM)>0){
            supportDevices=new String[]{"BFM-1A","BFM-1C","BFM-2","BFMeter"};
        }
        else if((supportType&LET)>0){
            supportDevices=new String[]{"LET-1A","TagReader"};
        }
        // scanIndex counts pending timeouts. Every call starts the LE scan again (callers cancel it
        // first), and every call posts another 2 s timeout. The scan stops when the last timeout
        // fires. For example, calls at t=0 and t=1 s stop the scan at t=3 s.
        mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
        scanIndex++;
        addScanningTimeout();
   }

    /**
     * Stops the legacy LE scan started with the same callback; the last scan timeout also calls
     * this.
     */
    public void cancelScan()
    {
        mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
    }

    /**
     * Assigned in the instance initializer below. That initializer runs before the constructor
     * body, so the callback is set before scanForDevice can use it.
     */
    private BluetoothAdapter.LeScanCallback mDeviceFoundCallback;
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            BlueDevice bdev = new BlueDevice();
            if(device.getName()!=null){
                if (supportDevices!=null&&supportDevices.length>0){
                    for (String mName:supportDevices){
                        if (device.getName().startsWith(mName)){
                            addDevice(bdev, device, result.getRssi());
                        }
                    }
                }
                else{
                    addDevice(bdev, device, result.getRssi());

                }
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    {
        // Devices without a name are dropped. Each advertisement of an accepted device calls
        // addDevice with a fresh BlueDevice, which is discarded when its MAC is already listed.
        // The stored entry therefore keeps the RSSI of its first sighting.
        mDeviceFoundCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi,
                                         byte[] scanRecord) {
                        BlueDevice bdev = new BlueDevice();
                        if(device.getName()!=null){
                            if (supportDevices!=null&&supportDevices.length>0){
                                for (String mName:supportDevices){
                                    if (device.getName().startsWith(mName)){
                                        addDevice(bdev, device, rssi);
                                    }
                                }
                            }
                            else{
                                addDevice(bdev, device, rssi);

                            }
                        }

                    }
                };
    }

    /**
     * The caller's object is replaced by the scanned instance with the same MAC. That way the Gatt
     * handle and the connected flag land on the object the GATT callbacks search for.
     */
    public boolean connectDevice(BlueDevice device)
    {
        for(BlueDevice bdev:mBlueDevices)
        {
            if(bdev.getDeviceMAC().equals(device.getDeviceMAC())){
                device=bdev;
            }
        }
        // Without an adapter, false is returned and no GATT attempt is made.
        if(mBluetoothAdapter == null || device == null) return false;
        if(device.isConnected()) return true;
        final BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(device.getDeviceMAC());
        if(d == null) return false;
        // autoConnect false makes a direct connection attempt now. TRANSPORT_LE asks for an LE
        // link on dual-mode devices. The result arrives in mBleCallback.onConnectionStateChange.
        device.setGatt(d.connectGatt(context, false, mBleCallback, BluetoothDevice.TRANSPORT_LE));
        // The device is marked connected as soon as the request is made, before STATE_CONNECTED
        // arrives. A second call then returns true without reconnecting, until STATE_DISCONNECTED
        // clears the mark.
        device.setConnected(true);
        return true;
    }
    /**
     * Acts only when the adapter is missing or off. The user's answer comes back to the activity's
     * onActivityResult under REQUEST_ENABLE_BT.
     */
    public void openBleSetting(Activity activity){
        if (!checkBleHardwareAvailable()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            Toast.makeText(context,"蓝牙正在打开，建议允许应用操作",Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * A device that holds its own Gatt is disconnected directly. Otherwise its MAC is looked up in
     * connectedDeviceList, then in mBlueDevices, and the first match is disconnected only if it is
     * flagged connected. Closing the Gatt, the observer callbacks and the list removal all happen
     * later, when STATE_DISCONNECTED arrives.
     */
    public void disconnectDevice(BlueDevice device)
    {
        if(device==null)return;
        if(device.getGatt()==null){
            for(BlueDevice bDevice:connectedDeviceList)
            {
                if(bDevice.getDeviceMAC().equals(device.getDeviceMAC())){
                    if(!bDevice.isConnected())return;
                    bDevice.getGatt().disconnect();
                    return;
                }
            }
            for(BlueDevice bDevice:mBlueDevices)
            {
                if(bDevice.getDeviceMAC().equals(device.getDeviceMAC())){
                    if(!bDevice.isConnected())return;
                    bDevice.getGatt().disconnect();
                    return;
                }
            }
        }
        else {
            device.getGatt().disconnect();
        }
    }
    /**
     * Only sends disconnect requests; each device leaves connectedDeviceList when its
     * STATE_DISCONNECTED callback runs.
     */
    public void disconnectAllDevice(){
        if(connectedDeviceList.size()>0){
            for(BlueDevice device:connectedDeviceList){
                disconnectDevice(device);
            }
        }
    }
    /**
     * Returns true only when an adapter exists and is enabled; a missing service or adapter counts
     * as unavailable.
     */
    private boolean checkBleHardwareAvailable() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(manager == null)
            return false;

        BluetoothAdapter adapter = manager.getAdapter();
        if(adapter == null)
            return false;

        return adapter.isEnabled();
    }

    private boolean isBtEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(manager == null)
            return false;

        BluetoothAdapter adapter = manager.getAdapter();
        if(adapter == null)
            return false;

        return adapter.isEnabled();
    }
    /**
     * Used by both the constructor and getInstance, so the receiver hears only adapter state
     * changes.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
    private void bleMissing() {
        Toast.makeText( context, context.getString (R.string.ble_not_supported), Toast.LENGTH_LONG).show();
    }

    private void btDisabled() {
        Toast.makeText( context, context.getString (R.string.ble_not_open), Toast.LENGTH_LONG).show();
    }

    /**
     * Each call posts its own runnable, and every runnable lowers the shared count. Only a
     * runnable that brings the count to zero or below stops the scan. The empty-list notice is
     * sent only then, because found devices were already reported one by one in addDevice.
     */
    private void addScanningTimeout() {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                scanIndex--;
                if (scanIndex<=0){
                    cancelScan();
                    if (mBlueDevices.size() == 0) {
                        for(BlueManagerCallback observer:Observers)
                        {
                            observer.onManagerDevicesFound(new ArrayList<BlueDevice>());
                        }
                    }
                }
            }
        };
        mHandler.postDelayed(timeout, SCANNING_TIMEOUT);
    }
    /**
     * The field null checks let a repeated call reuse the values already resolved.
     */
    private boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * Reports true only when the adapter is on and ACCESS_COARSE_LOCATION is granted; every
     * observer gets the same answer.
     */
    private void checkBlue(){
        if (checkBleHardwareAvailable()){
            for(BlueManagerCallback observer:Observers){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    observer.onManagerBLEAvailable(true);
                }else {
                    observer.onManagerBLEAvailable(false);
                }

            }

        }
        else {
            for(BlueManagerCallback observer:Observers)
            {
                observer.onManagerBLEAvailable(false);
            }
        }
    }
    /**
     * Starts discovery on every device in mBlueDevices that is flagged connected and has a Gatt,
     * not only the one just connected. Devices held only in connectedDeviceList after a rescan are
     * skipped.
     */
    private void startServicesDiscovery(){
        if(mBlueDevices.size()>0){
            for(BlueDevice device:mBlueDevices){
                if(device.isConnected()){
                    if(device.getGatt()!=null){
                        device.getGatt().discoverServices();
                    }
                }
            }
        }

    }
    /**
     * The loop compares each stored MAC with the new one and appends only on reaching the last
     * index without a match. With stored [A, B] and new C, i=0 and i=1 miss, and C is added at
     * i=1. The list then has three entries, so i=2 compares C with itself and the break ends the
     * loop.
     */
    private void addDevice(BlueDevice device, BluetoothDevice btDev, int rssi) {
        device.setDeviceType(btDev.getName());
        device.setDeviceMAC(btDev.getAddress());
        // RSSI is stored as a decimal string, for example -67 becomes "-67".
        device.setDeviceRSSI(rssi+"");
        device.setConnected(false);
        if(mBlueDevices.size()>0){
            for(int i=0;i<mBlueDevices.size();i++){
                if(mBlueDevices.get(i).getDeviceMAC().equals(btDev.getAddress()))break;
                if(i==mBlueDevices.size()-1){
                    mBlueDevices.add(device);
                    List<BlueDevice> ds = new ArrayList<BlueDevice>();
                    ds.addAll(mBlueDevices);
                    for(BlueManagerCallback observer:Observers) {
                        observer.onManagerDevicesFound(ds);
                    }
                }
            }
        }
        else{
            // The first device of a scan goes straight in, and observers get a one-entry copy.
            mBlueDevices.add(device);
            List<BlueDevice> ds = new ArrayList<BlueDevice>();
            ds.addAll(mBlueDevices);
            for(BlueManagerCallback observer:Observers) {
                observer.onManagerDevicesFound(ds);
            }
        }
    }
    // Request status notifications for the specified characteristic from that remote device
    private boolean setNotificationForCharacteristic(BluetoothGatt theGatt, BluetoothGattCharacteristic thisCharacteristic, boolean enabled) {
        // Returns true only when the descriptor write was queued. A characteristic without the
        // configuration descriptor returns false, even though local notification was switched.
        boolean success = false;
        if((mBluetoothAdapter == null) || (theGatt == null) || (thisCharacteristic == null))
        {
            return false;
        }

        /* 1. Enable notifications locally */
        theGatt.setCharacteristicNotification(thisCharacteristic, enabled);

        /* 2. Enable notifications remotely */
        UUID uuid_notification = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // 0x2902 is the standard Client Characteristic Configuration descriptor; writing it tells
        // the peripheral to start or stop sending notifications.
        BluetoothGattDescriptor descriptor = thisCharacteristic.getDescriptor(uuid_notification);
        if(descriptor != null)
        {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write finishes asynchronously, in mBleCallback.onDescriptorWrite, which
            // continues the notification chain.
            success = theGatt.writeDescriptor(descriptor);
        }else success = false;

        return success;
    }


    /**
     * Observers are called from the threads that deliver these callbacks, except where
     * onServicesDiscovered moves its work to a new thread.
     */
    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                // A device with this MAC is first rebound to the new gatt, so the identity check
                // below matches it. Only the first matching device is flagged, reported and added
                // to connectedDeviceList.
                for(BlueDevice d : mBlueDevices) {
                    if (d.getDeviceMAC().equals(gatt.getDevice().getAddress())){
                        d.setGatt(gatt);
                    }
                    if (gatt != d.getGatt()) continue;
                    d.setConnected(true);
                    for(BlueManagerCallback cb : Observers) {
                        cb.onManagerDeviceConnected(d);
                    }
                    connectedDeviceList.add(d);
                    break;
                }
                // Discovery continues the setup; onServicesDiscovered then switches on the
                // notifications.
                startServicesDiscovery();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTING)
            {
                // A link that starts closing is reported as a failed connection and unflagged; its
                // Gatt stays open until STATE_DISCONNECTED.
                for(BlueDevice d : mBlueDevices) {
                    if (gatt != d.getGatt()) continue;
                    d.setConnected(false);
                    for(BlueManagerCallback cb : Observers) {
                        cb.onManagerDeviceConnectFailed(d);
                    }
                    break;
                }

            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Boolean hasDevice = false;
                // Devices are matched by MAC and rebound to this gatt before the identity check. A
                // match is then closed, reported and removed. The break right after the removal
                // keeps the iterator from being used again.
                for(BlueDevice d : connectedDeviceList) {
                    if (d.getDeviceMAC().equals(gatt.getDevice().getAddress())){
                        d.setGatt(gatt);
                    }
                    if (gatt != d.getGatt()) continue;
                    hasDevice = true;
                    d.setConnected(false);
                    gatt.close();
                    for(BlueManagerCallback cb : Observers) {
                        cb.onManagerDeviceDisconnected(d);
                    }
                    connectedDeviceList.remove(d);
                    break;
                }
                // A link that never came up (the attempt failed or timed out) is closed as well,
                // and its device, marked connected by connectDevice, can be connected again.
                if (!hasDevice) {
                    for(BlueDevice d : mBlueDevices) {
                        if (gatt != d.getGatt()) continue;
                        d.setConnected(false);
                        for(BlueManagerCallback cb : Observers) {
                            cb.onManagerDeviceConnectFailed(d);
                        }
                        break;
                    }
                    gatt.close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // The work runs on a new thread that sleeps 300 ms before the first descriptor write;
            // gatt and status are taken from the callback.
            Thread thread=new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        BluetoothGattCharacteristic charTagState = getTagStateCharacteristic(gatt);
                        // Without an ear-tag service (a back-fat meter) the chain starts at its second link.
                        if (charTagState == null) onDescriptorWrite(gatt, null, status);
                        // With a null characteristic this returns false, so back-fat-only devices
                        // stop here. Otherwise a queued write marks the device as an ear-tag
                        // reader, using the connectedDeviceList entries if any match and
                        // mBlueDevices if none do.
                        if (setNotificationForCharacteristic(gatt, charTagState, true)){
                            Boolean isCallback = false;
                            for(BlueDevice d : connectedDeviceList){
                                if(gatt==d.getGatt()){
                                    d.setFunctionEarTagReader(true);
                                    isCallback=true;
                                }
                            }
                            if (isCallback){
                                return;
                            }
                            for (BlueDevice d:mBlueDevices){
                                if(gatt==d.getGatt()){
                                    d.setFunctionEarTagReader(true);
                                }
                            }
                        }
                    }
                }
            });
            // The thread is passed to AsynchronousInstrumentation.threadStart rather than started
            // with start() here.
            AsynchronousInstrumentation.threadStart(thread);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // Reached after the reads issued in onCharacteristicChanged. For each observer the
            // device is found in connectedDeviceList first and in mBlueDevices if absent, and the
            // value is decoded again for each observer. Failed reads and other UUIDs are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(characteristic.getUuid().equals(BACKFAT_CHAR_DEPTH_UUID)){
                    for (BlueManagerCallback cb : Observers) {
                        Boolean isCallback = false;
                        // The labeled break leaves only the device loop, the same as a plain break
                        // here.
                        For:
                        for (BlueDevice d : connectedDeviceList) {
                            if (gatt == d.getGatt()) {
                                cb.onBackFatWithDevice(d,getBackfact(characteristic));
                                isCallback = true;
                                break For;
                            }
                        }
                        if (!isCallback) {
                            for (BlueDevice d : mBlueDevices) {
                                if (gatt == d.getGatt()) {
                                    cb.onBackFatWithDevice(d, getBackfact(characteristic));
                                    break;
                                }
                            }
                        }
                    }
                }
                else if(characteristic.getUuid().equals(EARTAG_CHAR_ID_UUID)){
                    for (BlueManagerCallback cb : Observers) {
                        Boolean isCallback = false;
                        For:
                        for (BlueDevice d : connectedDeviceList) {
                            if (gatt == d.getGatt()) {
                                cb.onEarTagWithDevice(d,getTagRead(characteristic));
                                isCallback = true;
                                break For;
                            }
                        }
                        if (!isCallback) {
                            for (BlueDevice d : mBlueDevices) {
                                if (gatt == d.getGatt()) {
                                    cb.onEarTagWithDevice(d, getTagRead(characteristic));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every observer first hears the state for each device on this gatt. The state byte
            // then decides on one follow-up read, whose value arrives in onCharacteristicRead.
            final byte [] data = characteristic.getValue();
            for(BlueManagerCallback cb : Observers) {
                boolean isCallback = false;
                // Unlike the read path, this loop does not stop at the first match, so every
                // connectedDeviceList entry sharing this gatt gets a callback.
                for (BlueDevice d : connectedDeviceList) {
                    if (gatt == d.getGatt()) {
                        isCallback = true;
                        if (characteristic.getUuid().equals(EARTAG_CHAR_STATE_UUID))
                        {
                            // Only the first byte of the notification is mapped to a state name.
                            onEartagStateChanged(cb, d, data[0]);
                        }
                        else if (characteristic.getUuid().equals(BACKFAT_CHAR_STATE_UUID)) {
                            onBackfatStateChanged(cb, d, data[0]);
                        }
                    }
                }
                if (!isCallback) {
                    for (BlueDevice d : mBlueDevices) {
                        if (gatt == d.getGatt()) {
                            if (characteristic.getUuid().equals(EARTAG_CHAR_STATE_UUID))
                            {
                                onEartagStateChanged(cb, d, data[0]);
                            }
                            else if (characteristic.getUuid().equals(BACKFAT_CHAR_STATE_UUID)) {
                                onBackfatStateChanged(cb, d, data[0]);
                            }
                        }
                    }
                }
            }

            // These tests look at data[0] whatever characteristic changed. The two state families
            // have disjoint values, so 0x13 can only be back-fat confirmed and 0x02 only ear-tag
            // YET.
            if(data[0] == BACKFAT_STATE_CONFIRMED)
            {
                BluetoothGattService serv = gatt.getService(BACKFATPROFILE_SERV_UUID);
                BluetoothGattCharacteristic charBk = serv.getCharacteristic(BACKFAT_CHAR_DEPTH_UUID);
                gatt.readCharacteristic(charBk);
            }
            else if(data[0] == EARTAG_STATE_YET)
            {
                BluetoothGattService serv = gatt.getService(EARTAGPROFILE_SERV_UUID);
                BluetoothGattCharacteristic charEr = serv.getCharacteristic(EARTAG_CHAR_ID_UUID);
                gatt.readCharacteristic(charEr);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Notifications are enabled in a chain. onServicesDiscovered writes the ear-tag state
            // descriptor first, and only after that write completes is the back-fat descriptor
            // written. Android GATT accepts one pending operation per connection, so a second
            // writeDescriptor issued earlier would return false. The back-fat descriptor's own
            // write ends the chain.
            BluetoothGattCharacteristic charBackFact = getBackFactCharacteristic(gatt);
            // The write on the back-fat descriptor itself ends the chain here, so it is not
            // written again.
            if (descriptor != null && descriptor.getCharacteristic() == charBackFact) return;
            // When the device has no back-fat service, charBackFact is null and this returns
            // false, so the chain stops after the ear-tag write.
            if (setNotificationForCharacteristic(gatt, charBackFact, true)){
                // Only connectedDeviceList is searched here, unlike the ear-tag flag set in
                // onServicesDiscovered.
                for(BlueDevice d : connectedDeviceList) {
                    if (gatt == d.getGatt()) {
                        d.setFunctionBackFatMeter(true);
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };
    /**
     * The settings screen opens only when the device lists a GPS provider and both GPS and network
     * location are off. It runs on the UI thread with request code 1315.
     */
    private void checkGPS(final Activity context) {
        if(hasGPSDevice(context)){ //如果有GPS
            if(!isOPen(context)){ //如果没有开启，手动开启GPS
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivityForResult(intent, 1315);
                    }
                });
            }

        }
        List<String> permission=new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Permissions are requested only when at least one of the two location permissions is
        // missing, and only the missing ones (the request takes no null entry).
        if(permission.size()>0) {
            ActivityCompat.requestPermissions(context, permission.toArray(new String[0]), REQUEST_LOCATION_PERMISSION);
        }



    }
    /**
     * Either provider is enough, so network location alone returns true.
     */
    public  static  final  boolean   isOPen(final Context context)
    {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }
    /**
     * Checks only that a GPS provider exists, enabled or not; a null manager or provider list
     * returns false.
     */
    public static boolean hasGPSDevice(Context context) {
        final LocationManager mgr = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        if ( mgr == null ) {
            return false;
        }
        final List<String> providers = mgr.getAllProviders();
        if ( providers == null ) {
            return false;
        }
        return providers.contains( LocationManager.GPS_PROVIDER );
    }
    /**
     * Any byte other than YET or SCANNING, EARTAG_STATE_NULL included, gives "EATTAG_STATE_NULL".
     */
    private void onEartagStateChanged(BlueManagerCallback cb, BlueDevice d, byte state){
        String mState="";
        if(state == EARTAG_STATE_YET)
        {
            mState="EARTAG_STATE_YET";
        }
        else if(state == EARTAG_STATE_SCANNING)
        {
            mState="EARTAG_STATE_SCANNING";
        }else {
            mState="EATTAG_STATE_NULL";
        }
        cb.onScanStateWithDevice(d,mState);
    }
    /**
     * Unknown bytes take the last branch and get the same name as BACKFAT_STATE_NULL, so observers
     * see both the same way.
     */
    private void onBackfatStateChanged(BlueManagerCallback cb, BlueDevice d, byte state){
        String mState="";
        if(state == BACKFAT_STATE_CONFIRMED)
        {
            mState="BACKFAT_STATE_CONFIRMED";
        }
        else if(state == BACKFAT_STATE_NULL)
        {
            mState="BACKFAT_STATE_NULL";
        }
        else if(state == BACKFAT_STATE_SCANNING)
        {
            mState="BACKFAT_STATE_SCANNING";
        }
        else if(state == BACKFAT_STATE_YET)
        {
            mState="BACKFAT_STATE_YET";
        }
        else {
            mState="BACKFAT_STATE_NULL";
        }
        cb.onScanStateWithDevice(d,mState);
    }


    /**
     * Returns null when gatt is null or the ear-tag service was not discovered;
     * onServicesDiscovered relies on that null to skip to the back-fat step.
     */
    private BluetoothGattCharacteristic getTagStateCharacteristic(BluetoothGatt gatt){
        if((gatt == null) || (gatt.getService(EARTAGPROFILE_SERV_UUID) == null)) return null;
        BluetoothGattService serv = gatt.getService(EARTAGPROFILE_SERV_UUID);
        return serv.getCharacteristic(EARTAG_CHAR_STATE_UUID);
    }
    /**
     * Returns the back-fat state characteristic, the one that notifies, not the depth
     * characteristic.
     */
    private BluetoothGattCharacteristic getBackFactCharacteristic(BluetoothGatt gatt){
        if((gatt == null) || (gatt.getService(BACKFATPROFILE_SERV_UUID) == null)) return null;
        BluetoothGattService serv = gatt.getService(BACKFATPROFILE_SERV_UUID);
        return serv.getCharacteristic(BACKFAT_CHAR_STATE_UUID);
    }
    /**
     * Each of the first two bytes is read unsigned and the two are joined with a slash, so 0x1E
     * and 0x82 give "30/130". A null or empty value returns null.
     */
    private String getBackfact(BluetoothGattCharacteristic characteristic) {
        byte [] data = characteristic.getValue();
        String size = null;
        if(data != null && data.length > 0) {
            size = (data[0] & 0xff) + "/" + (data[1] & 0xff);
        }
        return size;
    }
    /**
     * Bytes 0 and 1 form a little-endian number kept to its last three digits. Bytes 2 to 6 form a
     * 40-bit number, byte 6 most significant, padded and cut to twelve digits.
     */
    private String getTagRead(BluetoothGattCharacteristic characteristic) {
        byte [] data = characteristic.getValue();
        String tagRead = null;
        // For data[0]=0x9C and data[1]=0x03 the value is 3*256+156 = 924, giving "924". A value of
        // 5 gives "0005" cut to "005", and 1234 keeps only "234".
        long LongID = (long)(data[1] & 0xff) * 256 + (long)(data[0] & 0xff);
        String strLongID = "000" + LongID;
        String strID = strLongID.substring(strLongID.length() - 3);

        // bytes 6..2, most significant first
        long number = 0;
        // With bytes 2..6 = 01 00 00 00 00 the number is 1, so together with the ID above the
        // result is "924-000000000001".
        for(int i = 6; i >= 2; i--) {
            number <<= 8;
            number |= (data[i] & 0xff);
        }
        String numberString = "000000000000" + number;
        String strNumber = numberString.substring(numberString.length() - 12);
        tagRead = strID + '-' + strNumber;
        return tagRead;
    }
    public String getVersion(){
        return version;
    }

}
