// Stand-in for the vendor's device manager interface.
package com.morpho.morphosmart.device;

public interface IMophoDeviceManager {
    int initUsbDevicesNameEnum(int[] nbr);

    String getUsbDeviceName(int index);

    int closeDevice();

    byte[] comReceive(int timeout);

    int comSend(int timeout, byte[] data);

    int openUsbDevice(String serialNumber, int max_recv_time);
}
