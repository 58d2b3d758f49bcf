import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class vsoft extends MIDlet
{
    private GameCanvas your_canvas = new GameCanvas(this);

    public vsoft()
    {
        your_canvas.startLoading();
        Display.getDisplay(this).setCurrent(your_canvas);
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
        // notifyDestroyed does not make the platform call destroyApp, so it is called here first.
        destroyApp(false);
        notifyDestroyed();
    }
}
