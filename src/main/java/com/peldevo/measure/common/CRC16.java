package com.peldevo.measure.common;

/**
 * CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001, no final xor. "123456789"
 * gives 0x4B37.
 */
public class CRC16 {

    private CRC16() {

    }

    /**
     * Covers bytes[0] to bytes[length - 1]. The result is 0 to 0xFFFF; sent low byte first.
     */
    public static int getCRC(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                }
                else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }
}
