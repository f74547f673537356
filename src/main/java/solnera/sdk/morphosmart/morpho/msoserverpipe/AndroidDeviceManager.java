/*
 * Adapts a MorphoDevice to the IMophoDeviceManager interface so the pipe server can drive it,
 * passing open, send, receive and close calls straight through. Only USB enumeration keeps state
 * here: the device count from the last enumeration is cached and decides which name lookups are
 * allowed.
 */
package solnera.sdk.morphosmart.morpho.msoserverpipe;

import com.morpho.morphosmart.device.IMophoDeviceManager;
import com.morpho.morphosmart.sdk.MorphoDevice;

/**
 * Class AndroidDeviceManager wrapper class that implements the IMophoDeviceManager interface and calls java api method
 */
public class AndroidDeviceManager implements IMophoDeviceManager {
    private MorphoDevice device = new MorphoDevice();
    /**
     * Count from the last enumeration; it stays 0 until initUsbDevicesNameEnum runs with a
     * non-null array, and getUsbDeviceName uses it both to trigger enumeration and to bound the
     * index.
     */
    private byte nbrOfDevice;

    @Override
    public int initUsbDevicesNameEnum(int[] nbr) {
        int ec = 0;
        if(nbr != null){
            Integer o_pul_NbUsbDevice = new Integer(0);
            ec = device.initUsbDevicesNameEnum(o_pul_NbUsbDevice);
            System.out.println("initUsbDevicesNameEnum : " + o_pul_NbUsbDevice.intValue());
            nbrOfDevice = o_pul_NbUsbDevice.byteValue();
            nbr[0] = nbrOfDevice;
        }
        return ec;
    }

    @Override
    public String getUsbDeviceName(int index) {
        // Enumerates on first use: with a cached count of 0, a lookup first enumerates; if 2
        // devices are found, indexes 0 and 1 return names while 2 or -1 return null.
        if(nbrOfDevice <= 0){
            int []n = new int[1];
            initUsbDevicesNameEnum(n);
        }
        return (index < nbrOfDevice && index >= 0 && nbrOfDevice > 0) ? device.getUsbDeviceName(index) : null;
    }

    @Override
    public int closeDevice() {
        return device.closeDevice();
    }

    @Override
    public byte[] comReceive(int timeout) {
        return device.comReceive(timeout);
    }

    @Override
    public int comSend(int timeout, byte[] data) {
        return device.comSend(timeout, data);
    }

    @Override
    public int openUsbDevice(String serialNumber, int max_recv_time) {
        return device.openUsbDevice(serialNumber, max_recv_time);
    }
}
