/*
 * Connects the MIDlet lifecycle to canvas. Construction registers the MIDlet and starts canvas,
 * pauseApp and destroyApp forward to canvas.pause and canvas.stop, and startApp does nothing, so
 * startup happens only once, at construction.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ZT2MMMidlet extends MIDlet
{
    public ZT2MMMidlet()
    {
        canvas.midlet = this;
        canvas.start();
    }

    public final void startApp()
        {}

    public final void pauseApp()
    {
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        canvas.stop();
    }
}
