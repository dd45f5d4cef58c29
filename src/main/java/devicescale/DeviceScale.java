/*
 * Supplies a scale of 0.75 on devices whose uppercased Build.DEVICE is A3Y17LTE, and 1.0
 * elsewhere; ScaleProviders uses isTargetDevice to decide whether to register it.
 */
package devicescale;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

import scale.ScaleProvider;

public class DeviceScale implements ScaleProvider {

    private final static List DEVICES = Arrays.asList( new String[] { "A3Y17LTE" } );

    static boolean isTargetDevice() {
        // Uppercasing first makes the match case-insensitive against the single list entry.
        return DEVICES.contains( Build.DEVICE.toUpperCase() );
    }

    @Override
    public float getScale() {
        if ( "A3Y17LTE".equals( Build.DEVICE.toUpperCase() ) ) {
            return 0.75F;
        }
        return 1.0F;
    }

    @Override
    public float getDefaultScale() {
        return 1.0F;
    }

}
