// Stand-in for the vendor's USB attributes: a sensor's vendor and product ids.
package com.morpho.android.usb;

public class USBDeviceAttributes {
    final int vendorId;
    final int productId;

    public USBDeviceAttributes(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
