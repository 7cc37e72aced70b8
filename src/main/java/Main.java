/*
 * MIDlet entry point: the constructor stores itself in a static field, startApp shows a new
 * RaceCanvas, and exitApp ends the application statically.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    static Main instance;
    static Display display;

    public Main() { instance = this; }

    public void destroyApp(boolean unconditional) {}
    public void pauseApp() {}

    /**
     * Relies on the constructor having set instance; it is cleared afterwards, so a second call
     * throws NullPointerException.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(new RaceCanvas());
    }

}
