/*
 * Checks EventEmitter.sendEvent against the React Native stubs, whose ReactContext records each
 * JavaScript module call as its method name and then its arguments.
 */
package com.garretix;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class EventEmitterTest {
    @Test
    public void stageReachesJavaScriptAsPayloadLifecycleEvent() {
        ReactContext reactContext = new ReactContext();
        EventEmitter.reactInstanceManager = new ReactInstanceManager(reactContext);
        EventEmitter.sendEvent("ADRICH_MTU_CHANGED");
        // One emit call carries the event name PayloadLifecycleEventOccurred and a map whose name
        // entry is the stage that was passed in.
        assertEquals(Collections.singletonList(Arrays.asList("emit", "PayloadLifecycleEventOccurred",
                Collections.singletonMap("name", "ADRICH_MTU_CHANGED"))), reactContext.jsCalls);
    }

    @Test
    public void withoutManagerOrLiveContextNothingIsThrown() {
        EventEmitter.reactInstanceManager = null;
        EventEmitter.sendEvent("ADRICH_MTU_CHANGED");
        // A manager whose current context is null must be skipped, just as a missing manager is.
        EventEmitter.reactInstanceManager = new ReactInstanceManager(null);
        EventEmitter.sendEvent("ADRICH_MTU_CHANGED");
    }
}
