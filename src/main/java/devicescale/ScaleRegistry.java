/*
 * Builds one ScaleProviderList from ScaleProviders once, at class initialization, and answers type
 * lookups through it.
 */
package devicescale;

import scale.ScaleProvider;
import scale.ScaleProviderList;

public abstract class ScaleRegistry {

    private static final ScaleProviderList REGISTRY = new ScaleProviderList( ScaleProviders.createProviders() );

    public static ScaleProvider get(Class type) {
        return REGISTRY.get( type );
    }

}
