import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class vsoft extends MIDlet
{
    private GameScreen your_canvas = new GameScreen(this);

    public vsoft()
    {
        your_canvas.initGame();
        Display.getDisplay(this).setCurrent(your_canvas);
    }

    public void startApp()
    {
        your_canvas.startGame();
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
