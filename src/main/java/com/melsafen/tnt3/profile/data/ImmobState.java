package com.melsafen.tnt3.profile.data;

/**
 * The 16-byte Immob command before encryption: bytes 0-10 are the nonce's first bytes, byte 11 is
 * the requested state (0x01 on, 0x00 off) and bytes 12-15 are left for the time, which
 * ImmobManager fills in.
 */
public final class ImmobState {
    private static final int COMMAND_LENGTH = 16;
    private static final int STATE_INDEX = 11;

    private ImmobState() {
    }

    public static byte[] turnOn(final byte[] nonce) {
        return command(nonce, (byte) 0x01);
    }

    public static byte[] turnOff(final byte[] nonce) {
        return command(nonce, (byte) 0x00);
    }

    private static byte[] command(final byte[] nonce, final byte state) {
        final byte[] command = new byte[COMMAND_LENGTH];
        System.arraycopy(nonce, 0, command, 0, STATE_INDEX);
        command[STATE_INDEX] = state;
        return command;
    }
}
