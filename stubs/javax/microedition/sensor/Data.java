package javax.microedition.sensor;

/** Stand-in for the JSR-256 accelerometer API (a device): the buffered values of one channel. */
public interface Data {

    double[] getDoubleValues();
}
