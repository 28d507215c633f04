package river;

/** interface between accelerometer and the input */

public interface SensorControl {

  /** set game link, to send updates back */

  void setGame(GameCanvas2 g);

  /** find sensor in the environment and secure a connection to it */

  void openSensor();

  /** register as accelerometer data listener */

  void startListening();

  /** stop following accelerometer data */

  void stopListening();

  /** close the accelerometer connection */

  void close();

}
