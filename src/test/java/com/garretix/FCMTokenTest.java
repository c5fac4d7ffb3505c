/*
 * Checks that FCMToken's text form is the prefix fcmToken: followed by the token.
 */
package com.garretix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FCMTokenTest {
    @Test
    public void toStringNamesTheToken() {
        assertEquals("fcmToken: abc", new FCMToken("abc").toString());
    }
}
