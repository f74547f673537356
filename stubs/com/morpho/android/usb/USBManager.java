// Stand-in for the vendor's USB helper, over Android's UsbManager.
package com.morpho.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class USBManager {
    public static final String ACTION_USB_PERMISSION = "com.morpho.android.usb.USB_PERMISSION";
    public static Context context;
    private static final USBManager instance = new USBManager();

    public static USBManager getInstance() {
        return instance;
    }

    public void initialize(Context context, String action, boolean requestPermission) {
        USBManager.context = context;
        if (requestPermission) {
            for (UsbDevice device : getSensors(false)) {
                usbManager().requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(action), 0));
            }
        }
    }

    public boolean isSupported(USBDeviceAttributes attributes) {
        return attributes.vendorId == 0x079B;
    }

    public String getDeviceModel(USBDeviceAttributes attributes) {
        return String.format("MSO %04X", attributes.productId);
    }

    public boolean isDevicesHasPermission() {
        return !getSensors(true).isEmpty();
    }

    public List<UsbDevice> getSensors(boolean permitted) {
        return usbManager().getDeviceList().values().stream().filter(d -> isSupported(new USBDeviceAttributes(d.getVendorId(), d.getProductId()))
                && usbManager().hasPermission(d) == permitted).sorted(Comparator.comparing(UsbDevice::getDeviceName)).collect(Collectors.toList());
    }

    private static UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
