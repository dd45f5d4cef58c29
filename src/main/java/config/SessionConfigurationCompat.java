/*
 * Keeps the parts of a capture session request as given and converts them when asked.
 * toOutputConfigurations casts an untyped list into a typed one. getSessionConfiguration combines
 * all fields into a platform SessionConfiguration, adding the input configuration when one is
 * present.
 */
package config;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The parts of a capture session request: session type (SessionConfiguration.SESSION_REGULAR or
 * SESSION_HIGH_SPEED), OutputConfiguration list, executor, state callback and an optional input
 * configuration. From API 28 on it is turned into a platform SessionConfiguration.
 */
public final class SessionConfigurationCompat {

    private final int sessionType;
    /**
     * The reference is stored without copying, so later changes to the caller's list show through
     * here and in every conversion.
     */
    private final List outputConfigurations;
    private final Executor executor;
    private final CameraCaptureSession.StateCallback stateCallback;
    /**
     * No session of this app reprocesses an input, so nothing sets it; the session paths read it.
     */
    private InputConfigurationCompat inputConfiguration;

    public SessionConfigurationCompat(int sessionType, @NonNull List outputConfigurations,
            @NonNull Executor executor, @NonNull CameraCaptureSession.StateCallback stateCallback) {
        this.sessionType = sessionType;
        this.outputConfigurations = outputConfigurations;
        this.executor = executor;
        this.stateCallback = stateCallback;
    }

    /**
     * Builds a new typed list in the same order; an element that is not an OutputConfiguration
     * makes the cast throw ClassCastException.
     */
    public static List<OutputConfiguration> toOutputConfigurations(@NonNull List outputConfigurations) {
        List<OutputConfiguration> configs = new ArrayList<>(outputConfigurations.size());
        for (Object outputConfiguration : outputConfigurations) {
            configs.add((OutputConfiguration) outputConfiguration);
        }
        return configs;
    }

    public int getSessionType() {
        return sessionType;
    }

    public List getOutputConfigurations() {
        return outputConfigurations;
    }

    public Executor getExecutor() {
        return executor;
    }

    public CameraCaptureSession.StateCallback getStateCallback() {
        return stateCallback;
    }

    @Nullable
    public InputConfigurationCompat getInputConfiguration() {
        return inputConfiguration;
    }

    /**
     * Returns a platform SessionConfiguration (typed as Object), or null below API 28.
     */
    @Nullable
    public Object getSessionConfiguration() {
        // VERSION_CODES.P is API 28; SessionConfiguration is not constructed below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        // A new object on each call, built from the current contents of the stored list.
        SessionConfiguration config = new SessionConfiguration(sessionType,
                toOutputConfigurations(outputConfigurations), executor, stateCallback);
        if (inputConfiguration != null) {
            // The Object from getConfiguration must be a platform InputConfiguration, or the cast
            // throws.
            config.setInputConfiguration((InputConfiguration) inputConfiguration.getConfiguration());
        }
        return config;
    }
}
