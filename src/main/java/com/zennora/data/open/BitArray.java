package com.zennora.data.open;

/**
 * A row of flags, written as hex (four flags a digit, first flag in the digit's high bit) and shown
 * as a string of 0s and 1s.
 */
public class BitArray {

    private final StringBuilder bits = new StringBuilder();

    public BitArray(boolean... flags) {
        for (boolean flag : flags) {
            bits.append(flag ? '1' : '0');
        }
    }

    public BitArray(String hex) {
        for (int i = 0; i < hex.length(); i++) {
            String b = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
            bits.append("0000".substring(b.length())).append(b);
        }
    }

    public String toHex() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 4) {
            String nibble = (bits.substring(i, Math.min(i + 4, bits.length())) + "000").substring(0, 4);
            hex.append(Integer.toHexString(Integer.parseInt(nibble, 2)));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        return bits.toString();
    }
}
