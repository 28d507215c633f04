package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the JSR-256 accelerometer (a device). MicroEmulator opens "sensor:..." URLs
 * through this class. The tilt is the latest "x y" line read from standard input (0 0 until the
 * first line); while a listener is set, it gets that tilt every 75 ms, bufferSize values per
 * channel, for channels x, y and z (z is always 0).
 */
public class Connection implements ClosedConnection, SensorConnection, Runnable {

    private static volatile double tiltX;
    private static volatile double tiltY;
    private static Thread stdinReader;

    private volatile DataListener listener;
    private volatile int bufferSize;
    private Thread feeder;

    /** Sets the tilt that the next readings report; standard input lands here too. */
    public static void tilt(double x, double y) {
        tiltX = x;
        tiltY = y;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        synchronized (Connection.class) {
            if (stdinReader == null) {
                stdinReader = new Thread() {
                    public void run() {
                        readTilts();
                    }
                };
                stdinReader.setDaemon(true);
                stdinReader.start();
            }
        }
        return this;
    }

    private static void readTilts() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2) {
                    try {
                        tilt(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                    } catch (NumberFormatException e) {
                        System.out.println("sensor: expected 'x y', got '" + line + "'");
                    }
                }
            }
        } catch (IOException e) {
            // no more tilt input; the last values stay
        }
    }

    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        this.bufferSize = bufferSize;
        if (feeder == null) {
            feeder = new Thread(this);
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    public synchronized void removeDataListener() {
        listener = null;
        feeder = null;
    }

    public void close() {
        removeDataListener();
    }

    public void run() {
        while (feeder == Thread.currentThread()) {
            DataListener l = listener;
            if (l != null) {
                l.dataReceived(this, new Data[] { channel(tiltX), channel(tiltY), channel(0) }, false);
            }
            try {
                Thread.sleep(75);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Data channel(double value) {
        final double[] values = new double[bufferSize];
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
        return new Data() {
            public double[] getDoubleValues() {
                return values;
            }
        };
    }
}
