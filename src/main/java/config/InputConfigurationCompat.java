package config;

import android.hardware.camera2.params.InputConfiguration;

/**
 * Holds the platform InputConfiguration of a reprocessable session, typed as Object.
 */
public final class InputConfigurationCompat {

    private final Object configuration;

    public InputConfigurationCompat(int width, int height, int format) {
        this.configuration = new InputConfiguration(width, height, format);
    }

    public Object getConfiguration() {
        return configuration;
    }
}
