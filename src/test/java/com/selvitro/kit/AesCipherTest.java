package com.selvitro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.IllegalBlockSizeException;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    /** K4: a text of whole 16-byte blocks goes out as Base64 cipher text and comes back; other lengths are refused (no padding). */
    @Test
    public void encryptsAndDecryptsWholeBlocks() throws Exception {
        String text = "probe EX320001 on channel 6 (5G)";
        String sealed = AesCipher.encrypt(text);
        assertEquals(32, ConfigReader.decode(sealed).length);
        assertNotEquals(text, new String(ConfigReader.decode(sealed)));
        assertEquals(text, AesCipher.decrypt(sealed));
        assertThrows(IllegalBlockSizeException.class, () -> AesCipher.encrypt("seventeen bytes!!"));
    }
}
