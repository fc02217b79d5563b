package T;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

// splash Canvas shown at startup. After a delay or a key press it shows the
// next Displayable, asking first for a numeric access code if one is set

class Splash extends Canvas implements CommandListener, PublicKeys {

    static {
        MultiME.classLoaded("T.Splash");
    }

    // controllers
    private ML ml;
    private Displayable next;
    private Timer timer;

    // settings
    private boolean checkRequired;
    private Image logo;

    // ctor
    Splash() {
        logo = null;
        timer = null;
        ml = null;
        next = null;
        checkRequired = true;
        // Only the low byte of I.h is tested; zero means full screen.
        setFullScreenMode((byte) I.h == 0);
    }

    // first call sets the ML, second the next Displayable; a null argument
    // disables the code check
    public boolean
    equals(final Object object) {
        if (object == null) checkRequired = false;
        if (ml == null) {
            ml = (ML) object;
            try {logo = MultiME.createImage("/Images/Splash.png", "T.Splash");} catch (final Exception e) {}
        } else if (next == null) {
            next = (Displayable) object;
            // With the check off no timer starts, and only a key press leaves the splash.
            if (checkRequired) startTimer();
        }
        // Always false; this is a setup call, not a comparison.
        return false;
    }

    // start the 3 second timer and repaint
    private void
    startTimer() {
        // Only one delayed switch may be pending.
        if (timer != null) timer.cancel();
        timer = new Timer();
        final TimerTask task = new TimerTask() {
            static {
                MultiME.classLoaded("T.Splash$1");
            }

            // this is called after the timer
            public void run() {
                if (timer != null) showNext();
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("T.Splash$1");
            }

            public static void staticSuperCleaningRoutine() {}
        };
        repaint();
        timer.schedule(task, 3000L);
    }

    // moved to next scene
    private void
    showNext() {
        // Stops a pending task so a key press and the timer do not both switch.
        if (timer != null) timer.cancel();
        // No code is asked when I.z is 0 or 16909060, or when the check is off.
        if (I.z == 0 || !checkRequired || I.z == 16909060) FakeDisplay.getDisplay(ml).setCurrent(next);
        else {
            // ask for the numeric access code
            final Displayable d = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
            FakeDisplay.getDisplay(ml).setCurrent(d);
            d.addCommand(new Command(ML.Text(5), Command.BACK, 1));
            d.addCommand(new Command(ML.Text(35), Command.OK, 1));
            d.setCommandListener(this);
        }
    }

    // OK checks the code and proceeds or shows an error, any other command terminates app
    public void
    commandAction(final Command cmd, final Displayable d) {
        if (!MultiME.previewCommandAction(this, cmd, d)) {
            // Any command other than OK, including Back, exits the application.
            if (cmd.getCommandType() == Command.OK) {
                try {
                    // Empty input throws NumberFormatException and ends in the error alert.
                    if (Integer.parseInt(((TextBox) d).getString()) == I.z) {
                        FakeDisplay.getDisplay(ml).setCurrent(next);
                        return;
                    }
                } catch (final NumberFormatException e) {}
                // After the alert, the code box is shown again.
                FakeDisplay.getDisplay(ml).setCurrent(new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
            } else ml.exitRequested();
        }
    }

    // black background with the logo image centered
    public void
    paint(final Graphics g) {
        final int width = getWidth(), height = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (logo != null) g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // keys go through MultiME; a key press skips the splash
    public void
    keyPressed(final int code) {
        MultiME.globalKeyPressed(this, code);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("T.Splash");
    }

    /**
     * A key press reaching here advances at once, without waiting for the timer.
     */
    public void __keyPressed(final int code) {
        showNext();
    }

    public void
    keyRepeated(final int code) {
        MultiME.globalKeyRepeated(this, code);
    }

    public void __keyRepeated(final int code) {}

    public void
    keyReleased(final int code) {
        MultiME.globalKeyReleased(this, code);
    }

    public void __keyReleased(final int code) {}

    public static void staticSuperCleaningRoutine() {}

}
