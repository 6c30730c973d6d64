/*
 * Runs a text script against BluetoothLE under Robolectric, reading the file named by the "script"
 * system property. Lines starting with @ go to BleDeviceStub, GetRes lines print the resolved
 * path, and every other line becomes a CallPlugin bundle whose answer is printed. This object is
 * the plug-in's parent, so script callbacks come back to CallScript and are printed too. The main
 * looper is idled after every line, so the device answers posted by the stub run before the next
 * line is read.
 */
package org.melravio.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: it loads the plug-in as an app would and runs a script on it.
 * mvn -q test -Dtest=ExampleHost -Dscript=FILE
 */
@RunWith( RobolectricTestRunner.class )
public class ExampleHost {

    @Test
    public void run() throws Exception
    {
        BleDeviceStub device = new BleDeviceStub( RuntimeEnvironment.getApplication() );
        BluetoothLE plugin = new BluetoothLE();
        plugin.Init( RuntimeEnvironment.getApplication(), this );

        for( String line : Files.readAllLines(Paths.get(System.getProperty("script"))) )
        {
            line = line.trim();
            // Blank lines and lines starting with # are skipped as comments.
            if( line.isEmpty() || line.startsWith("#") ) continue;
            System.out.println( "> " + line );
            // Fields are split on |, and there is no escape, so a value cannot contain a | itself.
            String[] f = line.split( "\\|" );
            if( line.startsWith("@") )
                device.line( line );
            else if( f[0].equals("GetRes") )
                System.out.println( "= " + plugin.GetRes(f[1]).getPath() );
            else
            {
                Bundle b = new Bundle();
                b.putString( "cmd", f[0] );
                for( int i=1; i<f.length; i++ )
                {
                    // A field such as "185", "-70" or "1.5" is sent as a float; forms like "1e3"
                    // or "+5" stay strings. Double quotes force a string, so "\"25\"" sends the
                    // text 25.
                    if( f[i].matches("-?[0-9]+(\\.[0-9]+)?") )
                        b.putFloat( "p" + i, Float.parseFloat(f[i]) );
                    else
                        b.putString( "p" + i, f[i].matches("\".*\"") ? f[i].substring(1, f[i].length()-1) : f[i] );
                }
                String ret = plugin.CallPlugin( b );
                if( ret != null ) System.out.println( "= " + ret );
            }
            shadowOf( Looper.getMainLooper() ).idle();
        }
        plugin.Release();
    }

    /** Runs a script callback: here, prints it. */
    public void CallScript( Bundle b )
    {
        StringBuilder s = new StringBuilder( "CallScript cmd=" + b.getString("cmd") );
        // Printing stops at the first missing pN key, so later parameters after a gap are not
        // shown.
        for( int i=1; b.containsKey("p" + i); i++ )
            s.append( " p" ).append( i ).append( "=" ).append( b.get("p" + i) );
        System.out.println( s );
    }
}
