/*
 * Instructions used by sendInstruction and onReceiveInstructionfromDevice.
 */
package com.melrelix.device.enums;

public enum InstrucIndex {
    InstrucIndex_LoseAlertNone, InstrucIndex_LoseAlertHigh, InstrucIndex_Search, InstrucIndex_CancelSearch, InstrucIndex_ButtonPushed
}
