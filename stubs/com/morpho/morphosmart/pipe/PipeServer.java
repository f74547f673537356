// Stand-in for the vendor's pipe server: the line protocol in README, on PORT.
package com.morpho.morphosmart.pipe;

import com.morpho.morphosmart.device.IMophoDeviceManager;
import com.morpho.morphosmart.logger.LogLevel;
import com.morpho.morphosmart.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

public class PipeServer {
    public static final int PORT = 11011;
    private final IMophoDeviceManager device;
    private Logger logger;
    private volatile ServerSocket server;
    private volatile Socket client;
    private Thread thread;

    public PipeServer(IMophoDeviceManager device) {
        this.device = device;
    }

    public void setlogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isRunningServer() {
        return server != null;
    }

    public void start() {
        try {
            ServerSocket s = new ServerSocket(PORT);
            server = s;
            thread = new Thread(() -> listen(s));
            thread.start();
            logger.log(LogLevel.INFO, "Server started on port " + PORT);
        } catch (IOException e) {
            logger.log(LogLevel.ERROR, "Server not started : " + e);
        }
    }

    public void stop() {
        try {
            server.close();
            if (client != null) {
                client.close();
            }
            thread.join(1000);
        } catch (IOException | InterruptedException ignored) {
        }
        server = null;
        logger.log(LogLevel.INFO, "Server stopped");
    }

    private void listen(ServerSocket s) {
        while (!s.isClosed()) {
            try (Socket c = s.accept()) {
                client = c;
                logger.log(LogLevel.INFO, "Client connected : " + c.getRemoteSocketAddress());
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                PrintWriter out = new PrintWriter(c.getOutputStream(), true);
                for (String line; (line = in.readLine()) != null; ) {
                    String answer = answer(line.trim().split("\\s+"));
                    logger.log(answer.startsWith("ERR") ? LogLevel.ERROR : LogLevel.INFO, line + " -> " + answer);
                    out.println(answer);
                }
            } catch (IOException e) {
                if (!s.isClosed()) {
                    logger.log(LogLevel.ERROR, "Client error : " + e);
                }
            }
        }
    }

    private String answer(String[] w) {
        try {
            switch (w[0] + w.length) {
                case "ENUM1":
                    int[] nbr = new int[1];
                    return device.initUsbDevicesNameEnum(nbr) + " " + nbr[0];
                case "NAME2":
                    return String.valueOf(device.getUsbDeviceName(Integer.parseInt(w[1])));
                case "OPEN3":
                    return "" + device.openUsbDevice(w[1], Integer.parseInt(w[2]));
                case "SEND3":
                    return "" + device.comSend(Integer.parseInt(w[1]), HexFormat.of().parseHex(w[2]));
                case "RECV2":
                    byte[] received = device.comReceive(Integer.parseInt(w[1]));
                    return received == null ? "null" : HexFormat.of().formatHex(received);
                case "CLOSE1":
                    return "" + device.closeDevice();
                default:
                    return "ERR unknown request";
            }
        } catch (IllegalArgumentException e) {
            return "ERR " + e.getMessage();
        }
    }
}
