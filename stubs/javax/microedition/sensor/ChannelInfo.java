package javax.microedition.sensor;

/** Stand-in for the JSR-256 accelerometer API (a device): one channel of a sensor. */
public interface ChannelInfo {

    int TYPE_DOUBLE = 1;

    int getDataType();

    MeasurementRange[] getMeasurementRanges();
}
