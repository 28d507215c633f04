package javax.microedition.sensor;

/** Stand-in for the JSR-256 accelerometer API (a device): receives buffered sensor readings. */
public interface DataListener {

    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
