/*
 * Draws a full-screen splash with a white background, a centred image and, where it fits, the
 * vendor name read from the application properties. The constructor also starts a thread that
 * passes the device's SMS centre property to the midlet when that property is set.
 */
package river;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {

  /** reference to main midlet, which will run the game */

  private RRMidlet midlet;

  /** background image */

  private Image    splashImage;

  /** dimensions of the canvas */

  private int      width;
  private int      height;

  private Font     font;

  private Thread   thread = null;

  public SplashCanvas(RRMidlet _midlet) {
    super(false);
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    try {
      splashImage = Image.createImage("/UI/splash.png");
    } catch (Exception e) {
      System.out.println("ERROR: " + e.toString());
    }
    setFullScreenMode(true);
    midlet = _midlet;
    // Read after full-screen mode is switched on; sizeChanged replaces them when the screen
    // changes.
    width = getWidth();
    height = getHeight();
    // read out SMSC
    thread = new Thread(this);
    thread.start();
  }

  /** draw the splash screen */

  public final void paint(Graphics g) {
    if (! isShown())
      return;
    // background
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER
        | Graphics.HCENTER);
    g.setFont(font);
    // draw vendor name
    g.setColor(0x65bd45);
    // The text is placed 70 pixels below the centre, so it is drawn only if its height plus 70
    // fits in the lower half; example: height 320 and font height 20 give 90 <= 160.
    if (font.getHeight() + 70 <= height / 2) {
      g.drawString(midlet.getAppProperty("MIDlet-Vendor") + " presents", width
          / 2, height / 2 + 70, Graphics.TOP | Graphics.HCENTER);
    }
  }

  protected final void sizeChanged(int w, int h) {
    width = w;
    height = h;
    repaint();
    serviceRepaints();
  }

  /** detects SMSC number */

  public final void run() {
    String smsc;
    // When the property is absent the midlet keeps its earlier value.
    if ((smsc = System.getProperty("wireless.messaging.sms.smsc")) != null) {
      midlet.setSMSC(smsc);
    }
  }
}
