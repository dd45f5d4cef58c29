/*
 * Carries an input configuration as an Object, which SessionConfigurationCompat casts to
 * InputConfiguration.
 */
package config;

/**
 * Holds the platform InputConfiguration of a reprocessable session, typed as Object.
 */
public final class InputConfigurationCompat {

    private Object configuration;

    public Object getConfiguration() {
        return configuration;
    }
}
