package javax.microedition.sensor;

/**
 * Stand-in for the JSR-256 accelerometer API (a device). It knows one "acceleration" sensor with
 * three double channels (x, y, z) in m/s^2, ±19.6 at a resolution of 0.15, opened through the URL
 * "sensor:acceleration" (see org.microemu.cldc.sensor.Connection).
 */
public class SensorManager {

    private static final MeasurementRange[] RANGES = { new MeasurementRange(-19.6, 19.6, 0.15) };

    private static final ChannelInfo CHANNEL = new ChannelInfo() {
        public int getDataType() {
            return TYPE_DOUBLE;
        }

        public MeasurementRange[] getMeasurementRanges() {
            return RANGES;
        }
    };

    private static final SensorInfo ACCELEROMETER = new SensorInfo() {
        public ChannelInfo[] getChannelInfos() {
            return new ChannelInfo[] { CHANNEL, CHANNEL, CHANNEL };
        }

        public String getUrl() {
            return "sensor:acceleration";
        }
    };

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if ("acceleration".equals(quantity)) {
            return new SensorInfo[] { ACCELEROMETER };
        }
        return new SensorInfo[0];
    }
}
