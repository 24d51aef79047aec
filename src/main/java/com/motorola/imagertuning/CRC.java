package com.motorola.imagertuning;

/**
 * 16-bit CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection and no final
 * xor. "123456789" gives 0x29B1.
 */
public class CRC {
    private int value = 0xFFFF;

    public void update(byte b) {
        value ^= (b & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            value = (value & 0x8000) != 0 ? (value << 1) ^ 0x1021 : value << 1;
        }
        value &= 0xFFFF;
    }

    public void update(byte[] bytes, int off, int len) {
        for (int i = off; i < off + len; i++) {
            update(bytes[i]);
        }
    }

    // Takes every other byte of the range into the CRC, starting with the first.
    public void updateSkipping(byte[] bytes, int off, int len) {
        for (int i = off; i < off + len; i += 2) {
            update(bytes[i]);
        }
    }

    public int getValue() {
        return value;
    }

    public String getString() {
        return String.format("%04x", value);
    }
}
