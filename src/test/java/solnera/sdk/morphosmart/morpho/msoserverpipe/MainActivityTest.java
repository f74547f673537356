/*
 * Robolectric tests that drive MainActivity through its start and stop buttons, a TCP client on
 * PipeServer.PORT, USB broadcasts and its device manager, then check the IP text, toasts, the log
 * view and the MORPHO_SERVERPIPE log tag. Devices are put into the shadow UsbManager with
 * Start.plug before the activity opens, because the tests expect the activity to look at them
 * while it is being created. The helpers ask, logView and send are shared with Start and keep the
 * main looper drained, so each check sees the effects of the step before it.
 */
package solnera.sdk.morphosmart.morpho.msoserverpipe;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.pipe.PipeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Scanner;
import java.util.StringJoiner;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so views
     * and anything set up in those callbacks are ready when it returns.
     */
    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * All lines go over one connection, so state such as an opened sensor carries from one request
     * to the next. Each write is followed by reading exactly one reply line; a request that got no
     * reply line would block here. For example, ask("ENUM", "NAME 0") gives "0 1|SN1". With no
     * server listening, the Socket constructor throws ConnectException.
     */
    static String ask(String... lines) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PipeServer.PORT)) {
            Scanner in = new Scanner(socket.getInputStream());
            StringJoiner answers = new StringJoiner("|");
            for (String line : lines) {
                socket.getOutputStream().write((line + "\n").getBytes());
                answers.add(in.nextLine());
            }
            return answers.toString();
        }
    }

    /**
     * Runs the tasks queued on the paused main looper before the log text is read, so view updates
     * posted there are included.
     */
    static String logView(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        return activity.txt_server_logs.getText().toString();
    }

    /**
     * Idling after the broadcast lets the registered receivers run before the test moves on.
     */
    void send(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void appOpensWithAddressesAndToast() throws Exception {
        // The expected text holds every non-loopback IPv4 address of the host, each written as "<
        // address > " and joined in interface order with no separator.
        assertEquals(NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).filter(a -> a instanceof Inet4Address
                && !a.isLoopbackAddress()).map(a -> "< " + a.getHostAddress() + " > ").collect(Collectors.joining()), open().txt_server_ip.getText().toString());
        // With no permitted sensor at creation there is no toast; after one is plugged in, a
        // second activity shows the permission toast.
        assertNull(ShadowToast.getLatestToast());
        Start.plug("SN1", 0x079B, true);
        open();
        assertEquals("USB Permissions are granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverAnswersThroughTheSensorLogsAndStops() throws Exception {
        Start.plug("SN1", 0x079B, true);
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.btn_start_server.performClick();
        // The expected replies are: ENUM gives 0 and a count of 1; NAME 0 gives SN1; OPEN, SEND
        // and CLOSE give 0; the first RECV returns the frame just sent, and the second returns
        // null because the frame has already been taken.
        assertEquals("0 1|SN1|0|0|0a0b|null|0", ask("ENUM", "NAME 0", "OPEN SN1 9", "SEND 9 0a0b", "RECV 9", "RECV 9", "CLOSE"));
        // "zz" is not hex, so the reply starts with ERR and is logged at ERROR level. A new
        // connection works because the server accepts the next client once the previous one
        // closes.
        ask("SEND 9 zz");
        // (?s) lets .* cross newlines; the pattern also requires the INFO line to come before the
        // ERROR line.
        assertTrue(logView(activity).matches("(?s).*\\[INFO] : RECV 9 -> 0a0b\n.*\\[ERROR] : SEND 9 zz -> ERR.*"));
        activity.btn_stop_server.performClick();
        // A second stop must not throw, and afterwards the port refuses connections.
        activity.btn_stop_server.performClick();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", PipeServer.PORT));
        logView(activity);
        activity.btn_start_server.performClick();
        // A second start must leave the running server usable, as the next ask shows.
        activity.btn_start_server.performClick();
        assertEquals("0 1", ask("ENUM"));
        controller.destroy();
        String log = logView(activity);
        assertTrue(log.startsWith("[INFO] : Server started on port 11011\n[INFO] : Client"));
        // The destroyed activity's log view must not change when a new activity starts and stops a
        // server.
        MainActivity next = open();
        next.btn_start_server.performClick();
        next.btn_stop_server.performClick();
        assertEquals(log, logView(activity));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", PipeServer.PORT));
    }

    @Test
    public void usbBroadcastsRequestPermissionAndLogSupportedSensors() throws Exception {
        open();
        // Neither device is permitted, and the vendor id 0x1234 is expected to be ignored as
        // unsupported.
        UsbDevice other = Start.plug("X", 0x1234, false);
        UsbDevice sensor = Start.plug("SN1", 0x079B, false);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, sensor);
        // FLAG_NO_CREATE only returns the PendingIntent for the permission action that already
        // exists and gives null otherwise, so this line depends on the activity having asked for
        // permission.
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent(USBManager.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE);
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_DEVICE, sensor));
        // This intent has no granted extra, and the expected log says permission was denied.
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, sensor));
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, other);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, sensor);
        // "MSO 0047" is the product id 0x47 written as four hex digits. Lines starting with
        // "onReceive" are filtered out, so only the expected events are compared.
        assertEquals("Request permission for using the device|Detected Device : /dev/bus/usb/SN1|Permission denied for device : /dev/bus/usb/SN1"
                + "|MORPHO DEVICE DETACHED, Device Model : MSO 0047", ShadowLog.getLogsForTag("MORPHO_SERVERPIPE").stream()
                .map(l -> l.msg).filter(m -> !m.startsWith("onReceive")).collect(Collectors.joining("|")));
    }

    @Test
    public void deviceManagerEnumeratesFirstAndChecksIndexes() {
        // Both sensors are permitted, and they are expected in device-name order, so SN2 is at
        // index 1.
        UsbDevice first = Start.plug("SN1", 0x079B, true);
        Start.plug("SN2", 0x079B, true);
        var manager = open().morphoDevice;
        assertEquals("SN2", manager.getUsbDeviceName(1));
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(first);
        // After SN1 is removed and the enumeration is run again with null, index 1 is still
        // expected to give SN2.
        assertEquals(0, manager.initUsbDevicesNameEnum(null));
        assertEquals("SN2", manager.getUsbDeviceName(1));
        // Indexes outside the list must give null rather than throw.
        assertNull(manager.getUsbDeviceName(-1));
        assertNull(manager.getUsbDeviceName(2));
    }
}
