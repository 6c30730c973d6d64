/*
 * Exposes Bluetooth LE scanning, connection, GATT characteristic read/write/notify and a
 * serial-style UART channel to a host scripting object through one string-command entry point.
 * Init looks up the host's CallScript(Bundle) by reflection and registers this object as the
 * BleManager listener, so it must run before any other call. CallPlugin routes the "cmd" value to
 * handlers that read their arguments from keys p1..p4. Events go back to the script by building a
 * Bundle whose "cmd" is a stored callback name and invoking CallScript. UART bytes arriving
 * through onDataAvailable are framed by DataCollect according to the modes set by SetUartMode and
 * SetSplitMode, and each scan result is decoded twice (raw AD records, then beacon frames) before
 * being reported.
 */
package org.melravio.plugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BluetoothLE implements BleManager.BleManagerListener {

    /**
     * Tag used for every log line in this class; it is public and not final.
     */
    public static String TAG = "BLE";
    /**
     * GetVersion returns this as text, e.g. 1.0f becomes "1.0".
     */
    public static float VERSION = 1.0f;

    /**
     * Default UART service and TX/RX characteristic ids; they seed m_uartSvc, m_uartTx and
     * m_uartRx below.
     */
    public static final String UUID_UART_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_DFU = "00001530-1212-EFDE-1523-785FEABCD123";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Alternative UART ids that Connect copies into m_uartSvc, m_uartTx and m_uartRx when its
     * options text asks for them.
     */
    public static String BLE_SHIELD_SERVICE = "713d0000-503e-4c75-ba94-3148f18d941e";
    public static String BLE_SHIELD_TX = "713d0003-503e-4c75-ba94-3148f18d941e";
    public static String BLE_SHIELD_RX = "713d0002-503e-4c75-ba94-3148f18d941e";

    private static final long SCAN_PERIOD = 7000;
    /**
     * Milliseconds compared against SystemClock.uptimeMillis differences in the scan callback's
     * throttle step.
     */
    private static final long kMinDelayToUpdateUI = 800;
    /**
     * Largest payload per UART write in sendUartData; for example, 45 bytes go out as writes of
     * 20, 20 and 5 bytes.
     */
    public final static int kTxMaxCharacters = 20;

    private boolean mScanning;

    private String m_OnButton, m_OnAccel, m_OnEvent, m_OnTemp;
    /**
     * Script function names sent as "cmd" in callback Bundles; a null name means that event is not
     * forwarded.
     */
    private String m_OnDeviceFound, m_OnConnect, m_OnDisconnect, m_OnNewDeviceFound;
    /**
     * Script function that receives each framed UART message built by DataCollect.
     */
    private String m_OnReceive;
    /**
     * Host object and its reflected CallScript method, both set by Init and used by every
     * callback.
     */
    private Object m_parent;
    private Context m_ctx;
    private Method m_callscript;

    /**
     * Remote device resolved from the address given to Connect.
     */
    private BluetoothDevice mDevice = null;
    private ServiceConnection onService = null;
    /**
     * Characteristics registered by ReadValue and WatchValue, keyed by lowercased characteristic
     * UUID, so that onDataAvailable can find the value type and callbacks for non-UART data.
     */
    private HashMap<String, CharInf> mServiceList = new HashMap<String, CharInf>();


    //  Bluetooth stuff
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread must have one.
     */
    private Handler mHandler = new Handler ();
    private BleManager mBleManager;
    BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    protected BluetoothGattService mValService;

    /**
     * Set on every Connect from its options; onServicesDiscovered subscribes to the UART RX
     * characteristic only when this is true.
     */
    private boolean m_uart = false;
    /**
     * Current UART ids, changed by SetUartIds or by Connect; they also drive UART detection in
     * decodeScanRecords.
     */
    private String m_uartSvc = UUID_UART_SERVICE;
    private String m_uartTx = UUID_TX;
    private String m_uartRx = UUID_RX;
    /**
     * Assigned in onServicesDiscovered when UART mode is on; sendUartData refuses to send while it
     * is null.
     */
    protected BluetoothGattService mUartService;

    List<BluetoothDevice> deviceList;
    Map<String, Integer> devRssiValues;

    /**
     * Refreshed by the scan callback's throttle step.
     */
    private long mLastUpdateMillis; // used to discard scanned data if the previously scanned device was very recent
    /**
     * Created lazily by the first scan result and never cleared in this class, so entries from
     * earlier scans are reused by address.
     */
    private ArrayList<BluetoothDeviceData> mScannedDevices; // to store scanned devices (used to filter scanned devices)
    private BleDevicesScanner mScanner; // Continuous scanner
    private boolean mIsScanPaused = true;

    /**
     * Text accumulated by DataCollect until a frame is complete; Clear empties it on Connect and
     * onConnected so no partial frame carries over.
     */
    private volatile String data = "";

    /**
     * Frame markers held in the same text form DataCollect makes for each byte; a null m_end turns
     * off marker framing.
     */
    private String m_start = null;
    private String m_end = null;
    /**
     * SetUartMode leaves exactly one of these true; text mode is the default.
     */
    private boolean hexMode = false;
    private boolean textMode = true;
    private boolean intMode = false;
    /**
     * Frame length in bytes when no end marker is set; 1 means each byte is reported on its own.
     */
    private int chunkSize = 1;



    public BluetoothLE ()
    {
        Log.d( TAG, "Creating plugin object" );
    }


    /**
     * Stores the context and host, then creates the BleManager. If any step throws, the exception
     * is only logged, which can leave m_callscript or mBleManager unset.
     */
    public void Init (Context ctx, Object parent)
    {
        try
        {
            Log.d( TAG, "Initialising plugin object" );

            //Save parameters to member variables.
            m_ctx = ctx;
            m_parent = parent;

            Log.d( TAG, "Getting CallScript method" );
            // getMethod finds only public methods, so the host must declare a public
            // CallScript(Bundle).
            m_callscript = parent.getClass().getMethod("CallScript", Bundle.class);

            mBleManager = new BleManager( m_ctx );
            // Registering the listener routes the BleManager events to the on* methods of this
            // class.
            mBleManager.setBleListener(this);

        }
        catch (Exception e)
        {
            Log.e( TAG, "Failed to Initialise plugin!", e );
        }
    }


    /**
     * Stops any running scanner before closing the manager, so no scan results arrive after
     * release.
     */
    public void Release ()
    {
        Log.d( TAG, "Releasing UART" );
        stopScanning();
        mBleManager.close();
    }


    /** Get a resource file. */
    public File GetRes( String path )
    {
        // Builds the path from the lowercased class name; for example GetRes("icon.png") gives
        // <private Plugins dir>/bluetoothle/res/icon.png.
        File privDir = m_ctx.getDir("Plugins", Context.MODE_PRIVATE);
        return new File (privDir + "/" + getClass().getSimpleName().toLowerCase() + "/res/" + path);
    }



    /** Used to call script functions. */
    private void CallScript( Bundle b )
    {
        // Failures of the reflective call are logged and not rethrown, so a failing script
        // callback never aborts the BLE callback that fired it.
        try {m_callscript.invoke( m_parent, b );}
        catch (Exception e) { Log.e(TAG, "Failed to call script function!", e); }
    }


    /** Calls the Plugin **/
    public String CallPlugin( Bundle b )
    {
        // Only GetVersion, IsConnected and SetMtu produce a return value; every other command, an
        // unknown command, or a missing "cmd" (whose null makes equals throw, caught below)
        // returns null. The script command "SendUart" is served by WriteUart.
        String cmd = b.getString("cmd");
        String ret = null;

        try
        {

            // -------------- Public ----------------



            if (cmd.equals("GetVersion") )
                ret = GetVersion( b );
            else if (cmd.equals("StartScan") )
                StartScan( b );
            else if (cmd.equals("StopScan") )
                StopScan( b );

            else if (cmd.equals("Connect") )
                Connect( b );
            else if (cmd.equals("IsConnected") )
                ret = IsConnected();
            else if (cmd.equals("SendUart") )
                WriteUart( b );
            else if (cmd.equals("SetSplitMode") )
                SetSplitMode( b );
            else if (cmd.equals("SetUartMode") )
                SetUartMode( b );
            else if (cmd.equals("SetUartIds") )
                SetUartIds( b );

            else if (cmd.equals("SetOnUartReceive") )
                SetOnUartReceive( b );
            else if (cmd.equals("Disconnect") )
                Disconnect( b );
            else if (cmd.equals("SetOnDevice") )
                SetOnDevice( b );
            else if (cmd.equals("SetOnConnect") )
                SetOnConnect( b );
            else if (cmd.equals("SetOnDisconnect") )
                SetOnDisconnect( b );
            else if (cmd.equals("UnWatchValue") )
                UnWatchValue( b );
            else if (cmd.equals("WatchValue") )
                WatchValue( b );
            else if (cmd.equals("ReadValue") )
                ReadValue( b );
            else if (cmd.equals("WriteValue") )
                WriteValue( b );

            else if (cmd.equals("SetMtu") )
                ret = SetMtu( b );

        }
        catch (Exception e)
        {
            // Any exception thrown by a handler is logged here, and ret stays null.
            Log.e( TAG, "Plugin command failed!", e );
        }

        return ret;
    }



    // ------------------------



    private String GetVersion( Bundle b )
    {
        Log.d( TAG, "Got GetVersion" );
        return Float.toString( VERSION );
    }

    private void SetOnUartReceive( Bundle b )
    {
        // p1 names the script function; passing no p1 stores null and turns the callback off.
        m_OnReceive = b.getString("p1");
    }

    private void SetOnDevice( Bundle b )
    {
        m_OnDeviceFound = b.getString("p1");
    }

    private void SetOnConnect( Bundle b )
    {
        m_OnConnect= b.getString("p1");
    }

    private void SetOnDisconnect( Bundle b )
    {
        m_OnDisconnect = b.getString("p1");
    }

    private String IsConnected()
    {
        // Returns "true" only while the manager reports STATE_CONNECTED, otherwise "false".
        return Boolean.toString( mBleManager.getState()==BluetoothGatt.STATE_CONNECTED );
    }

    /**
     * Arguments are p1 service id, p2 characteristic id, p3 value type and p4 read callback.
     * Nothing happens unless connected and the service is found. The entry is stored before the
     * read is issued so onDataAvailable can find its type and callback; it replaces any earlier
     * entry for the same characteristic, including one stored by WatchValue.
     */
    private void ReadValue( Bundle b )
    {
        CharInf inf = new CharInf();
        inf.svcId = b.getString("p1");
        inf.charId = b.getString("p2");
        inf.charType = b.getString("p3");
        inf.callbackR = b.getString("p4");

        if (mBleManager.getState()==BluetoothGatt.STATE_CONNECTED )
        {
            Log.d( TAG, "Connecting to service: " + inf.svcId );
            inf.svc = mBleManager.getGattService( inf.svcId );
            Log.d( TAG, "  Service = " + inf.svc );
            if ( inf.svc !=null )
            {
                // Lowercased because onDataAvailable looks entries up by UUID.toString(), which
                // always yields lowercase hex.
                mServiceList.put( inf.charId.toLowerCase(Locale.ROOT), inf );
                Log.d( TAG, "  Reading characterstic: " + inf.charId );
                mBleManager.readCharacteristic( inf.svc, inf.charId );
            }
        }
        else
            Log.d( TAG, "Service not connected" );
    }

    /**
     * Same arguments as ReadValue, but p4 becomes the notification callback. Notifications are
     * enabled first, then the entry is stored so later data is routed to callbackW.
     */
    private void WatchValue( Bundle b )
    {
        CharInf inf = new CharInf();
        inf.svcId = b.getString("p1");
        inf.charId = b.getString("p2");
        inf.charType = b.getString("p3");
        inf.callbackW = b.getString("p4");

        if (mBleManager.getState()==BluetoothGatt.STATE_CONNECTED )
        {
            Log.d( TAG, "Connecting to service: " + inf.svcId );
            inf.svc = mBleManager.getGattService( inf.svcId );
            Log.d( TAG, "  Service = " + inf.svc );
            if ( inf.svc !=null )
            {
                Log.d( TAG, "Enabling characterstic notification: " + inf.charId );
                mBleManager.enableNotification( inf.svc, inf.charId, true );
                mServiceList.put( inf.charId.toLowerCase(Locale.ROOT), inf );
            }
        }
        else
            Log.d( TAG, "Service not connected" );
    }

    /**
     * Turns notifications off for p1/p2 but leaves any mServiceList entry in place, so later reads
     * of that characteristic still find their type.
     */
    private void UnWatchValue( Bundle b )
    {
        CharInf inf = new CharInf();
        inf.svcId = b.getString("p1");
        inf.charId = b.getString("p2");

        if (mBleManager.getState()==BluetoothGatt.STATE_CONNECTED )
        {
            Log.d( TAG, "Connecting to service: " + inf.svcId );
            inf.svc = mBleManager.getGattService( inf.svcId );
            Log.d( TAG, "  Service = " + inf.svc );
            if ( inf.svc !=null )
            {
                Log.d( TAG, "Disabling characterstic notification: " + inf.charId );
                mBleManager.enableNotification( inf.svc, inf.charId, false );
            }
        }
        else
            Log.d( TAG, "Service not connected" );
    }

    public String SetMtu( Bundle b )
    {
        // The size arrives as a float and is truncated, e.g. 185.0 becomes 185; the result of
        // requestMtu is returned as "true" or "false".
        float size = b.getFloat("p1");
        Log.d( TAG, "  SetMtu: " + size );
        return Boolean.toString( mBleManager.requestMtu((int)size) );
    }

    private void WriteValue( Bundle b )
    {
        CharInf inf = new CharInf();
        inf.svcId = b.getString("p1");
        inf.charId = b.getString("p2");
        inf.charType = b.getString("p3");
        // get(...).toString() accepts a value of any stored type, as text, before
        // BleUtils.TypeToData turns it into bytes according to the lowercased p3 type.
        String data = b.get("p4").toString();

        if (mBleManager.getState()==BluetoothGatt.STATE_CONNECTED )
        {
            Log.d( TAG, "Connecting to service: " + inf.svcId );
            inf.svc = mBleManager.getGattService( inf.svcId );
            Log.d( TAG, "  Service = " + inf.svc );
            if ( inf.svc !=null )
            {
                inf.charType = inf.charType.toLowerCase(Locale.ROOT);
                byte[] value = BleUtils.TypeToData( data, inf.charType );

                Log.d(TAG, "  Writing characterstic: " + inf.charId);
                mBleManager.writeCharacteristic( inf.svc, inf.charId, value );
            }
        }
        else
            Log.d( TAG, "Service not connected" );
    }


    /**
     * Acts as a toggle: if a scanner is running it is stopped, otherwise an unfiltered scan
     * starts. A missing BLE feature is only logged, and execution continues.
     */
    private void StartScan( Bundle b )
    {
        Log.d( TAG, "Got StartScan" );
        PackageManager pm = m_ctx.getPackageManager();

        if( !pm.hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
        { Log.d(TAG, "BLE not supported!"); }

        final BluetoothManager bluetoothManager = (BluetoothManager) m_ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // This adapter is stored, but startScan asks BleUtils for its own adapter.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        final boolean isScanning = (mScanner != null) && mScanner.isScanning();

        if (isScanning) stopScanning();
        else startScan(null, null);

    }


    private void StopScan( Bundle b )
    {
        Log.d(TAG, "Got StopScan");
        stopScanning();
    }


    /**
     * p1 chooses the framing: text containing "size" sets a byte count from p2; "end" sets an end
     * marker from p2; "start-end" also takes p3. Any other mode resets to per-byte delivery.
     * Markers are converted at call time using the current UART mode, so SetUartMode must be
     * called first. Parse failures are swallowed by the empty catch, which can leave the fields
     * partly updated.
     */
    public void SetSplitMode( Bundle b )
    {
        String mode = b.getString("p1");
        String param1 = b.getString("p2");
        String param2 = b.getString("p3");


        try
        {
            mode = mode.toLowerCase();

            if (mode.indexOf("size") > -1) {
                // For example "size","4" makes DataCollect report every 4 bytes, and clearing both
                // markers lets the chunk path run.
                chunkSize = Integer.parseInt(param1);
                m_start = m_end = null;
            } else if (mode.indexOf("end") > -1) {

                if (textMode || hexMode) {
                    m_end = param1;
                } else {
                    // In int mode the marker is stored as DataCollect formats int bytes, e.g. "10"
                    // becomes "0x0A". In hex mode the text is used as given, so it must be
                    // uppercase two-digit hex like "0A" to match.
                    m_end = "0x" + String.format("%02X", (Integer.parseInt(param1) & 0xFF));
                }

                if (mode.indexOf("start-end") > -1) {
                    if (textMode || hexMode)
                        m_start = param2;
                    else
                        m_start = "0x" + String.format("%02X", (Integer.parseInt(param2) & 0xFF));
                    // After the swap p2 is the end marker and p3 the start marker. For example, in
                    // int mode "start-end","3","2" gives m_start "0x02" and m_end "0x03".
                    String s = m_start;
                    m_start = m_end;
                    m_end = s;
                }
            } else {
                chunkSize = 1;
                m_start = m_end = null;
            }
        }
        catch (Exception e) {}
    }


    /**
     * Substring tests run in order, so a mode containing both "hex" and "int" selects hex;
     * anything else, including an empty string, selects text. A null p1 throws, and CallPlugin
     * catches it.
     */
    public void SetUartMode( Bundle b )
    {
        String mode = b.getString("p1");
        Log.d( TAG, "  uart mode = " + mode );
        mode = mode.toLowerCase(Locale.ROOT);

        intMode = hexMode = textMode = false;

        if( mode.indexOf("hex")>-1 )
            hexMode = true;
        else if( mode.indexOf("int")>-1 )
            intMode = true;
        else
            textMode = true;
    }


    /**
     * New ids take effect at the next onServicesDiscovered and are used at once for filtering
     * incoming data and for UART detection in scans; a later Connect with the shield option
     * overwrites them.
     */
    public void SetUartIds( Bundle b )
    {
        m_uartSvc = b.getString("p1");
        m_uartTx  = b.getString("p2");
        m_uartRx  = b.getString("p3");
    }


    private void Clear()
    {
        data = "";
    }


    /**
     * p1 is the device address and p2 an options text searched case-insensitively for "uart" and
     * for the shield ids. An invalid address makes getRemoteDevice throw, which CallPlugin catches
     * before the connect call is reached.
     */
    private void Connect( Bundle b )
    {
        String address = b.getString("p1");
        Log.d( TAG, "  address = " + address );
        String options = b.getString("p2");
        Log.d( TAG, "  options = " + options );
        if( options!=null && options.toLowerCase(Locale.ROOT).contains("uart") )
            m_uart = true;
        else
            m_uart = false;

        if( options!=null && options.toLowerCase(Locale.ROOT).contains("redbear") )
        {
            Log.d( TAG, "Setting RedBear mode" );
            m_uartSvc = BLE_SHIELD_SERVICE;
            m_uartTx = BLE_SHIELD_TX;
            m_uartRx = BLE_SHIELD_RX;
        }

        Clear();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = bluetoothAdapter.getRemoteDevice(address);
        mBleManager.connect( m_ctx, address );
    }


    private void Disconnect( Bundle b )
    {
        mBleManager.disconnect();
    }


    /**
     * p1 is the message and p2 an optional charset name. In text mode the string is encoded with
     * that charset, or the platform default when p2 is absent. Otherwise p1 is a comma list parsed
     * in base 16 (hex mode) or 10 (int mode), keeping the low 8 bits of each number, so "FF,10" in
     * hex and "255,16" in int both send 0xFF 0x10. An entry such as "0x0A" fails to parse in int
     * mode.
     */
    private void WriteUart( Bundle b ) throws Exception
    {
        String msg = b.getString("p1");
        Log.d( TAG, "  msg = " + msg );
        String encoding = b.getString("p2");
        Log.d( TAG, "  encoding = " + encoding );

        if( textMode )
            sendUartData( encoding==null ? msg.getBytes() : msg.getBytes(encoding) );
        else
        {
            String[] ss = msg.split(",");
            byte[] dd = new byte[ss.length];

            for( int i=0; i<ss.length; i++ )
                dd[i] = (byte)Integer.parseInt(ss[i],hexMode ? 16 : 10);
            sendUartData( dd );
        }
    }


    @Override
    public void onConnected()
    {
        Log.d( TAG, "onConnected" );
        // Drops any partial UART frame left from an earlier connection.
        Clear();
    }


    @Override
    public void onConnecting() {
        Log.d( TAG, "onConnecting" );
    }


    @Override
    public void onDisconnected()
    {
        // Forwards the disconnect to the script with only "cmd" set.
        Log.d( TAG, "onDisconnected" );

        //Call script function.
        if( m_OnDisconnect!=null )
        {
            Bundle b = new Bundle();
            b.putString( "cmd", m_OnDisconnect );

            CallScript( b );
        }
    }


    /**
     * Subscribes to the UART RX characteristic before firing the connect callback, so the script's
     * callback can already send and receive UART data.
     */
    @Override
    public void onServicesDiscovered()
    {
        Log.d( TAG, "Services discovered" );

        final String deviceAddress = mBleManager.getConnectedDeviceAddress();
        Log.d( TAG, "   address = " + deviceAddress);
        if( m_uart )
        {
            Log.d( TAG, "Connecting to UART service" );
            mUartService = mBleManager.getGattService( m_uartSvc );
            mBleManager.enableNotification( mUartService, m_uartRx, true );
        }

        Log.d( TAG, "Firing connected callback" );
        //Call script function.
        if( m_OnConnect!=null )
        {
            Bundle b = new Bundle();
            b.putString( "cmd", m_OnConnect );

            CallScript( b );
        }


    }



    /**
     * Data from the configured UART service's RX characteristic is fed byte by byte into
     * DataCollect. Any other characteristic is looked up in mServiceList and reported as p1
     * service, p2 characteristic and p3 value. Exceptions, such as a too-short value, are logged
     * and dropped.
     */
    @Override
    public void onDataAvailable(final BluetoothGattCharacteristic characteristic)
    {
        try
        {
            String svcId = characteristic.getService().getUuid().toString();
            String charId = characteristic.getUuid().toString();

            if( svcId.equalsIgnoreCase(m_uartSvc) )
            {
                if( charId.equalsIgnoreCase( m_uartRx )  )
                {
                    // This decoded text is used only for the log line.
                    final String txt = new String( characteristic.getValue(), Charset.forName("UTF-8") );
                    Log.d( TAG, "UART Data:" + txt );

                    byte [] data = characteristic.getValue();
                    for( int i=0; i<data.length; i++ )
                        DataCollect( data[i] );
                }
            }
            else
            {
                Log.d( TAG, "Got Characterstic Data" );

                byte[] data = characteristic.getValue();
                Log.d( TAG, "  Data = " + data );

                // The key comes from UUID.toString(), which is lowercase, matching the lowercased
                // keys stored by ReadValue and WatchValue.
                CharInf inf = mServiceList.get( charId );

                //Call script function.
                Bundle b = new Bundle();
                b.putString("p1", characteristic.getService().getUuid().toString() );
                b.putString("p2", characteristic.getUuid().toString() );

                // A "hex" type sends a quoted hex list, e.g. bytes 0A FF become "0A,FF" in quotes;
                // "array" sends [0x0A,0xFF]; any other type is decoded big-endian by DataToType.
                String type = inf.charType.toLowerCase(Locale.ROOT);
                if( type.equals("hex") )
                    b.putString( "p3", DataToString(data,"Hex") );
                else if( type.equals("array") )
                    b.putString( "p3", DataToString(data,"Int") );
                else
                    DataToType( data, type, false, b, "p3" );


                // Both callbacks may fire for the same data, reusing one Bundle whose "cmd" is
                // overwritten between the calls.
                if( inf.callbackW!=null )
                {
                    b.putString( "cmd", inf.callbackW );
                    CallScript( b );
                }

                if( inf.callbackR!=null )
                {
                    b.putString( "cmd", inf.callbackR );
                    CallScript( b );
                }
            }
        }
        catch (Exception e) { Log.e( TAG, "Failed to read charactersitic data: ", e ); }
    }


    /** Called for each received UART byte to accumulate data. */
    private void DataCollect( byte value )
    {
        String txt;

        //Convert byte to hex string.
        if( hexMode )
            txt = String.format("%02X", (value & 0xFF));
        else if( textMode )
            txt = Character.toString( (char) (value & 0xFF) );
        else
            txt = "0x" + String.format("%02X", (value & 0xFF));

        //Append data up to an end marker.
        if( m_end!=null )
        {
            //Reset for new message.
            if( txt.equals(m_start) )
            {
                // A start marker discards whatever was collected, and nothing is reported for it.
                txt = null;
                data = "";
            }
            //Send message to handler.
            else if( txt.equals(m_end) )
            {
                // The end marker reports the collected text without either marker; for example,
                // int-mode bytes 02 41 42 03 with start 0x02 and end 0x03 report "0x41,0x42".
                txt = data;
                data = "";
            }
            //Append data upto message length
            else
            {
                // Hex and int values are comma separated; text mode appends characters with no
                // separator.
                if( !textMode && data.length()>0 ) data += ",";
                data += txt;
                txt = null;
            }
        }
        //Append data upto message length
        else if( chunkSize >1 )
        {
            if( !textMode && data.length()>0 ) data += ",";
            data += txt;

            //Get length of array as string.
            int chunkLenTxt = chunkSize;
            // Converts the byte count into the text length of a full chunk: hex needs 2 characters
            // per byte plus commas (4 bytes give 8+3 = 11, e.g. "0A,0B,0C,0D"), int needs 4 per
            // byte (4*4+3 = 19), and text needs one per byte.
            if( !textMode )
                if( hexMode )
                    chunkLenTxt = (chunkSize*2) + chunkSize - 1;
                else
                    chunkLenTxt = (chunkSize*4) + chunkSize - 1;

            if( data.length() < chunkLenTxt )
                txt = null;
            else
            {
                txt = data;
                data = "";
            }
        }

        //Send message to UI.
        if( txt!=null && m_OnReceive!=null )
        {
            // Base64 wraps the text so quotes or backslashes in it cannot break the atob('...')
            // expression handed to the script.
            String base64 = Base64.encodeToString( txt.getBytes(), Base64.NO_WRAP );

            Bundle b = new Bundle();
            b.putString( "cmd", m_OnReceive );
            b.putString( "p1", "json:atob('"+base64+"')" );
            CallScript( b );
        }
    }


    /**
     * The mode is matched by case-insensitive substrings. For bytes 0A FF, "Hex" gives "0A,FF" in
     * quotes, "text" gives the two characters in quotes with no commas, and any other mode such as
     * "Int" or "array" gives [0x0A,0xFF]. "wrap" inserts a newline before every eighth byte,
     * starting with the first.
     */
    public static String DataToString( byte [] data, String mode )
    {
        boolean hexMode = mode.toLowerCase().contains("hex");
        boolean textMode = mode.toLowerCase().contains("text");
        boolean wrap = mode.toLowerCase().contains("wrap");

        StringBuilder s = new StringBuilder("");
        int bytes = data.length;
        for( int i=0; i<bytes; i++ )
        {
            int b = data[i] & 0xFF;
            if( wrap && i%8 == 0 ) s.append("\n");
            if( !textMode && i>0 ) s.append(",");

            if( hexMode )
                s.append( String.format("%02X",(b&0xFF)) );
            else if( textMode )
                s.append( Character.toString((char)b) );
            else
                s.append( "0x"+String.format("%02X",(b&0xFF)) );
        }

        if( hexMode || textMode )
            return "\"" + s.toString() + "\"";
        else
            return "[" + s.toString() + "]";
    }



    /**
     * Reads one value from the start of the data, big-endian unless littleEnd; for example an
     * "int" from 00 00 01 00 is 256, or 65536 little-endian. Too few bytes make ByteBuffer throw
     * BufferUnderflowException. An unknown type leaves param unset, and "string" and "text" decode
     * all bytes with the platform default charset.
     */
    public static void DataToType( byte [] data, String type, boolean littleEnd, Bundle b, String param )
    {
        Log.d( TAG, "DataToType:" + type );
        ByteBuffer buffer = ByteBuffer.wrap( data );
        if( littleEnd )
            buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);

        if( type.equals("byte") )
            b.putByte( param, buffer.get() );
        else if( type.equals("char") )
            b.putChar( param, buffer.getChar() );
        else if( type.equals("float") )
            b.putFloat( param, buffer.getFloat() );
        else if( type.equals("double") )
            b.putDouble( param, buffer.getDouble() );
        else if( type.equals("short") )
            b.putShort( param, buffer.getShort() );
        else if( type.equals("int") )
            b.putInt( param, buffer.getInt() );
        else if( type.equals("long") )
            b.putLong( param, buffer.getLong() );
        else if( type.equals("string") )
            b.putString( param, new String(data) );
        else if( type.equals("text") )
            b.putString( param, new String(data) );
    }


    @Override
    public void onDataAvailable(final BluetoothGattDescriptor descriptor) {
        Log.d( TAG, "onDataAvailable" );
    }

    @Override
    public void onReadRemoteRssi(int rssi) {
        Log.d( TAG, "onReadRemoteRssi" );
    }

    protected void sendUartData( String text )
    {
        // The text is encoded as UTF-8, then sent through the chunking overload.
        byte[] value = text.getBytes(Charset.forName("UTF-8"));
        sendUartData(value);
    }


    /**
     * Requires both a discovered UART service and a connected state; otherwise the data is dropped
     * with only a warning.
     */
    protected void sendUartData(byte[] data)
    {
        if (mUartService != null && mBleManager.getState()==BluetoothGatt.STATE_CONNECTED )
        {
            for (int i = 0; i < data.length; i += kTxMaxCharacters)
            {
                // The last chunk is cut at the data end by Math.min, and empty data produces no
                // write.
                final byte[] chunk = Arrays.copyOfRange( data, i, Math.min(i + kTxMaxCharacters, data.length));
                mBleManager.writeService( mUartService, m_uartTx, chunk);
            }
        }
        else
        {
            Log.w(TAG, "Uart Service not discovered. Unable to send data");
        }
    }


    /**
     * Appends one checksum byte: the byte sum modulo 256 with all bits inverted. For example
     * {0x01,0x02} sums to 3 and gets 0xFC. The compound ^= narrows back to byte, so only the low 8
     * bits of the mask apply.
     */
    protected void sendDataWithCRC( byte [] data )
    {
        // Calculate checksum
        byte checksum = 0;
        for (int i = 0; i < data.length; i++)
        {
            checksum += data[i];
        }
        checksum ^= 0xFFFFFFFF;

        final byte[] dataCrc = new byte[data.length+1];
        System.arraycopy(data, 0, dataCrc, 0, data.length);
        dataCrc[data.length] = checksum;

        Log.d(TAG, "Send to UART: " + BleUtils.bytesToHexWithSpaces(dataCrc));
        sendUartData(dataCrc);
    }

    private void ListServices()
    {
    }


    /**
     * Filters by advertised service UUIDs, passed to the scanner, and by a case-insensitive device
     * name. Any running scanner is stopped first so only one exists. A nonzero BLE status from
     * BleUtils aborts without scanning.
     */
    private void startScan(final UUID[] servicesToScan, final String deviceNameToScanFor) {
        Log.d(TAG, "startScan");
        stopScanning();

        final BluetoothAdapter bluetoothAdapter = BleUtils.getBluetoothAdapter(m_ctx);
        final int bleStatus = BleUtils.getBleStatus(m_ctx);

        if (bleStatus != 0) {
            Log.w(TAG, "startScan: BluetoothAdapter not initialized or unspecified address.");
            return;
        }

        mScanner = new BleDevicesScanner(bluetoothAdapter, servicesToScan, new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                String deviceName = device.getName();
                Log.d(TAG, "Discovered: device:" + device + " rssi:" + rssi );

                // && binds tighter than ||, so a null name filter accepts every device; otherwise
                // the device must have a name equal to it.
                if (deviceNameToScanFor == null || deviceName != null && deviceName.equalsIgnoreCase(deviceNameToScanFor))
                {
                    BluetoothDeviceData previouslyScannedDeviceData = null;

                    // Add it to the scanned device list if it is not already there
                    if (mScannedDevices == null) mScannedDevices = new ArrayList<>();

                    // Entries are matched by address, so repeated advertisements update one entry
                    // instead of adding another.
                    for (BluetoothDeviceData deviceData : mScannedDevices) {
                        if (deviceData.device.getAddress().equals(device.getAddress())) {
                            previouslyScannedDeviceData = deviceData;
                            break;
                        }
                    }

                    BluetoothDeviceData deviceData;
                    if (previouslyScannedDeviceData == null) {
                        deviceData = new BluetoothDeviceData();
                        mScannedDevices.add(deviceData);
                    } else {
                        deviceData = previouslyScannedDeviceData;
                    }
                    // Fields are overwritten on every advertisement, and decodeScanRecords resets
                    // type and typeString before parseScanRecord may set beacon values.
                    deviceData.device = device;
                    deviceData.rssi = rssi;
                    deviceData.scanRecord = scanRecord;

                    decodeScanRecords( deviceData );


                    parseScanRecord( device, rssi, scanRecord, deviceData);

                    if( m_OnDeviceFound!=null )
                    {
                        //Call script function.
                        Bundle b = new Bundle();
                        b.putString( "cmd", m_OnDeviceFound );
                        // A device with no name is reported with an empty string rather than null.
                        b.putString( "p1", device.getName()==null? "" : device.getName() );
                        b.putString( "p2", device.getAddress() );
                        b.putBoolean( "p3", device.getBondState() == BluetoothDevice.BOND_BONDED );
                        b.putInt( "p4", rssi );

                        // The p5 layout follows typeString, and text fields pass through jsString
                        // so their contents cannot end the quoted literals. Unknown devices send
                        // their raw scan record as a [0x..] list, or null when there is none.
                        if( deviceData.typeString.equals("iBeacon") )
                            b.putString( "p5", "json:" + "{type:\"" + deviceData.typeString + "\"," + "txPower:" + deviceData.txPower + "," + "Id:" + "\"" + jsString(deviceData.proximityId) + "\"," + "major:" + deviceData.major + "," + "minor:" + deviceData.minor + "}" );
                        else if( deviceData.typeString.equals("Eddystone") )
                            b.putString( "p5", "json:" + "{type:\"" + deviceData.typeString + "\"," + "txPower:" + deviceData.txPower + ",url:\"" + jsString(deviceData.url)  + "\","
                                    + "batteryVoltage:" + deviceData.batteryVoltage + ",temperature:" + deviceData.temperature + ",advertisementCount:" + deviceData.advertisementCount +
                                    ",elapsedTime:" + deviceData.elapsedTime + ",namespaceId:\"" + jsString(deviceData.namespaceId) + "\",instanceId:\"" + jsString(deviceData.instanceId) + "\"}" );
                        else
                            b.putString( "p5", "json:" + "{type:\"" + deviceData.typeString + "\"," + "scanRecord:" + (scanRecord != null ? DataToString(scanRecord,"array") : null) + "}" );

                        CallScript( b );
                    }


                    // Throttle updates
                    long currentMillis = SystemClock.uptimeMillis();
                    // The timestamp is refreshed for a new device, or when more than
                    // kMinDelayToUpdateUI milliseconds have passed since the last refresh.
                    if (previouslyScannedDeviceData == null || currentMillis - mLastUpdateMillis > kMinDelayToUpdateUI) {
                        mLastUpdateMillis = currentMillis;
                    }
                }
            }
        });

        mScanner.start();
    }

    /** Escapes a value for use inside a double-quoted script string literal. */
    private static String jsString( String s )
    {
        String v = String.valueOf( s );
        StringBuilder sb = new StringBuilder( v.length() );
        for( int i=0; i<v.length(); i++ )
        {
            char c = v.charAt(i);
            if( (c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || ":/.-_?=&%#~+@!$,;*()[] ".indexOf(c) > -1 )
                sb.append( c );
            else
                sb.append( String.format("\\u%04x", (int) c) );
        }
        return sb.toString();
    }

    /**
     * Setting the field to null lets StartScan's toggle see that no scan is running; repeated
     * calls do nothing.
     */
    private void stopScanning() {
        if (mScanner != null) {
            mScanner.stop();
            mScanner = null;
        }
    }

    private class BluetoothDeviceData {
        /**
         * One entry per device address in mScannedDevices, holding the latest advertisement and
         * the values decoded from it; typeString chooses the p5 format in the scan callback.
         */
        public BluetoothDevice device;
        public int rssi;
        public byte[] scanRecord;
        /**
         * kType_Uart is set when an advertised service UUID equals m_uartSvc, kType_Beacon for an
         * iBeacon and kType_UriBeacon for any Eddystone frame.
         */
        public static final int kType_Unknown = 0;
        public static final int kType_Uart = 1;
        public static final int kType_Beacon = 2;
        public static final int kType_UriBeacon = 3;

        public int type;
        public int txPower;
        public String typeString;
        /**
         * Telemetry values filled only from an Eddystone TLM frame.
         */
        public int batteryVoltage;
        public float temperature;

        public String proximityId;
        public int major;
        public int minor;

        public String url;
        public long advertisementCount;
        public long elapsedTime;
        public String namespaceId;
        public String instanceId;

        public ArrayList<UUID> uuids;
    }

    /**
     * Walks the advertisement as AD records of [len][type][len-1 payload bytes], collecting 16-
     * and 128-bit service UUIDs and the TX power. The walk stops at a zero length, a record
     * running past the end, or a type of 0.
     */
    private void decodeScanRecords( BluetoothDeviceData deviceData )
    {
        final byte[] scanRecord = deviceData.scanRecord;
        ArrayList<UUID> uuids = new ArrayList<>();
        byte[] advertisedData = Arrays.copyOf(scanRecord,scanRecord.length);
        int offset = 0;
        deviceData.type = BluetoothDeviceData.kType_Unknown;
        deviceData.typeString = "Unknown";


        Log.d(TAG,"DATA:\n" + DataToString(advertisedData,"Hex") );


        // At least two bytes must remain, for the length and type bytes.
        while (offset < (advertisedData.length - 2))
        {
            int len = advertisedData[offset++] & 0xFF;
            // len counts the type byte plus the payload, so a record with len N occupies N+1
            // bytes.
            if( len == 0 || offset + len > advertisedData.length ) break;

            // The type byte is sign-extended, so values above 0x7F become negative and fall to the
            // default branch.
            int type = advertisedData[offset++];
            if( type == 0 ) break;
            Log.d(TAG,"record -> length: " + len + " type:" + type + " data"  + data );

            switch (type)
            {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // Each UUID uses 2 payload bytes, little-endian; for example, the record 03 03
                    // 34 12 gives 0x1234 and "00001234-0000-1000-8000-00805f9b34fb". Because len
                    // still counts the type byte, the loop stops once len reaches 1.
                    while (len > 1)
                    {
                        int uuid = advertisedData[offset++] & 0xFF;
                        uuid |= ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid)));
                        Log.d(TAG, "Found service UUID(1): " + String.format("%08x-0000-1000-8000-00805f9b34fb", uuid ) );
                    }
                    break;

                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16)
                    {
                        try
                        {
                            UUID uuid = BleUtils.getUuidFromByteArrayLittleEndian(Arrays.copyOfRange(advertisedData, offset, offset + 16));
                            uuids.add(uuid);
                            Log.d(TAG, "Found service UUID(2): " + uuid);
                        }
                        catch (IndexOutOfBoundsException e)
                        {
                            Log.e(TAG, "BlueToothDeviceFilter.parseUUID: "+e.toString());
                        }
                        finally
                        {
                            // Move the offset to read the next uuid.
                            offset += 16;
                            // The offset advances even when the copy throws, so the walk keeps its
                            // place in the record.
                            len -= 16;
                        }
                    }
                    break;

                case 0x0A: // TX Power
                    // The power is a signed byte, so 0xF4 is stored as -12.
                    deviceData.txPower = advertisedData[offset++];
                    break;

                default:
                    // Skips the payload; the type byte has already been consumed, hence len - 1.
                    offset += (len - 1);
                    break;
            }
        }

        // Check if is uart
        boolean isUart = false;
        // UART detection compares against the current m_uartSvc, case-insensitively.
        for( UUID uuid : uuids) {
            if( uuid.toString().equalsIgnoreCase(m_uartSvc) ) { isUart = true; break; }
        }
        if( isUart ) deviceData.type = BluetoothDeviceData.kType_Uart;

        deviceData.uuids = uuids;
    }


    /**
     * The library parser recognizes iBeacon and Eddystone frames; each match sets type and
     * typeString and fills only its own fields. When several frames are present, later ones
     * overwrite shared fields such as txPower.
     */
    public void parseScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord, BluetoothDeviceData deviceData)
    {
        // Parse the advertising packet into its AD structures.
        final List<ADStructure> structures =
                ADPayloadParser.getInstance().parse(scanRecord);

        for (ADStructure structure : structures) {


            if (structure instanceof IBeacon) {

                Log.d(TAG,"Found IBeacon");
                // iBeacon
                IBeacon iBeacon = (IBeacon)structure;
                deviceData.type = BluetoothDeviceData.kType_Beacon;
                deviceData.typeString = "iBeacon";
                // The iBeacon's calibrated power is stored in the same txPower field that the AD
                // walk filled.
                deviceData.txPower = iBeacon.getPower(); // Calibrated RSSI @ 1m
                deviceData.proximityId = iBeacon.getUUID().toString();
                deviceData.major = iBeacon.getMajor();
                deviceData.minor = iBeacon.getMinor();

            } else if (structure instanceof Eddystone) {
                //Eddystone
                deviceData.type = BluetoothDeviceData.kType_UriBeacon;
                deviceData.typeString = "Eddystone";

                if (structure instanceof EddystoneUID) {
                    final EddystoneUID es = (EddystoneUID) structure;

                    Log.d(TAG, " PWR = " + es.getTxPower());
                    deviceData.namespaceId = es.getNamespaceIdAsString();
                    deviceData.instanceId = es.getInstanceIdAsString();
                    deviceData.txPower = es.getTxPower();
                } else if (structure instanceof EddystoneURL) {
                    Log.d(TAG,"Found EddystoneURL");
                    final EddystoneURL es = (EddystoneURL) structure;
                    Log.d(TAG," URL = " + es.getURL() + " PWR = " + es.getTxPower());
                    // A missing URL is stored as an empty string.
                    deviceData.url = es.getURL() != null ? es.getURL().toString() : "";
                    deviceData.txPower = es.getTxPower();
                } else if (structure instanceof EddystoneTLM) {
                    Log.d(TAG,"Found EddystoneTLM");
                    final EddystoneTLM es = (EddystoneTLM) structure;
                    deviceData.batteryVoltage = es.getBatteryVoltage();
                    deviceData.temperature = es.getBeaconTemperature();
                    deviceData.advertisementCount = es.getAdvertisementCount();
                    deviceData.elapsedTime = es.getElapsedTime();
                }
            }
        }
    }

    /** Connection data for a single service characteristic */
    class CharInf
    {
        /**
         * svcId and charId are kept as the script passed them; only the mServiceList key is
         * lowercased. charType is lowercased where it is used.
         */
        String svcId;
        String charId;
        String charType;
        /**
         * Script callbacks for reads and for notifications; onDataAvailable fires whichever are
         * non-null, and both if both are set.
         */
        String callbackR;
        String callbackW;
        /**
         * The service is resolved from svcId at the moment of each call.
         */
        BluetoothGattService svc;
    }

}
