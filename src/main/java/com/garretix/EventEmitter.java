package com.garretix;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Forwards pipeline stages to JavaScript as PayloadLifecycleEventOccurred events, with the stage
 * under "name".
 */
public class EventEmitter {
    public static ReactInstanceManager reactInstanceManager;

    public static void sendEvent(String eventName) {
        // Events are dropped when no React context is live or the manager is unset; errors are
        // swallowed so scanning never fails here.
        try {
            ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
            if (reactContext != null) {
                WritableMap params = Arguments.createMap();
                params.putString("name", eventName);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PayloadLifecycleEventOccurred", params);
            }
        } catch (Exception e) {
        }
    }
}
