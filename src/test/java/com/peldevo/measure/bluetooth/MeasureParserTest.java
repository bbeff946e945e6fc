/*
 * Tests CRC16 and MeasureParser on frames built by MeterFrames. One test checks that the checksum
 * gives the standard check value, one that only whole frames with a matching CRC are valid, and
 * one that a nonzero password must be entered until it is remembered.
 */
package com.peldevo.measure.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.peldevo.measure.common.CRC16;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MeasureParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void crcIsModbus() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x4B37 is the well-known CRC-16/MODBUS check value for the ASCII digits "123456789".
        assertEquals(0x4B37, CRC16.getCRC(check, check.length));
    }

    @Test
    public void onlyWholeFramesWithTheirCrcAreValid() {
        // The last two arguments come back as a blowing rate of -120 and a temperature in tenths,
        // so 215 reads as 21.5. A frame with the all-zero password needs saving but no
        // authentication.
        byte[] good = MeterFrames.frame("00000000", 6, -120, 215);
        MeasureParser parser = new MeasureParser(good, context);
        assertTrue(parser.isValid());
        assertTrue(parser.isNeedSave());
        assertFalse(parser.isNeedAuthenticate());
        assertEquals(-120, parser.getMeasureData().getBlowingRate());
        assertEquals(21.5f, parser.getMeasureData().getTemperature(), 0.001f);

        byte[] changed = good.clone();
        // Flipping one bit of byte 7, or cutting the frame to its first 11 bytes, makes it
        // invalid.
        changed[7] ^= 1;
        assertFalse(new MeasureParser(changed, context).isValid());
        assertFalse(new MeasureParser(Arrays.copyOf(good, 11), context).isValid());
    }

    @Test
    public void aPasswordIsAskedUntilItIsRemembered() {
        MeasureParser parser = new MeasureParser(MeterFrames.frame("1234abcd", 0, 10, 200), context);
        assertTrue(parser.isNeedAuthenticate());
        assertFalse(parser.isRememberedPassword());
        // A password one character off is refused and not remembered, while the right one in upper
        // case is accepted, so the comparison ignores case.
        assertFalse(parser.authenticae("1234abce"));
        assertFalse(parser.isRememberedPassword());
        assertTrue(parser.authenticae("1234ABCD"));

        // A new parser for the same password finds it remembered, while a frame with a different
        // password does not.
        MeasureParser next = new MeasureParser(MeterFrames.frame("1234abcd", 0, 10, 200), context);
        assertTrue(next.isRememberedPassword());
        assertFalse(new MeasureParser(MeterFrames.frame("00000001", 0, 10, 200), context).isRememberedPassword());
    }
}
