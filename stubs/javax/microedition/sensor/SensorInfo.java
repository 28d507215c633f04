package javax.microedition.sensor;

/** Stand-in for the JSR-256 accelerometer API (a device): describes a sensor and its URL. */
public interface SensorInfo {

    ChannelInfo[] getChannelInfos();

    String getUrl();
}
