/*
 * Stand-in for React Native's ReactInstanceManager, which the app's React Native host creates and
 * hands to EventEmitter; here the host hands in the context that is live, or null for none.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public class ReactInstanceManager {
    private ReactContext currentReactContext;

    public ReactInstanceManager(ReactContext currentReactContext) {
        this.currentReactContext = currentReactContext;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }
}
