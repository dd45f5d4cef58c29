/*
 * Shadows the context's bindService so the host can create the app's service the first time it is
 * bound, then binds as usual.
 */
package com.obrinor.fixgenius;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host creates one of the app's services when the app first binds it, as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Runs before the real bind, so the service exists when the binding goes ahead.
        PageHost.beforeBind(intent);
        return super.bindService(intent, connection, flags);
    }
}
