import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BookReader in MicroEmulator headless, as a phone does, and works its screens through the
 * MIDlet's own handlers.
 */
final class Phone
{
    final BookReader midlet;

    Phone() throws Exception
    {
        // The system class loader loads the MIDlet with the same classes as the test, so the cast
        // below and reflection on BookReader work.
        Headless.main(new String[] {"--usesystemclassloader", "BookReader"});
        midlet = (BookReader)MIDletBridge.getCurrentMIDlet();
        // Waits up to 100 × 20 ms = 2 s for the first screen to be set.
        for (int i = 0; i < 100 && current() == null; i++)
        {
            Thread.sleep(20);
        }
    }

    /**
     * Lets the repaints that a test queued finish, and sets back the chapter that a start opens:
     * a phone loads the classes anew for each start, MicroEmulator in-process does not.
     */
    void close() throws Exception
    {
        // After exit the MIDlet has no context any more, so no Display is asked for.
        if (MIDletBridge.getMIDletContext(midlet) != null)
        {
            current();
        }
        // currentResource is static and lives on into the next test in this JVM.
        Field first = BookReader.class.getDeclaredField("currentResource");
        first.setAccessible(true);
        first.set(null, "/NT/Mt1.htm");
    }

    /** The screen shown once the events already queued, such as a setCurrent, are handled. */
    Displayable current() throws Exception
    {
        // An array, so that the anonymous class can set the flag.
        final boolean[] handled = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                handled[0] = true;
            }
        });
        // Waits up to 400 × 5 ms = 2 s, then gives back whatever is current by then.
        for (int i = 0; i < 400 && !handled[0]; i++)
        {
            Thread.sleep(5);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    void show(Displayable screen)
    {
        Display.getDisplay(midlet).setCurrent(screen);
    }

    /** A private member of the MIDlet or of one of its screens, such as bookList or lineStarts. */
    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    Object field(String name) throws Exception
    {
        return field(midlet, name);
    }

    void command(String name, Displayable screen) throws Exception
    {
        midlet.commandAction((Command)field(name), screen);
    }

    /** Picks an entry of one of the MIDlet's lists, the way the phone's select key does. */
    void select(String list, int index) throws Exception
    {
        List l = (List)field(list);
        // The select handler reads the selected index, so it is set before the command is sent.
        l.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, l);
    }

    /** Opens a chapter from the parts list down: part 0 is the New Testament. */
    Controller open(int part, int book, int chapter) throws Exception
    {
        select("partsList", part);
        select("bookList", book);
        select("chapterList", chapter);
        return (Controller)current();
    }

    /**
     * Paints the canvas as the phone would and returns the row starts of the page, read before a
     * repaint that MicroEmulator makes can rewrite them.
     */
    static int[] paint(Controller canvas) throws Exception
    {
        // The lock keeps any paint that also locks the canvas from running between this paint and
        // the copy.
        synchronized (canvas)
        {
            canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
            return ((int[])field(canvas, "lineStarts")).clone();
        }
    }

    /** The text of a chapter resource, after its 4-byte length header. */
    static byte[] chapter(String path) throws Exception
    {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(path));
        // The header is read as a big-endian int and gives the number of text bytes that follow.
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        in.close();
        return text;
    }
}
