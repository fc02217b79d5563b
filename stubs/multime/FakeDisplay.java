// Stand-in for the multime runtime's display: hands every call on to the MIDlet's Display.
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay {
  private final Display display;

  private FakeDisplay(Display display) {
    this.display = display;
  }

  public static FakeDisplay getDisplay(MIDlet midlet) {
    return new FakeDisplay(Display.getDisplay(midlet));
  }

  public Displayable getCurrent() {
    return display.getCurrent();
  }

  public void setCurrent(Displayable d) {
    display.setCurrent(d);
  }

  /**
   * MicroEmulator shows an alert at once but queues setCurrent(d); queued behind it, the alert
   * stays in the order of the calls, and the last call wins.
   */
  public void setCurrent(final Alert alert, final Displayable next) {
    display.callSerially(new Runnable() {
      public void run() {
        display.setCurrent(alert, next);
      }
    });
  }

  public void callSerially(Runnable r) {
    display.callSerially(r);
  }

  public boolean flashBacklight(int duration) {
    return display.flashBacklight(duration);
  }

  public boolean vibrate(int duration) {
    return display.vibrate(duration);
  }
}
