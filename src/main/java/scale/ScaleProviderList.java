/*
 * Looks up a ScaleProvider by class in a list that is stored as passed, not copied.
 */
package scale;

import java.util.List;

public class ScaleProviderList {

    private final List providers;

    public ScaleProviderList(List providers) {
        this.providers = providers;
    }

    /**
     * Returns the first provider that is an instance of the given class, or null if none is.
     */
    public ScaleProvider get(Class type) {
        for ( Object provider : providers ) {
            // List order decides the winner when several match; a match that is not a
            // ScaleProvider throws ClassCastException.
            if ( type.isInstance( provider ) ) {
                return (ScaleProvider) provider;
            }
        }
        return null;
    }

}
