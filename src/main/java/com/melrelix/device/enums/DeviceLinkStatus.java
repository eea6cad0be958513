/*
 * Link states of one device, passed to onDeviceChangeStatus.
 */
package com.melrelix.device.enums;

public enum DeviceLinkStatus {
    DeviceLinkStatus_Connecting, DeviceLinkStatus_Connected, DeviceLinkStatus_Disconnect, DeviceLinkStatus_ConnectFailed
}
