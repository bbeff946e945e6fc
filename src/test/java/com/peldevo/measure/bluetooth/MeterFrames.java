package com.peldevo.measure.bluetooth;

import com.peldevo.measure.common.CRC16;

/** Builds the meter's 12-byte frames for the tests that play the meter. */
public final class MeterFrames {

    private MeterFrames() {
    }

    /** password: 8 hex digits; temperature in tenths of a degree. */
    public static byte[] frame(String password, int flag, int wind, int temperatureTenths) {
        byte[] data = new byte[12];
        for (int i = 0; i < 4; i++) {
            data[1 + i] = (byte) Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
        }
        data[5] = (byte) flag;
        data[6] = (byte) (wind >> 8);
        data[7] = (byte) wind;
        data[8] = (byte) (temperatureTenths >> 8);
        data[9] = (byte) temperatureTenths;
        int crc = CRC16.getCRC(new byte[] {data[5], data[6], data[7], data[8], data[9]}, 5);
        data[10] = (byte) crc;
        data[11] = (byte) (crc >> 8);
        return data;
    }
}
