/*
 * Checks that XorCipher.encode and decode with the same key give back the original text, and pins
 * the exact encoding of a short input.
 */
package com.ELBETIX.StarTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XorCipherTest {

    @Test
    public void encodeThenDecodeGivesTheTextBack() {
        String encoded = XorCipher.encode("sky at night", "key");
        assertNotEquals("sky at night", encoded);
        // 's' ^ 'k' = 0x18, 'k' ^ 'e' = 0x0e, 'y' ^ 'y' = 0: the key repeats every three bytes
        assertEquals("GA4A", XorCipher.encode("sky", "key"));
        // decode takes the encoded text and the same key used to encode it.
        assertEquals("sky at night", XorCipher.decode(encoded, "key"));
    }
}
