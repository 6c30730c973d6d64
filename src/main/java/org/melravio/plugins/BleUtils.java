/*
 * Converts text values to BLE byte layouts and back to display text, and reaches the system
 * Bluetooth adapter; the methods hold no state, and BleManager gets its adapter here.
 */
package org.melravio.plugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.UUID;

/** Helpers for turning values into BLE bytes and for checking the adapter. */
public class BleUtils {

    /** The bytes of data as type, read back the same by BluetoothLE.DataToType / DataToString. */
    public static byte[] TypeToData( String data, String type )
    {
        // Whole-number types go through BigDecimal, so "25.0" becomes 25 and "2.9" becomes 2.
        // Values out of range keep only their low bits, so "300" as a byte gives 44. The type
        // match is case-sensitive: "Int" falls through to the string bytes at the end.
        if( type.equals("byte") )
            return new byte[] { new BigDecimal(data.trim()).byteValue() };
        else if( type.equals("char") )
            return ByteBuffer.allocate(2).putChar( data.charAt(0) ).array();
        else if( type.equals("short") )
            return ByteBuffer.allocate(2).putShort( new BigDecimal(data.trim()).shortValue() ).array();
        else if( type.equals("int") )
            return ByteBuffer.allocate(4).putInt( new BigDecimal(data.trim()).intValue() ).array();
        else if( type.equals("long") )
            return ByteBuffer.allocate(8).putLong( new BigDecimal(data.trim()).longValue() ).array();
        else if( type.equals("float") )
            return ByteBuffer.allocate(4).putFloat( Float.parseFloat(data) ).array();
        else if( type.equals("double") )
            return ByteBuffer.allocate(8).putDouble( Double.parseDouble(data) ).array();
        else if( type.equals("hex") || type.equals("array") )
        {
            // "hex" reads each field in base 16 ("0A,FF" gives 0A FF), while "array" uses
            // Integer.decode, so "10,0xFF" gives the same bytes. The cast keeps the low 8 bits, so
            // 255 becomes -1. Empty data splits into one empty field and throws
            // NumberFormatException.
            String[] ss = data.split(",");
            byte[] dd = new byte[ss.length];
            for( int i=0; i<ss.length; i++ )
                dd[i] = (byte) (type.equals("hex") ? Integer.parseInt(ss[i].trim(), 16) : Integer.decode(ss[i].trim()));
            return dd;
        }
        else
            return data.getBytes();
    }

    /** Bytes as upper-case hex pairs separated by spaces, e.g. "0A FF". */
    public static String bytesToHexWithSpaces( byte[] bytes )
    {
        StringBuilder s = new StringBuilder();
        for( byte b : bytes )
            s.append( s.length() > 0 ? " " : "" ).append( String.format("%02X", b & 0xFF) );
        return s.toString();
    }

    public static BluetoothAdapter getBluetoothAdapter( Context ctx )
    {
        return ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** 0 when the device has BLE and its adapter is on, else non-zero. */
    public static int getBleStatus( Context ctx )
    {
        // Returns 1 when the device lacks the BLE feature, and 2 when the adapter is missing or
        // switched off.
        if( !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) )
            return 1;
        BluetoothAdapter adapter = getBluetoothAdapter(ctx);
        return adapter != null && adapter.isEnabled() ? 0 : 2;
    }

    /** The UUID of 16 bytes in an AD structure's little-endian order. */
    public static UUID getUuidFromByteArrayLittleEndian( byte[] bytes )
    {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // Reversing turns the little-endian AD order into the big-endian order UUID expects. The
        // input must be exactly 16 bytes: more overflows the buffer, and fewer makes getLong
        // underflow.
        for( int i=bytes.length-1; i>=0; i-- )
            buffer.put( bytes[i] );
        buffer.flip();
        return new UUID( buffer.getLong(), buffer.getLong() );
    }
}
