/*
 * MIDlet entry point. Its constructor creates the game canvas, starts its loading and makes it
 * current; exitApp ends the MIDlet through destroyApp and notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class vsoft extends MIDlet
{
    private GameCanvas canvas = new GameCanvas(this);

    public vsoft()
    {
        canvas.startLoading();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void exitApp()
    {
        destroyApp(false);
        notifyDestroyed();
    }
}
