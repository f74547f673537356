/*
 * Hosts a PipeServer that forwards client requests to the Morpho device through
 * AndroidDeviceManager, with buttons to start and stop it and a text pane fed by the SDK Logger.
 * onCreate registers a USB broadcast receiver, shows the device's non-loopback IPv4 addresses,
 * wires the server to the Logger singleton and initialises the Morpho USB manager. onDestroy stops
 * a running server, then undoes the logger subscription and the receiver registration. Log
 * notifications can arrive on other threads, so they are posted through a Handler to the UI thread
 * before touching the pane.
 */
package solnera.sdk.morphosmart.morpho.msoserverpipe;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.morpho.android.usb.USBDeviceAttributes;
import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.device.IMophoDeviceManager;
import com.morpho.morphosmart.logger.ISubscriber;
import com.morpho.morphosmart.logger.LogLevel;
import com.morpho.morphosmart.logger.Logger;
import com.morpho.morphosmart.pipe.PipeServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ISubscriber {
    EditText txt_server_logs=null;
    TextView txt_server_ip=null;
    Button btn_start_server=null;
    Button btn_stop_server=null;

    PipeServer pipeServer;
    Logger logger;
    /**
     * Created while the activity is constructed on the main thread, so it binds to that thread's
     * Looper and posted Runnables run there.
     */
    Handler handler=new Handler();  // handler is used to run things in the main thread

    /**
     * The one device wrapper handed to PipeServer; every command the server relays reaches the
     * hardware through this object.
     */
    IMophoDeviceManager morphoDevice=new AndroidDeviceManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txt_server_logs=findViewById(R.id.txt_server_logs);
        btn_start_server=findViewById(R.id.btn_start_server);
        btn_stop_server=findViewById(R.id.btn_stop_server);
        txt_server_ip=findViewById(R.id.txt_server_ip);

        // Combines the SDK's permission-result action with the system attach and detach actions;
        // the receiver is registered on the base context and removed from the same context in
        // onDestroy.
        IntentFilter filter = new IntentFilter(USBManager.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        getBaseContext().registerReceiver(usbReceiver, filter);

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (isIPv4)
                            txt_server_ip.append("< "+sAddr+" > ");
                    }
                }
            }
        } catch (SocketException e) {
            // If interfaces cannot be listed, the IP label keeps its layout text and the rest of
            // the setup still runs.
            e.printStackTrace();
        }

        // Initialise the pipeServer
        pipeServer=new PipeServer(morphoDevice);
        logger=Logger.getInstance();
        // Routes each Logger notification to notification() below; it is paired with the
        // unsubscribe in onDestroy.
        Logger.subscribe(this);
        pipeServer.setlogger(logger);

        btn_start_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running check makes repeated taps harmless, and the pane is cleared first so
                // each server session's log starts empty.
                if(!pipeServer.isRunningServer()) {
                    System.out.println("Starting the Server");
                    txt_server_logs.setText("");
                    pipeServer.start();
                }
            }
        });

        btn_stop_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop is only called on a running server, mirroring the start guard.
                if(pipeServer.isRunningServer()) {
                    pipeServer.stop();
                }
            }
        });

        // The permission action is built from the package name, giving
        // "solnera.sdk.morphosmart.morpho.msoserverpipe.USB_ACTION" here.
        USBManager.getInstance().initialize(MainActivity.this, getClass().getPackage().getName() + ".USB_ACTION", true);

        if(USBManager.getInstance().isDevicesHasPermission())
        {
            Toast.makeText(getApplicationContext(), "USB Permissions are granted" , Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onDestroy() {
        // Shuts the server down before the logger and receiver are detached and before the
        // superclass teardown runs.
        if(pipeServer.isRunningServer())
            pipeServer.stop();
        Logger.unsubscribe(this);
        getBaseContext().unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    /**
     * Broadcast receiver that listens for USB permission results and device attach/detach events
     * When the permission is received, it logs the detected device
     *
     */
    static BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        // Asks the user for permission only when USBManager.context is set, the device's vendor
        // and product pair is supported by the SDK, and permission is not already held. The answer
        // comes back as an ACTION_USB_PERMISSION broadcast handled in onReceive, and the method
        // returns 0 in every case.
        public int grantDevicePermission(UsbDevice device)
        {
            Context context = USBManager.context;
            if(null != context)
            {
                UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

                USBDeviceAttributes l_attr = new USBDeviceAttributes(device.getVendorId(), device.getProductId());
                if(USBManager.getInstance().isSupported(l_attr))
                {
                    boolean hasPermission = usbManager.hasPermission(device);
                    if(!hasPermission)
                    {
                        Log.i("MORPHO_SERVERPIPE", "Request permission for using the device");

                        // The intent carries only the action; the system adds EXTRA_DEVICE and
                        // EXTRA_PERMISSION_GRANTED when it broadcasts the user's answer.
                        PendingIntent l_permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USBManager.ACTION_USB_PERMISSION), 0);
                        usbManager.requestPermission(device, l_permissionIntent);

                    }
                }

            }

            return 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("MORPHO_SERVERPIPE", "onReceive action : " + action);

            // A permission result logs the device, an attach starts a permission request, and a
            // detach logs the model of supported devices; any other action is ignored.
            if (USBManager.ACTION_USB_PERMISSION.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing grant extra defaults to false and is handled as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    if(device != null)
                    {
                        Log.i("MORPHO_SERVERPIPE", "Detected Device : " + device.getDeviceName());
                    }
                }
                else
                {
                    Log.i("MORPHO_SERVERPIPE", "Permission denied for device : " + device.getDeviceName());
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                grantDevicePermission(device);
            }
            else  if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The vendor and product pair selects the model name, and detaches of unsupported
                // devices are not logged.
                USBDeviceAttributes l_attr = new USBDeviceAttributes(device.getVendorId(), device.getProductId());
                if(USBManager.getInstance().isSupported(l_attr))
                {
                    Log.i("MORPHO_SERVERPIPE", "MORPHO DEVICE DETACHED, Device Model : " + USBManager.getInstance().getDeviceModel(l_attr));

                }
            }

        }
    };

    /**
     * Implement the SDK Logger interface and override the notification function
     * @param logLevel the log level
     * @param object the log message
     */
    @Override
    public void notification(LogLevel logLevel, Object object) {
        // The line is built on the calling thread and is final so the Runnable can capture it: a
        // level named X with message Y becomes "[X] : Y\n".
        final String str = "["+logLevel.name()+"] : "+object.toString()+"\n";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    txt_server_logs.append(str);  //Thread cannot access the view directly
                }
        });
    }
}
