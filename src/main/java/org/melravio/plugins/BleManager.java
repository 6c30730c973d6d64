/*
 * Holds one GATT connection. connect() opens it through BleUtils' adapter, and Android reports
 * back through the overridden callbacks on this object, which update mState and pass events on to
 * the listener. Service discovery starts by itself once connected. Reads, descriptor writes,
 * characteristic writes and MTU requests become BooleanSupplier entries in mQueue: the head is the
 * running operation, and each completion callback calls done() to pop it and start the next.
 * Notifications reach the listener outside the queue. setBleListener must come before connect,
 * since mListener is used without a null check.
 */
package org.melravio.plugins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Keeps the GATT link to one BLE device. Android runs one GATT operation at a time,
 * so reads and writes are queued and the next one starts from each one's callback.
 */
public class BleManager extends BluetoothGattCallback {

    /**
     * Events this class pushes out; onDataAvailable is called both for read results and for
     * notifications.
     */
    public interface BleManagerListener {
        void onConnecting();
        void onConnected();
        void onDisconnected();
        void onServicesDiscovered();
        void onDataAvailable( BluetoothGattCharacteristic characteristic );
        void onDataAvailable( BluetoothGattDescriptor descriptor );
        void onReadRemoteRssi( int rssi );
    }

    private BleManagerListener mListener;
    private BluetoothGatt mGatt;
    /**
     * Mirrors the last newState from onConnectionStateChange, except that connect and close set it
     * directly.
     */
    private int mState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * The head is the operation in flight; entries behind it have not been started yet.
     */
    private final ArrayDeque<BooleanSupplier> mQueue = new ArrayDeque<>();

    public BleManager( Context ctx )
    {
    }

    public void setBleListener( BleManagerListener listener )
    {
        mListener = listener;
    }

    public void connect( Context ctx, String address )
    {
        // Closing first drops any earlier link and its pending operations, so only one connection
        // is ever held.
        close();
        mState = BluetoothProfile.STATE_CONNECTING;
        mListener.onConnecting();
        // autoConnect is false, so this is a direct connect attempt; its outcome arrives later in
        // onConnectionStateChange.
        mGatt = BleUtils.getBluetoothAdapter(ctx).getRemoteDevice(address).connectGatt( ctx, false, this );
    }

    public void disconnect()
    {
        // Only asks for the link to drop; mState and the queue change when the disconnected
        // callback arrives, and mGatt is kept until close().
        if( mGatt != null ) mGatt.disconnect();
    }

    public void close()
    {
        if( mGatt != null ) mGatt.close();
        mGatt = null;
        mState = BluetoothProfile.STATE_DISCONNECTED;
        // Pending operations belong to the closed link and would otherwise run against the next
        // one.
        mQueue.clear();
    }

    public int getState()
    {
        return mState;
    }

    public String getConnectedDeviceAddress()
    {
        // Still gives the address after a remote disconnect, because only close() clears mGatt.
        return mGatt == null ? null : mGatt.getDevice().getAddress();
    }

    public BluetoothGattService getGattService( String uuid )
    {
        return mGatt == null ? null : mGatt.getService( UUID.fromString(uuid) );
    }

    private static BluetoothGattCharacteristic find( BluetoothGattService service, String uuid )
    {
        // A null service gives null, so the read and write methods below quietly do nothing when
        // the service was not found.
        return service == null ? null : service.getCharacteristic( UUID.fromString(uuid) );
    }

    public void readCharacteristic( BluetoothGattService service, String uuid )
    {
        final BluetoothGattCharacteristic c = find( service, uuid );
        if( c != null ) enqueue( () -> mGatt.readCharacteristic(c) );
    }

    public void enableNotification( BluetoothGattService service, String uuid, final boolean enable )
    {
        final BluetoothGattCharacteristic c = find( service, uuid );
        if( c == null ) return;
        // This is a local setting and is not queued; only the descriptor write below goes to the
        // device.
        mGatt.setCharacteristicNotification( c, enable );
        final BluetoothGattDescriptor d = c.getDescriptor( UUID.fromString(BluetoothLE.CLIENT_CHARACTERISTIC_CONFIG) );
        // If setValue fails, && skips the write and the operation counts as refused, so startNext
        // drops it.
        if( d != null ) enqueue( () -> d.setValue( enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE ) && mGatt.writeDescriptor(d) );
    }

    public void writeCharacteristic( BluetoothGattService service, String uuid, final byte[] bytes )
    {
        final BluetoothGattCharacteristic c = find( service, uuid );
        if( c != null ) enqueue( () -> c.setValue(bytes) && mGatt.writeCharacteristic(c) );
    }

    /**
     * Same as writeCharacteristic; kept as a second entry point.
     */
    public void writeService( BluetoothGattService service, String uuid, byte[] bytes )
    {
        writeCharacteristic( service, uuid, bytes );
    }

    /** Whether the request went out, or waits behind the running operation. */
    public boolean requestMtu( final int size )
    {
        // Gives false when not connected (mGatt is null), or when the request is refused and
        // nothing else was queued.
        return enqueue( () -> mGatt.requestMtu(size) );
    }

    private synchronized boolean enqueue( BooleanSupplier op )
    {
        if( mGatt == null ) return false;
        mQueue.add( op );
        // With the queue empty before this add, size is 1 and the operation starts now; with, say,
        // a read still running, size is 2 and the new one waits, returning true at once.
        return mQueue.size() > 1 || startNext();
    }

    /** Starts the operation at the head of the queue; one that is refused is dropped. */
    private synchronized boolean startNext()
    {
        while( !mQueue.isEmpty() )
        {
            // A true result leaves the operation at the head as the running one, until its
            // callback calls done().
            if( mQueue.peek().getAsBoolean() ) return true;
            // A refused operation will get no callback, so it is removed and the next one is
            // tried; otherwise the queue would stall.
            mQueue.poll();
        }
        // The queue ran empty or every entry was refused.
        return false;
    }

    /** The running operation's callback came: start the next one. */
    private synchronized void done()
    {
        // Assumes the callback answers the operation at the head; a completion that no queued
        // operation started would pop the wrong entry.
        mQueue.poll();
        startNext();
    }

    @Override
    public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState )
    {
        // Stored before the listener runs, so a listener calling getState() sees the new state.
        mState = newState;
        if( newState == BluetoothProfile.STATE_CONNECTED )
        {
            mListener.onConnected();
            // Discovery runs on every connection; the listener hears onServicesDiscovered only
            // when it succeeds.
            gatt.discoverServices();
        }
        else if( newState == BluetoothProfile.STATE_DISCONNECTED )
        {
            // Operations still queued can get no callback on a dropped link, so they are
            // discarded.
            mQueue.clear();
            mListener.onDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered( BluetoothGatt gatt, int status )
    {
        // A failed discovery is not reported, so the listener simply never gets
        // onServicesDiscovered.
        if( status == BluetoothGatt.GATT_SUCCESS ) mListener.onServicesDiscovered();
    }

    @Override
    public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
    {
        if( status == BluetoothGatt.GATT_SUCCESS ) mListener.onDataAvailable( characteristic );
        // Called whatever the status, so a failed read still lets the next operation start.
        done();
    }

    @Override
    public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic )
    {
        // Notifications come unasked, so they never touch the queue.
        mListener.onDataAvailable( characteristic );
    }

    @Override
    public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
    {
        // The write's status is not checked; the callback only advances the queue.
        done();
    }

    @Override
    public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status )
    {
        done();
    }

    @Override
    public void onMtuChanged( BluetoothGatt gatt, int mtu, int status )
    {
        // The new MTU is not reported, only used to start the next queued operation.
        done();
    }
}
