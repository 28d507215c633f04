/*
 * Finds an acceleration sensor whose first channel reports doubles and opens a connection to it.
 * While registered as listener, it turns each batch of readings into two averaged tilt values and
 * passes them to the game canvas. setGame must come before openSensor, because openSensor also
 * hands the sensor's measurement range to the canvas. Calls follow the order openSensor,
 * startListening, stopListening, close, and each later step does nothing when no connection was
 * opened. The connection and the readings are static, so every instance shares them.
 */
package river;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class Accelerometer implements DataListener, SensorControl {

  /** game canvas reference, where readings are sent to */

  private GameCanvas2             game;

  /** sensor object which reads the accelerometer */

  private static SensorConnection connection = null;

  /** sensor array referenced from sensor manager */

  private SensorInfo[]            sensors;

  /** current accelerometer values */

  private static double[][]       accValues  = new double[2][3];

  /** averaged accelerometer values of the first two channels */

  private static double           valueX;
  private static double           valueY;

  public final void setGame(GameCanvas2 g) {
    game = g;
  }

  /** get the sensor from the manager */

  public final void openSensor() {
    boolean sensorFound = false;
    // With a null context type every acceleration sensor is returned; an empty array means no
    // connection is attempted.
    sensors = SensorManager.findSensors("acceleration", null);
    if (sensors.length == 0) {
      return;
    }
    int[] type = new int[sensors.length];
    int i = 0;
    String url = "";
    // Stops at the first sensor whose channel 0 holds doubles, so later sensors are never checked;
    // the type array only records the types seen on the way.
    while (! sensorFound && i < sensors.length) {
      type[i] = sensors[i].getChannelInfos()[0].getDataType();
      if (type[i] == ChannelInfo.TYPE_DOUBLE) {
        url = sensors[i].getUrl();
        MeasurementRange[] ranges = sensors[i].getChannelInfos()[0]
            .getMeasurementRanges();
        // A null or empty range list leaves the canvas bounds unset, but the sensor is still used.
        if (ranges != null && ranges.length > 0) {
          game.setBounds(ranges[0].getSmallestValue(),
              ranges[0].getLargestValue(), ranges[0].getResolution());
        }
        sensorFound = true;
      }
      i++;
    }
    if (! sensorFound) {
      return;
    }
    // On failure connection stays null, so startListening, stopListening and close then do
    // nothing.
    try {
      connection = (SensorConnection) Connector.open(url);
    } catch (IOException e) {
      e.printStackTrace();
      connection = null;
    }
  }

  /** register the accelerometer, ie start the readings */

  public final void startListening() {
    if (connection == null) {
      return;
    }
    try {
      // The second argument is the buffer size, so each channel delivers three values per call,
      // which dataReceived averages.
      connection.setDataListener(this, 3);
    } catch (IllegalMonitorStateException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  /** stop reading */

  public final void stopListening() {
    if (connection != null) {
      connection.removeDataListener();
    }
  }

  /** done with the accelerometer */

  public final void close() {
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Cleared so a repeated close or a later startListening does nothing until openSensor runs
      // again.
      connection = null;
    }
  }

  /** new reading from accelerometer */

  public void dataReceived(SensorConnection connection, Data[] data,
      boolean isDataLost) {
    // Only channels 0 and 1 and the first three values of each are used, and isDataLost is not
    // checked; example: channel 0 values 0.9, 1.0, 1.1 give valueX 1.0.
    accValues[0] = data[0].getDoubleValues();
    accValues[1] = data[1].getDoubleValues();
    valueX = (accValues[0][0] + accValues[0][1] + accValues[0][2]) / 3;
    valueY = (accValues[1][0] + accValues[1][1] + accValues[1][2]) / 3;
    game.setTilt(valueX, valueY);
  }
}
