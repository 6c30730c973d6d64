/*
 * Robolectric tests that drive BluetoothLE through CallPlugin as a host would, while BleDeviceStub
 * plays the peripherals. The test object is the parent given to Init, so every script callback
 * lands in calls in order, and helpers such as names(), last() and received() read them back.
 * call() and dev() both idle the main looper, so answers the stub posts, such as connections and
 * write results, have run before the next step or assertion.
 */
package org.melravio.plugins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class BluetoothLETest {

    static final String DEV = "C0:FF:EE:00:00:02";
    static final String SVC = "0000180f-0000-1000-8000-00805f9b34fb", CHR = "00002a19-0000-1000-8000-00805f9b34fb";
    static final String UART = BluetoothLE.UUID_UART_SERVICE + "|" + BluetoothLE.UUID_TX + "|" + BluetoothLE.UUID_RX;

    /**
     * Every CallScript bundle in arrival order; a test may clear it to look at one step only.
     */
    final List<Bundle> calls = new ArrayList<>();
    Context ctx;
    BleDeviceStub device;
    BluetoothLE plugin;

    /** The plug-in's parent: records each script callback. */
    public void CallScript( Bundle b ) { calls.add( b ); }

    @Before
    public void setUp()
    {
        ctx = RuntimeEnvironment.getApplication();
        // A fresh stub clears the shared got list and turns Bluetooth and the BLE feature on
        // before the plug-in is initialised.
        device = new BleDeviceStub( ctx );
        plugin = new BluetoothLE();
        plugin.Init( ctx, this );
    }

    /** Sends a command as the host does: numbers as floats, the rest as strings. */
    String call( String cmd, Object... p )
    {
        Bundle b = new Bundle();
        b.putString( "cmd", cmd );
        for( int i=0; i<p.length; i++ )
            if( p[i] instanceof Float ) b.putFloat( "p" + (i+1), (Float) p[i] );
            else b.putString( "p" + (i+1), (String) p[i] );
        String ret = plugin.CallPlugin( b );
        shadowOf( getMainLooper() ).idle();
        return ret;
    }

    void dev( String line )
    {
        device.line( line );
        shadowOf( getMainLooper() ).idle();
    }

    /** Connects to DEV, which serves UART and SVC with CHR holding value. */
    void connect( String options, String value )
    {
        // Two @gatt lines for one address add up, so DEV serves both the UART service and SVC once
        // connected.
        dev( "@gatt|" + DEV + "|" + UART );
        dev( "@gatt|" + DEV + "|" + SVC + "|" + CHR + "=" + value );
        // Registering OnConnect is why names() in later tests begins with "OnConnect".
        call( "SetOnConnect", "OnConnect" );
        call( "Connect", DEV, options );
    }

    List<String> names()
    {
        List<String> n = new ArrayList<>();
        for( Bundle b : calls ) n.add( b.getString("cmd") );
        return n;
    }

    /**
     * Throws when no callback has arrived yet.
     */
    Bundle last() { return calls.get( calls.size()-1 ); }

    /** The texts that reached OnReceive, decoded from their json:atob('...'). */
    List<String> received()
    {
        List<String> r = new ArrayList<>();
        for( Bundle b : calls )
            if( b.getString("cmd").equals("OnReceive") )
                r.add( new String(Base64.decode(b.getString("p1").replaceAll("json:atob\\('(.*)'\\)", "$1"), 0)) );
        return r;
    }

    @Test
    public void lifeCycle()
    {
        assertEquals( "1.0", call("GetVersion") );
        // GetRes resolves under the app's private "Plugins" directory in bluetoothle/res.
        assertEquals( new File(ctx.getDir("Plugins", Context.MODE_PRIVATE), "bluetoothle/res/a.png"), plugin.GetRes("a.png") );
        // Release is called both before any connection and after one, and must cope with each.
        plugin.Release();
        connect( null, "" );
        plugin.Release();
        assertEquals( "false", call("IsConnected") );
        // The first GATT object created for DEV must have been closed by the second Release.
        assertTrue( shadowOf(shadowOf(BleUtils.getBluetoothAdapter(ctx).getRemoteDevice(DEV)).getBluetoothGatts().get(0)).isClosed() );
    }

    @Test
    public void scanReportsAdvertisementsUntilStoppedAndNotWithBluetoothOff()
    {
        String adv = "@adv|" + DEV + "|Tag|-70|0201060303E0FF";
        call( "SetOnDevice", "OnDevice" );
        call( "StartScan" );
        dev( adv );
        Bundle b = last();
        // p3 is false and p4 the signal strength, and p5 carries the raw scan record bytes in its
        // json text.
        assertEquals( Arrays.asList("Tag", DEV, false, -70, "json:{type:\"Unknown\",scanRecord:[0x02,0x01,0x06,0x03,0x03,0xE0,0xFF]}"),
                Arrays.asList(b.get("p1"), b.get("p2"), b.get("p3"), b.get("p4"), b.get("p5")) );
        // A second StartScan, a StopScan and a switched-off adapter each lead to an advertisement
        // reaching no callback, which the final size of one checks.
        call( "StartScan" );
        dev( adv );
        call( "StartScan" );
        call( "StopScan" );
        dev( adv );
        shadowOf( BleUtils.getBluetoothAdapter(ctx) ).setEnabled( false );
        call( "StartScan" );
        dev( adv );
        assertEquals( 1, calls.size() );
    }

    @Test
    public void scanDecodesBeacons()
    {
        call( "SetOnDevice", "OnDevice" );
        call( "StartScan" );
        dev( "@adv|" + DEV + "|B|-60|0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5" );
        assertEquals( "json:{type:\"iBeacon\",txPower:-59,Id:\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",major:1,minor:2}", last().getString("p5") );
        String eddystone = "@adv|C0:FF:EE:00:00:03|E|-60|0201060303AAFE";
        // Three Eddystone frames from one address are sent in a row; the expected p5 holds fields
        // from all three in one description.
        dev( eddystone + "0E16AAFE10EB036578616D706C6507" );
        dev( eddystone + "1716AAFE00EC00112233445566778899AABBCCDDEEFF0000" );
        dev( eddystone + "1116AAFE20000BB81980000000070000000A" );
        assertEquals( "json:{type:\"Eddystone\",txPower:-20,url:\"https://example.com\",batteryVoltage:3000,temperature:25.5,"
                + "advertisementCount:7,elapsedTime:1000,namespaceId:\"00112233445566778899\",instanceId:\"AABBCCDDEEFF\"}", last().getString("p5") );
        // A record that matches no known beacon type is still reported, with the device name in
        // p1.
        dev( "@adv|" + DEV + "|X|-60|FE16E0FF" );
        assertEquals( "X", last().getString("p1") );
    }

    @Test
    public void connectFiresOnConnectAndOnDisconnect()
    {
        call( "SetOnDisconnect", "OnDisconnect" );
        assertEquals( "false", call("IsConnected") );
        connect( null, "" );
        assertEquals( "true", call("IsConnected") );
        // Disconnect must fire OnDisconnect, and so must a link the device drops itself with
        // @drop.
        call( "Disconnect" );
        assertEquals( "false", call("IsConnected") );
        call( "Connect", DEV );
        dev( "@drop|" + DEV );
        assertEquals( Arrays.asList("OnConnect", "OnDisconnect", "OnConnect", "OnDisconnect"), names() );
    }

    @Test
    public void sendUartInEachMode()
    {
        connect( "uart", "" );
        call( "SendUart", "hi" );
        call( "SetUartMode", "hex" );
        // Each UART mode parses its own text: "hex" reads base-16 fields, and "int" reads decimal,
        // so "10,255" gives the same two bytes as "0A,FF".
        call( "SendUart", "0A,FF" );
        call( "SetUartMode", "int" );
        call( "SendUart", "10,255" );
        String got = "device " + DEV + " got " + BluetoothLE.UUID_TX;
        assertEquals( Arrays.asList(got + " 68 69", got + " 0A FF", got + " 0A FF"), BleDeviceStub.got );
    }

    @Test
    public void sendUartLongerThanTwentyBytesArrivesWholeAndInOrder()
    {
        connect( "uart", "" );
        String msg = "The quick brown fox jumps over the lazy dog";
        // The 43-character message must reach the stub as three writes, in order. The stub refuses
        // a write while one is pending, so any write the plug-in sent early would be missing from
        // got.
        call( "SendUart", msg );
        StringBuilder s = new StringBuilder();
        for( String line : BleDeviceStub.got )
            for( String h : line.substring(line.lastIndexOf(BluetoothLE.UUID_TX) + BluetoothLE.UUID_TX.length() + 1).split(" ") )
                s.append( (char) Integer.parseInt(h, 16) );
        assertEquals( 3, BleDeviceStub.got.size() );
        assertEquals( msg, s.toString() );
    }

    @Test
    public void uartIdsAndRedBearChooseTheService()
    {
        String svc = "0000ffe0-0000-1000-8000-00805f9b34fb", tx = "0000ffe1-0000-1000-8000-00805f9b34fb", rx = "0000ffe2-0000-1000-8000-00805f9b34fb";
        // Custom UART ids are used for DEV; for the shield, the "redbear" option selects the
        // BLE_SHIELD service instead.
        call( "SetUartIds", svc, tx, rx );
        call( "SetOnUartReceive", "OnReceive" );
        dev( "@gatt|" + DEV + "|" + svc + "|" + tx + "|" + rx );
        call( "Connect", DEV, "uart" );
        call( "SendUart", "a" );
        // A notification on the custom RX characteristic must reach OnReceive.
        dev( "@notify|" + DEV + "|" + rx + "|62" );
        String shield = "C0:FF:EE:00:00:04";
        dev( "@gatt|" + shield + "|" + BluetoothLE.BLE_SHIELD_SERVICE + "|" + BluetoothLE.BLE_SHIELD_TX + "|" + BluetoothLE.BLE_SHIELD_RX );
        call( "Connect", shield, "uart,redbear" );
        call( "SendUart", "c" );
        assertEquals( Arrays.asList("device " + DEV + " got " + tx + " 61", "device " + shield + " got " + BluetoothLE.BLE_SHIELD_TX + " 63"), BleDeviceStub.got );
        assertEquals( Arrays.asList("b"), received() );
    }

    @Test
    public void uartReceiveGoesToCallbackPerFrame()
    {
        call( "SetOnUartReceive", "OnReceive" );
        call( "SetSplitMode", "end", ";" );
        connect( "uart", "" );
        // Bytes after the ';' terminator do not finish a frame, so only one text arrives.
        dev( "@notify|" + DEV + "|" + BluetoothLE.UUID_RX + "|68693B6F" );
        assertEquals( Arrays.asList("hi"), received() );
    }

    @Test
    public void uartReceiveFramesPerSplitAndUartMode()
    {
        call( "SetOnUartReceive", "OnReceive" );
        connect( "uart", "" );
        // Columns: UART mode, split mode, its two parameters, the notified hex, and the expected
        // frames joined with |.
        String[][] cases = {
            { "text", "off", "", "", "6162", "a|b" },
            { "text", "start-end", "<", ">", "783C61623E", "ab" },
            { "text", "size", "3", "", "616263646566", "abc|def" },
            { "hex", "end", "0D", "", "01AB0D", "01,AB" },
            { "hex", "size", "2", "", "01AB", "01,AB" },
            { "int", "start-end", "2", "3", "090201AB03", "0x01,0xAB" },
            { "int", "size", "2", "", "01AB", "0x01,0xAB" },
        };
        for( String[] c : cases )
        {
            calls.clear();
            call( "SetUartMode", c[0] );
            // Turning splitting off first resets the framing state, so leftovers from the last
            // case do not leak into this one.
            call( "SetSplitMode", "off" );
            call( "SetSplitMode", c[1], c[2], c[3] );
            dev( "@notify|" + DEV + "|" + BluetoothLE.UUID_RX + "|" + c[4] );
            // The joined case row serves as the failure message, naming the case that failed.
            assertEquals( String.join(" ", c), Arrays.asList(c[5].split("\\|")), received() );
        }
    }

    @Test
    public void readValueAsEachKindOfType()
    {
        // The characteristic holds the four bytes 0000002A, which "int" reads as 42, "hex" as a
        // quoted comma list, and "array" as a bracketed 0x list.
        connect( null, "0000002A" );
        call( "ReadValue", SVC, CHR, "int", "OnRead" );
        assertEquals( Arrays.asList("OnRead", SVC, CHR, 42), Arrays.asList(last().get("cmd"), last().get("p1"), last().get("p2"), last().get("p3")) );
        call( "ReadValue", SVC, CHR, "hex", "OnRead" );
        assertEquals( "\"00,00,00,2A\"", last().get("p3") );
        call( "ReadValue", SVC, CHR, "array", "OnRead" );
        assertEquals( "[0x00,0x00,0x00,0x2A]", last().get("p3") );
    }

    @Test
    public void readValueWithUpperCaseIdsReachesItsCallback()
    {
        connect( null, "07" );
        // Upper-case ids must still find the service and characteristic and reach OnRead.
        call( "ReadValue", SVC.toUpperCase(), CHR.toUpperCase(), "byte", "OnRead" );
        assertEquals( (byte) 7, last().get("p3") );
    }

    @Test
    public void watchValueReportsNotificationsUntilUnwatched()
    {
        connect( null, "" );
        call( "WatchValue", SVC, CHR, "byte", "OnWatch" );
        dev( "@notify|" + DEV + "|" + CHR + "|05" );
        // The second notification must not be reported, because unwatching turns notifications off
        // and the stub only notifies when they are enabled.
        call( "UnWatchValue", SVC, CHR );
        dev( "@notify|" + DEV + "|" + CHR + "|06" );
        assertEquals( Arrays.asList("OnConnect", "OnWatch"), names() );
        assertEquals( (byte) 5, last().get("p3") );
    }

    @Test
    public void writeValueWritesTheTypedBytes()
    {
        connect( null, "" );
        // The type is given as "Int" and the value as a float, as a host sends them, and the
        // result must be the four big-endian bytes of 25.
        call( "WriteValue", SVC, CHR, "Int", 25f );
        assertEquals( Arrays.asList("device " + DEV + " got " + CHR + " 00 00 00 19"), BleDeviceStub.got );
    }

    @Test
    public void setMtuAnswersWhetherTheRequestWentOut()
    {
        // Before any connection the MTU request cannot go out, so the answer is "false".
        assertEquals( "false", call("SetMtu", 185f) );
        connect( null, "" );
        assertEquals( "true", call("SetMtu", 185f) );
    }

    @Test
    public void typeToDataIsReadBackAsTheSameType()
    {
        String[][] cases = { { "byte", "-5" }, { "char", "A" }, { "short", "25.0" }, { "int", "-70000" },
            { "long", "123456789012" }, { "float", "1.5" }, { "double", "0.1" }, { "string", "hi" }, { "text", "é" } };
        for( String[] c : cases )
        {
            Bundle b = new Bundle();
            BluetoothLE.DataToType( BleUtils.TypeToData(c[1], c[0]), c[0], false, b, "v" );
            // Removing ".0" lets "25.0" given as a short match the "25" read back; the other
            // values print as they were written.
            assertEquals( c[0], c[1].replace(".0", ""), String.valueOf(b.get("v")) );
        }
        // The type names here are capitalised, "Hex" and "Int", and each picks its own output
        // form.
        assertEquals( "\"0A,FF\"", BluetoothLE.DataToString(BleUtils.TypeToData("0A,FF", "hex"), "Hex") );
        assertEquals( "[0x0A,0xFF]", BluetoothLE.DataToString(BleUtils.TypeToData("10,0xFF", "array"), "Int") );
    }

    @Test
    public void uartOptionWithoutUartServiceStillConnects()
    {
        dev( "@gatt|" + DEV + "|" + SVC + "|" + CHR );
        call( "SetOnConnect", "OnConnect" );
        // The "uart" option on a device without the UART service must still connect, and SendUart
        // then writes nothing.
        call( "Connect", DEV, "uart" );
        call( "SendUart", "hi" );
        assertEquals( Arrays.asList("OnConnect"), names() );
        assertTrue( BleDeviceStub.got.isEmpty() );
    }

    @Test
    public void commandsWhileNotConnectedDoNothing()
    {
        call( "SetOnUartReceive", "OnReceive" );
        call( "ReadValue", SVC, CHR, "byte", "OnRead" );
        call( "WatchValue", SVC, CHR, "byte", "OnWatch" );
        call( "UnWatchValue", SVC, CHR );
        call( "WriteValue", SVC, CHR, "byte", 1f );
        call( "SendUart", "hi" );
        call( "Disconnect" );
        assertTrue( calls.isEmpty() );
        assertTrue( BleDeviceStub.got.isEmpty() );
    }
}
