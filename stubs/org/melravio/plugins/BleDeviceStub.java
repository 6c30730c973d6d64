/*
 * Stand-in for real BLE peripherals: there is no radio here, so this plays the devices under
 * Robolectric. It turns Bluetooth and the BLE feature on and takes lines (fields split on |):
 *   @adv|ADDRESS|NAME|RSSI|HEX            the device advertises the scan record HEX to every running LE scan
 *   @gatt|ADDRESS|SERVICE|CHAR[=HEX]|...  the device serves that service; each characteristic is readable,
 *                                         writable and notifiable (0x2902 descriptor) and holds HEX
 *   @notify|ADDRESS|CHAR|HEX              the device notifies HEX, if the client enabled notifications
 *   @drop|ADDRESS                         the device drops the link
 * A connect and each write are answered after the call has returned, as a radio does; a write
 * that comes while one is pending is refused. Each write prints "device ADDRESS got CHAR HEX"
 * and is kept in got.
 */
package org.melravio.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleDeviceStub {

    public static final List<String> got = new ArrayList<>();
    private static final UUID CCCD = UUID.fromString( BluetoothLE.CLIENT_CHARACTERISTIC_CONFIG );

    private final BluetoothAdapter adapter;
    private final Map<String, List<BluetoothGattService>> services = new HashMap<>();
    private final Map<String, BluetoothGatt> links = new HashMap<>();

    public BleDeviceStub( Context ctx )
    {
        got.clear();
        adapter = BleUtils.getBluetoothAdapter( ctx );
        shadowOf( adapter ).setEnabled( true );
        shadowOf( ctx.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
    }

    public void line( String line )
    {
        final String[] f = line.split( "\\|" );
        final String address = f[1];
        switch( f[0] )
        {
            case "@adv":
                shadowOf( adapter.getRemoteDevice(address) ).setName( f[2] );
                for( BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()) )
                    cb.onLeScan( adapter.getRemoteDevice(address), Integer.parseInt(f[3]), hex(f[4]) );
                break;
            case "@gatt":
                BluetoothGattService service = new BluetoothGattService( UUID.fromString(f[2]), BluetoothGattService.SERVICE_TYPE_PRIMARY );
                for( int i=3; i<f.length; i++ )
                {
                    String[] cv = f[i].split( "=" );
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic( UUID.fromString(cv[0]),
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE );
                    c.addDescriptor( new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE) );
                    if( cv.length > 1 ) c.setValue( hex(cv[1]) );
                    service.addCharacteristic( c );
                }
                services.computeIfAbsent( address, a -> new ArrayList<>() ).add( service );
                shadowOf( adapter.getRemoteDevice(address) ).setGattConnectionInterceptor( gatt ->
                        new Handler( Looper.getMainLooper() ).post( () -> {
                            for( BluetoothGattService s : services.get(address) )
                                shadowOf( gatt ).addDiscoverableService( s );
                            links.put( address, gatt );
                            shadowOf( gatt ).notifyConnection( address );
                        } ) );
                break;
            case "@notify":
                BluetoothGatt gatt = links.get( address );
                for( BluetoothGattService s : services.get(address) )
                {
                    BluetoothGattCharacteristic c = s.getCharacteristic( UUID.fromString(f[2]) );
                    if( c != null && Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) )
                    {
                        c.setValue( hex(f[3]) );
                        shadowOf( gatt ).getGattCallback().onCharacteristicChanged( gatt, c, c.getValue() );
                    }
                }
                break;
            case "@drop":
                shadowOf( links.get(address) ).notifyDisconnection( address );
                break;
        }
    }

    static byte[] hex( String s )
    {
        byte[] b = new byte[s.length() / 2];
        for( int i=0; i<b.length; i++ )
            b[i] = (byte) Integer.parseInt( s.substring(2*i, 2*i+2), 16 );
        return b;
    }

    /** Sees every write that reaches a device, and answers it later, one at a time, as a radio does. */
    @Implements( BluetoothGatt.class )
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt realGatt;
        private boolean busy;

        @Override
        public boolean writeIncomingCharacteristic( BluetoothGattCharacteristic c )
        {
            if( busy ) return false;
            busy = true;
            String line = "device " + realGatt.getDevice().getAddress() + " got " + c.getUuid() + " " + BleUtils.bytesToHexWithSpaces( c.getValue() );
            new Handler( Looper.getMainLooper() ).post( () -> {
                busy = false;
                System.out.println( line );
                got.add( line );
                super.writeIncomingCharacteristic( c );
            } );
            return true;
        }
    }
}
