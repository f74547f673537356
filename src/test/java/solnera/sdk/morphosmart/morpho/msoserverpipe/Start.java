/*
 * Runs as a manual harness rather than a check: it plugs in one permitted sensor, opens
 * MainActivity and starts the server. It then spends a set time printing the log view as it grows,
 * and a client can connect on PipeServer.PORT during that time. plug is also used by
 * MainActivityTest to add devices before an activity opens.
 */
package solnera.sdk.morphosmart.morpho.msoserverpipe;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start; see README.
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The device name is "/dev/bus/usb/" followed by the serial, the product id is 0x47, and the
     * serial reader returns the serial. addOrUpdateUsbDevice replaces a device with the same name
     * and records whether it has permission.
     */
    static UsbDevice plug(String serial, int vendorId, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + serial, vendorId, 0x47, 0, 0, 0, "maker", "sensor", "1",
                new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    public void run() throws Exception {
        plug("SN0001", 0x079B, true);
        MainActivity activity = MainActivityTest.open();
        activity.btn_start_server.performClick();
        // The loop polls 10 times per second for the number of seconds given by the "seconds"
        // system property, which defaults to 60; -Dseconds=5 gives 50 polls about 100 ms apart.
        // shown holds how much text has already been printed, so each part prints once as long as
        // the log only grows.
        for (int i = 0, shown = 0; i < 10 * Integer.getInteger("seconds", 60); i++, Thread.sleep(100)) {
            String text = MainActivityTest.logView(activity);
            System.out.print(text.substring(shown));
            shown = text.length();
        }
        activity.btn_stop_server.performClick();
    }
}
