// Plain stand-in for the vendor's sensor SDK class (a device): an open sensor echoes each frame.
package com.morpho.morphosmart.sdk;

import android.hardware.usb.UsbDevice;

import com.morpho.android.usb.USBManager;

import java.lang.reflect.Field;
import java.util.List;

public class MorphoDevice {
    private List<UsbDevice> sensors = List.of();
    private boolean open;
    private byte[] frame;

    // Writes the count into the given Integer, as the vendor's native call does.
    public int initUsbDevicesNameEnum(Integer count) {
        sensors = USBManager.getInstance().getSensors(true);
        try {
            Field value = Integer.class.getDeclaredField("value");
            value.setAccessible(true);
            value.setInt(count, sensors.size());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    public String getUsbDeviceName(int index) {
        return sensors.get(index).getSerialNumber();
    }

    public int openUsbDevice(String serialNumber, int max_recv_time) {
        for (UsbDevice sensor : sensors) {
            if (sensor.getSerialNumber().equals(serialNumber)) {
                open = true;
                return 0;
            }
        }
        return -8;
    }

    /**
     * The stub only keeps the frame, and comReceive returns it once, where the vendor's class
     * exchanges frames with the sensor over USB.
     */
    public int comSend(int timeout, byte[] data) {
        frame = open ? data : null;
        return open ? 0 : -9;
    }

    public byte[] comReceive(int timeout) {
        byte[] answer = frame;
        frame = null;
        return answer;
    }

    public int closeDevice() {
        open = false;
        frame = null;
        return 0;
    }
}
