/*
 * An abstract MIDP Canvas subclass that adds no members of its own.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
}
