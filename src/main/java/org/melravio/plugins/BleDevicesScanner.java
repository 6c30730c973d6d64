/*
 * Wraps the adapter's LE scan so one object can start and stop it with the service filter and
 * callback given at construction. mIsScanning holds what startLeScan returned, so a start the
 * adapter refuses reads as not scanning, and stop() always clears it.
 */
package org.melravio.plugins;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

/** Scans for BLE devices until stopped. */
public class BleDevicesScanner {

    private final BluetoothAdapter mAdapter;
    private final UUID[] mServicesToScan;
    private final BluetoothAdapter.LeScanCallback mCallback;
    private boolean mIsScanning;

    /** servicesToScan may be null to see every device. */
    public BleDevicesScanner( BluetoothAdapter adapter, UUID[] servicesToScan, BluetoothAdapter.LeScanCallback callback )
    {
        mAdapter = adapter;
        mServicesToScan = servicesToScan;
        mCallback = callback;
    }

    public void start()
    {
        mIsScanning = mAdapter.startLeScan( mServicesToScan, mCallback );
    }

    public void stop()
    {
        mAdapter.stopLeScan( mCallback );
        mIsScanning = false;
    }

    public boolean isScanning()
    {
        return mIsScanning;
    }
}
