// Stand-in for the multime runtime's MIDlet base: the host (MicroEmulator) starts the subclass
// itself, so this only passes MIDlet's own members (platformRequest, notifyDestroyed) on.
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
