/*
 * Exercises the BookReader MIDlet end to end in a headless emulator. Each test gets a fresh Phone
 * before it runs and closes it afterwards. In between, it walks the parts, book and chapter lists
 * through the MIDlet's own command handler, presses keys on or touches the reading Controller, and
 * checks which screen is shown. Page contents are read by painting the canvas through Phone.paint,
 * which returns the row start offsets held in lineStarts. Positions are checked through
 * savedOffset, totalLength and getChar, and stored state through the Bookmarks.bin and
 * FontSize.bin record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BookReaderTest
{
    /**
     * Created anew before each test, so every test begins on the screen the MIDlet shows at start.
     */
    private Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = new Phone();
    }

    @After
    public void close() throws Exception
    {
        // Sets the static chapter resource back to the first chapter of Matthew, so the next
        // test's MIDlet starts on the same chapter.
        phone.close();
    }

    @Test
    public void startShowsTheSelectedPartsBooksWithTheFirstChapterOpen() throws Exception
    {
        List parts = (List)phone.field("partsList");
        assertSame(phone.field("bookList"), phone.current());
        assertEquals(parts.getString(parts.getSelectedIndex()), phone.current().getTitle());
        // totalLength is compared with the chapter text after its 4-byte length header, as
        // Phone.chapter returns it.
        assertEquals(Phone.chapter("/NT/Mt1.htm").length, phone.midlet.totalLength);
    }

    @Test
    public void aBookOpensItsChapterList() throws Exception
    {
        // Part 0 is the New Testament; its book 0 has 28 chapters and its book 3 has 21.
        phone.select("partsList", 0);
        phone.select("bookList", 0);
        assertEquals("От Матфея", phone.current().getTitle());
        assertEquals(28, ((List)phone.current()).size());
        phone.select("bookList", 3);
        assertEquals("От Иоанна", phone.current().getTitle());
        assertEquals(21, ((List)phone.current()).size());
    }

    @Test
    public void aChapterOpensTheReadingPageOnItsText() throws Exception
    {
        // Part 0, book 1, chapter 2 is read from /NT/Mk3.htm: the indexes count from 0, while the
        // file names count from 1.
        Controller canvas = phone.open(0, 1, 2);
        assertReads("/NT/Mk3.htm");
        assertSame(canvas, phone.current());
    }

    @Test
    public void keysMoveByRowsAndPagesAndOpenTheChapterList() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        // page holds the text offset at which each painted row starts, with page[0] the top row.
        int[] page = Phone.paint(canvas);
        // KEY_NUM3 is expected to move the top to the fourth row and to write that offset as an
        // int into record 1 of Bookmarks.bin.
        canvas.keyReleased(Canvas.KEY_NUM3);
        assertEquals(page[3], phone.midlet.savedOffset);
        byte[] position = RecordStore.openRecordStore("Bookmarks.bin", false).getRecord(1);
        assertEquals(page[3], new DataInputStream(new ByteArrayInputStream(position)).readInt());

        page = Phone.paint(canvas);
        // RIGHT moves one row down, to the second row's start; LEFT then moves back to an earlier
        // offset.
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(page[1], phone.midlet.savedOffset);
        canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        assertTrue(phone.midlet.savedOffset < page[1]);
        // The offset LEFT moves back to holds a newline, so a row moved back to starts at a line
        // break.
        assertEquals('\n', phone.midlet.getChar(phone.midlet.savedOffset));

        page = Phone.paint(canvas);
        // DOWN moves by a page: the last painted row becomes the new top row.
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(page[page.length - 1], phone.midlet.savedOffset);
        // The page is painted again before each move, as the phone would between key presses.
        Phone.paint(canvas);
        canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
        assertTrue(phone.midlet.savedOffset < page[page.length - 1]);

        // Each of these three keys opens the chapter list, so the canvas is shown again before
        // each press because the previous key left the list on screen.
        int[] keys = {Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_NUM0};
        for (int i = 0; i < keys.length; i++)
        {
            phone.show(canvas);
            canvas.keyReleased(keys[i]);
            assertSame(phone.field("chapterList"), phone.current());
        }
    }

    @Test
    public void aHeldKeyRepeatsUntilReleased() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        canvas.keyPressed(Canvas.KEY_STAR);
        // No release is sent, so after 1.3 seconds of holding, the repeat alone is expected to
        // have opened the chapter list.
        Thread.sleep(1300);
        assertSame(phone.field("chapterList"), phone.current());
        canvas.keyReleased(Canvas.KEY_STAR);
        // A repeat that had already fired when the key was released still ends on its list.
        Thread.sleep(150);
        // Once the key is up and any last repeat has landed, showing the canvas again must stay in
        // effect for the next 400 ms.
        phone.show(canvas);
        Thread.sleep(400);
        assertSame(canvas, phone.current());
    }

    @Test
    public void touchScrollsByHalvesAndRepeatsWhileHeld() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        int[] page = Phone.paint(canvas);
        // A tap on the bottom row scrolls down by half a page, which is expected to put page[4] at
        // the top.
        canvas.pointerPressed(10, canvas.getHeight() - 1);
        canvas.pointerReleased(10, canvas.getHeight() - 1);
        assertEquals(page[4], phone.midlet.savedOffset);
        // Three page moves down leave text above the top, so a touch at the top has room to scroll
        // back.
        for (int i = 0; i < 3; i++)
        {
            Phone.paint(canvas);
            canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        }

        int end = phone.midlet.savedOffset;
        // Pressing at the top scrolls up at once, and the press then keeps scrolling while held:
        // after 150 ms the offset is further up still.
        canvas.pointerPressed(10, 0);
        int first = phone.midlet.savedOffset;
        assertTrue(first < end);
        Thread.sleep(150);
        canvas.pointerReleased(10, 0);
        int released = phone.midlet.savedOffset;
        assertTrue(released < first);
        // Above 0, so the repeats have not reached the chapter start in that time.
        assertTrue(released > 0);
        // After the release, the offset must not change.
        Thread.sleep(200);
        assertEquals(released, phone.midlet.savedOffset);
    }

    @Test
    public void theTouchButtonInFullScreenShowsTheChapterList() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        phone.command("settingsCommand", canvas);
        ((ChoiceGroup)phone.field("fullScreenGroup")).setSelectedIndex(0, true);
        phone.command("backCommand", phone.current());
        Phone.paint(canvas);
        // In full screen, a touch at the bottom right corner is expected to open the chapter list.
        canvas.pointerPressed(canvas.getWidth() - 1, canvas.getHeight() - 1);
        canvas.pointerReleased(canvas.getWidth() - 1, canvas.getHeight() - 1);
        assertSame(phone.field("chapterList"), phone.current());
    }

    @Test
    public void translationAndPronunciationChangeWhatAPageHolds() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        int[] page = Phone.paint(canvas);
        // The start of the last painted row serves as a measure of how much text one page holds.
        int shown = page[page.length - 1];

        phone.command("settingsCommand", canvas);
        // With the translation turned off, a page holds more text, so its last row starts further
        // on.
        phone.midlet.showTranslationGroup.setSelectedIndex(0, false);
        phone.command("backCommand", phone.current());
        assertTrue(Phone.paint(canvas)[page.length - 1] > shown);

        phone.command("settingsCommand", canvas);
        phone.midlet.showTranslationGroup.setSelectedIndex(0, true);
        // With the translation back on, pronunciation choice 2 is expected to make a page hold
        // less than at first.
        phone.midlet.pronunciationGroup.setSelectedIndex(2, true);
        phone.command("backCommand", phone.current());
        assertTrue(Phone.paint(canvas)[page.length - 1] < shown);
    }

    @Test
    public void helpShowsTheHelpFormAndBackReturnsToTheBooks() throws Exception
    {
        phone.command("helpCommand", phone.current());
        assertSame(phone.field("helpForm"), phone.current());
        phone.command("backCommand", phone.current());
        assertSame(phone.field("bookList"), phone.current());
    }

    @Test
    public void searchFindsAWordOfTheOpenChapter() throws Exception
    {
        phone.open(0, 0, 0);
        // ISO-8859-1 maps each byte to one char, so indexOf gives the same offsets that search
        // uses.
        String text = new String(Phone.chapter("/NT/Mt1.htm"), "ISO-8859-1");
        // search is expected to ignore case, so the upper-case word finds the mixed-case one, and
        // a word not in the chapter gives -1.
        assertEquals(text.indexOf("Iakvb"), phone.midlet.search(0, "IAKVB"));
        assertEquals(-1, phone.midlet.search(0, "Petrow"));
    }

    @Test
    public void errorShowsAnAlertWithItsMessage() throws Exception
    {
        phone.midlet.error("Нет такой главы", phone.current());
        Alert alert = (Alert)phone.current();
        assertEquals("Нет такой главы", alert.getString());
        assertEquals(AlertType.ERROR, alert.getType());
    }

    @Test
    public void backOnTheBooksShowsThePartsListWhichOpensEitherTestament() throws Exception
    {
        List parts = (List)phone.field("partsList");
        // Back from the book list shown at start leads to the parts list.
        phone.command("backCommand", phone.current());
        assertSame(parts, phone.current());
        phone.select("partsList", 0);
        // Part 0 lists 27 books and part 1 lists 29; the first book of part 1 has 50 chapters, and
        // its first chapter reads /OT/Gen1.htm.
        assertEquals(27, ((List)phone.current()).size());
        phone.command("backCommand", phone.current());
        assertSame(parts, phone.current());
        phone.select("partsList", 1);
        assertEquals(29, ((List)phone.current()).size());
        phone.select("bookList", 0);
        assertEquals(50, ((List)phone.current()).size());
        phone.select("chapterList", 0);
        assertReads("/OT/Gen1.htm");
    }

    @Test
    public void backClimbsFromThePageToThePartsAndExitEnds() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        phone.command("backCommand", canvas);
        assertSame(phone.field("chapterList"), phone.current());
        phone.command("backCommand", phone.current());
        assertSame(phone.field("bookList"), phone.current());
        phone.command("backCommand", phone.current());
        assertSame(phone.field("partsList"), phone.current());
        // The MIDlet has an emulator context until exitCommand and none after it.
        assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
        phone.command("exitCommand", phone.current());
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void settingsLeftWithBackAreStoredAndComeBack() throws Exception
    {
        phone.command("settingsCommand", phone.current());
        ((ChoiceGroup)phone.field("fontSizeGroup")).setSelectedIndex(2, true);
        phone.midlet.showTranslationGroup.setSelectedIndex(0, false);
        phone.midlet.stressGroup.setSelectedIndex(0, false);
        ((ChoiceGroup)phone.field("fullScreenGroup")).setSelectedIndex(0, true);
        phone.midlet.pronunciationGroup.setSelectedIndex(2, true);
        phone.command("backCommand", phone.current());
        // Leaving the settings with back stores all five changes as a single record in
        // FontSize.bin.
        assertEquals(1, RecordStore.openRecordStore("FontSize.bin", false).getNumRecords());

        // A second BookReader in the same emulator loads the stored settings into its own groups.
        BookReader again = new BookReader();
        assertEquals(2, ((ChoiceGroup)Phone.field(again, "fontSizeGroup")).getSelectedIndex());
        assertFalse(again.showTranslationGroup.isSelected(0));
        assertFalse(again.stressGroup.isSelected(0));
        assertTrue(((ChoiceGroup)Phone.field(again, "fullScreenGroup")).isSelected(0));
        assertEquals(2, again.pronunciationGroup.getSelectedIndex());
    }

    @Test
    public void aBookmarkIsStoredRenamedAndDeleted() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Bookmarks.bin", false);
        Utf16Encoder bookmark = new Utf16Encoder();
        bookmark.text = "Мф 1";
        phone.midlet.addBookmark(bookmark);
        // A bookmark record starts with 4 bytes and then holds the name as UTF-16BE, so the name
        // is read from byte 4 on.
        byte[] name = store.getRecord(bookmark.recordId);
        assertEquals("Мф 1", new String(name, 4, name.length - 4, "UTF-16BE"));
        bookmark.text = "Ин 1";
        // updateBookmark rewrites the record under the same recordId.
        phone.midlet.updateBookmark(bookmark);
        name = store.getRecord(bookmark.recordId);
        assertEquals("Ин 1", new String(name, 4, name.length - 4, "UTF-16BE"));
        int records = store.getNumRecords();
        // Removing bookmark 0 drops exactly one record from the store.
        phone.midlet.removeBookmark(0);
        assertEquals(records - 1, store.getNumRecords());
    }

    @Test
    public void anOpenPageTakesANewFontSizeAndFullScreenAtOnce() throws Exception
    {
        Controller canvas = phone.open(0, 0, 0);
        int rows = Phone.paint(canvas).length;
        int height = canvas.getHeight();
        phone.command("settingsCommand", canvas);
        ((ChoiceGroup)phone.field("fontSizeGroup")).setSelectedIndex(2, true);
        ((ChoiceGroup)phone.field("fullScreenGroup")).setSelectedIndex(0, true);
        phone.command("backCommand", phone.current());
        assertSame(canvas, phone.current());
        // Full screen gives the canvas more height, yet the larger font still fits fewer rows.
        assertTrue(canvas.getHeight() > height);
        assertTrue(Phone.paint(canvas).length < rows);
    }

    @Test
    public void pagingPastTheFirstWindowAndBackReadsTheFilesOwnText() throws Exception
    {
        // A chapter of over 40 KB in the test classes folder, which the classpath puts before the
        // main resources: a 4-byte big-endian length, then one short verse over and over.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Encoded as windows-1251, one byte per character, matching the unsigned byte comparison
        // below.
        byte[] verse = "\nEn \u001fВ \narxh \u001fнача'ле \nhn \u001fбыло \no logos \u001fСло'во\r"
            .getBytes("windows-1251");
        // The verse is repeated until the text passes 40000 bytes, so the chapter reaches past the
        // first window.
        while (written.size() < 40000)
        {
            written.write(verse);
        }
        byte[] text = written.toByteArray();
        // The file is written beside Phone.class as NT/Jn1.htm, so opening part 0, book 3 reads it
        // instead of the main resource.
        File file = new File(new File(Phone.class.getResource("Phone.class").toURI()).getParentFile(),
            "NT/Jn1.htm");
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(text.length);
        out.write(text);
        out.close();

        // totalLength matching the written length shows that this file, not the main resource, was
        // opened.
        Controller canvas = phone.open(0, 3, 0);
        assertEquals(text.length, phone.midlet.totalLength);
        // Pages down until the top passes offset 32000, then pages up below 15000.
        while (phone.midlet.savedOffset < 32000)
        {
            Phone.paint(canvas);
            canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        }
        while (phone.midlet.savedOffset > 15000)
        {
            Phone.paint(canvas);
            canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
            int offset = phone.midlet.savedOffset;
            // At each stop on the way up, the character read must match the file's byte, so text
            // read again going backwards comes from this file.
            assertEquals((char)(text[offset] & 0xff), phone.midlet.getChar(offset));
        }
    }

    /** The open chapter is the text of that resource, and 0 past its end. */
    private void assertReads(String path) throws Exception
    {
        byte[] text = Phone.chapter(path);
        assertEquals(text.length, phone.midlet.totalLength);
        for (int i = 0; i < text.length; i++)
        {
            // Each byte is compared as an unsigned value from 0 to 255, the way getChar returns
            // it.
            assertEquals((char)(text[i] & 0xff), phone.midlet.getChar(i));
        }
        assertEquals(0, phone.midlet.getChar(text.length));
    }
}
