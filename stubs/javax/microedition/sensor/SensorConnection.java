package javax.microedition.sensor;

import javax.microedition.io.Connection;

/** Stand-in for the JSR-256 accelerometer API (a device): an open sensor. */
public interface SensorConnection extends Connection {

    void setDataListener(DataListener listener, int bufferSize);

    void removeDataListener();
}
