/*
 * Builds the list handed to ScaleRegistry: one DeviceScale on the target device, otherwise an
 * empty list.
 */
package devicescale;

import java.util.ArrayList;
import java.util.List;

public abstract class ScaleProviders {

    static List createProviders() {
        final List providers = new ArrayList<>();
        if ( DeviceScale.isTargetDevice() ) {
            providers.add( new DeviceScale() );
        }
        return providers;
    }

}
