// Stand-in for the multime runtime's key interface: the canvas's key handlers that MultiME calls.
package multime.misc;

public interface PublicKeys {
  void __keyPressed(int keyCode);

  void __keyRepeated(int keyCode);

  void __keyReleased(int keyCode);
}
