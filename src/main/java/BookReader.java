/*
 * Runs a Bible reader MIDlet in which the user picks a testament, then a book, then a chapter from
 * three lists. The chosen chapter resource is streamed into a sliding byte window that getChar and
 * search read one character at a time. commandAction dispatches on the identity of the Command and
 * the screen, so each list must exist before its SELECT arrives. Display settings persist as one
 * two-byte record in FontSize.bin and are restored in the constructor. The reading position and
 * bookmarks share Bookmarks.bin, and getChar, seekTo, advanceBuffer, fillBuffer and openResource
 * share buffer, bufferOffset and textStream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet implements CommandListener {
	/**
	 * Created lazily on the first chapter selection and reused for every later chapter, so
	 * settings changes must be pushed into its fields rather than into a new instance.
	 */
	private Controller readerCanvas = null;
	
	private Form helpForm;
	private Form settingsForm = null; 
		/**
		 * Screen that was showing when Settings was chosen; the back handler for settingsForm
		 * returns there after saving.
		 */
		private Displayable returnScreen;
		private ChoiceGroup fullScreenGroup = null;
		private ChoiceGroup fontSizeGroup = null;
		ChoiceGroup showTranslationGroup = null;
		ChoiceGroup stressGroup = null;
		ChoiceGroup pronunciationGroup = null; // 0 - don't show, 1 - Rotterdam, 2 - Reuchlin
	
	/**
	 * Static, so the last chosen chapter path survives for the lifetime of the class; the
	 * constructor opens this default before any chapter is picked.
	 */
	private static String currentResource = "/NT/Mt1.htm";
	private InputStream textStream;
	
	private List partsList;
	private List bookList;
	private List chapterList;
	
	/**
	 * These four commands are told apart in commandAction by object identity, not by type, so
	 * settingsCommand can share the BACK type with backCommand without being mistaken for it.
	 */
	private Command exitCommand = new Command("Выход", Command.EXIT, 2);
	private Command backCommand = new Command("Назад", Command.BACK, 2);
	private Command helpCommand = new Command("Помощь", Command.ITEM, 2);
	private Command settingsCommand = new Command("Настройки", Command.BACK, 2);
	
	private Vector bookmarks; 
	/**
	 * Record 1 is the reading position; each bookmark is a record of its own.
	 */
	private RecordStore bookmarkStore;
	
	/**
	 * Rewrites record 1 as eight bytes: savedOffset from index 0 via BigEndianWriter, displayFlags
	 * in byte 4, a zero in byte 5, lineOverlap in byte 6, and byte 7 left at its array default of
	 * zero; any store failure is silently dropped.
	 */
	public void saveCurrentPosition() {
		byte[] value = new byte[8]; 
		value[4] = (byte)displayFlags;
		value[6] = (byte)lineOverlap;
		value[5] = 0;
		BigEndianWriter.writeBigEndianInt(value, 0, savedOffset);
		try {
			bookmarkStore.setRecord(1, value, 0, value.length);
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Replaces all records with a single two-byte record, so the constructor can read the first
	 * record it finds.
	 */
	private void saveSettings() {
		// Deleting every record first keeps exactly one record in the store, so the constructor's
		// first enumerated record is always the latest save.
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("FontSize.bin", true);
			RecordEnumeration re =
					rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int recId = re.nextRecordId();
				rs.deleteRecord(recId);
			}
			// Byte layout: the low four bits hold the font size index, bit 4 is show translation,
			// bit 5 is stress marks, bit 6 is full screen. The second byte is the pronunciation.
			byte[] data = new byte[2];
			// The index is stored unmasked, so only indexes up to 15 fit in the low four bits; the
			// five offered sizes use 0 to 4.
			data[0] = (byte)fontSizeGroup.getSelectedIndex();
			if (showTranslationGroup.isSelected(0))
				data[0] |= (1 << 4);
			if (stressGroup.isSelected(0))
				data[0] |= (1 << 5);
			if (fullScreenGroup.isSelected(0))
				data[0] |= (1 << 6);
			data[1] = (byte)pronunciationGroup.getSelectedIndex();
			
			// Closing happens only on success; an exception skips the close and leaves the
			// settings unsaved.
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	private static final Command BACK_COMMAND = new Command("Back",  Command.BACK,  1);
	private static final Command EXIT_COMMAND = new Command("Quit",  Command.CANCEL,  2);
	private static final Command BOOKMARKS_COMMAND = new Command("Bookmarks",  Command.SCREEN,  1);
	private static final Command FORWARD_COMMAND = new Command("Go to",  Command.SCREEN,  1);
	private static final Command ADD_BOOKMARK_COMMAND = new Command("Add",  Command.SCREEN,  2);
	private static final Command RENAME_BOOKMARK_COMMAND = new Command("Rename",  Command.SCREEN,  1);
	private static final Command DELETE_BOOKMARK_COMMAND = new Command("Delete",  Command.SCREEN,  3);
	private static final Command SEARCH_COMMAND = new Command("Search",  Command.SCREEN,  2);
	private static final Command SETTINGS_COMMAND = new Command("Settings",  Command.SCREEN,  3);
	private static final Command SAVE_COMMAND = new Command("Save",  Command.SCREEN,  1);
	private static final Command TIME_COMMAND = new Command("Time",  Command.SCREEN,  4);
	private static final Command HELP_COMMAND = new Command("Help",  Command.SCREEN,  5);

	/**
	 * Scans forward from start until getChar returns 0, comparing the last what.length characters
	 * case-insensitively and folding runs of spaces into one. An empty search string makes the
	 * first store into the zero-length ring throw ArrayIndexOutOfBoundsException.
	 */
	public int search(int start, String what) {
		char[] whatArray = what.toLowerCase().toCharArray();
		char[] buffer = new char[whatArray.length];
		
		char c = 0; 
		char prev = 0;
		int bufferPoint = 0;
		
		// buffer is a ring holding the last whatArray.length characters read
		scan:
		while ((c = getChar(start++)) != 0) {
			// A space that follows a space is dropped before entering the ring, so a double space
			// in the text still matches a single space in the search string.
			if (c == ' ' && prev == ' ') {
				continue;
			}
			
			prev = c;
			if (bufferPoint == buffer.length) {
				bufferPoint = 0;
			}
			buffer[bufferPoint++] = Character.toLowerCase(c);
			// After the write at bufferPoint-1, the oldest character sits at bufferPoint, so
			// comparing from there to the end and then from 0 reads the ring in text order; until
			// the ring fills, its zero slots cannot match a search character.
			int whatPoint = 0;
			for (int i = bufferPoint; i < buffer.length; i++) {
				if (whatArray[whatPoint++] != buffer[i]) {
					continue scan;
				}
			}
			for (int i = 0; i< bufferPoint; i++) {
				if (whatArray[whatPoint++] != buffer[i]) {
					continue scan;
				}
			}
			// start has already moved past the current character, so this counts back to the first
			// character of the match as if no spaces were skipped. For example, "ab" in "xab" from
			// 0 reads x, a, b, leaving start at 3, and returns 1.
			return start - whatArray.length;
		}
		
		return -1;
	}

	/**
	 * Stores the encoded bookmark as a new record and keeps the returned id in the bookmark for
	 * later updates and deletes; if the add fails, recordId is left as it was.
	 */
	public int addBookmark(Utf16Encoder bmk) {
	    byte[] name = bmk.encode();
		try {
			bmk.recordId = bookmarkStore.addRecord(name, 0, name.length);
		} 
		catch (Exception e) {
		}

		int start = 0;
		int end = bookmarks.size();
		// Each pass only moves end down to the midpoint and never raises start, so from start 0
		// the loop ends with end at 0; the bookmark is inserted at the front and 0 is returned.
		while (start < end) {
			int i = (start + end) >> 1;
			bookmarks.elementAt(i);
			end = i;
		}
		bookmarks.insertElementAt(bmk, end);
		return end;
	}

	/**
	 * Overwrites the record whose id was captured by addBookmark; the in-memory vector is not
	 * touched, since the caller already holds and has changed the object.
	 */
	public void updateBookmark(Utf16Encoder bmk) {
	    byte[] name = bmk.encode();
		try {
			bookmarkStore.setRecord(bmk.recordId, name, 0, name.length);
		} 
		catch (Exception e) {
		}
	}

	/**
	 * A store failure is ignored so the list entry is removed anyway; an out-of-range idx is
	 * caught inside the try but then makes removeElementAt throw.
	 */
	public void removeBookmark(int idx) {
		try {
			Utf16Encoder bmk = (Utf16Encoder)bookmarks.elementAt(idx);
			bookmarkStore.deleteRecord(bmk.recordId);
		} catch (Exception e) {
		}
		bookmarks.removeElementAt(idx);
	}

	/**
	 * Parallel to newTestamentCodes and newTestamentChapterCounts: the same index in all three
	 * arrays describes one book, and that index is the position selected in bookList.
	 */
	private static String[] newTestamentNames = new String[] {
		"От Матфея",      "От Марка",        "От Луки", "От Иоанна",
		"Деяния", "Иакова", 
		"1-е Петра", "2-е Петра",  	"1-е Иоанна", "2-е Иоанна", "3-е Иоанна", "Иуда", "К Римлянам", 
		"1-е Коринфянам", "2-е Коринфянам", 
		"К Галатам", "К Ефесянам", "К Филиппийцам", "К Колоссянам",
		"1-е Фессалоникийцам", "2-е Фессалоникийцам", "1-е Тимофею",  "2-е Тимофею", 
		"К Титу",   "К Филимону",  "К Евреям", "Откровение"
	};
	private static String[] newTestamentCodes = new String[] {
		"Mt",      "Mk",        "Lk", "Jn",  "Acts", "Jas", // Евангелия + Деяния + Иакова
		"1Pet", "2Pet",   "1Jn", "2Jn", "3Jn", "Jude", "Rom",  // Послания Апостолов
		"1Cor", "2Cor", "Gal", "Eph", "Phil", "Col", // Послания Апостола Павла
		"1Thes", "2Thes", "1Tim",  "2Tim",   "Tit", "Phlm","Heb",
		"Rev", // Откровение
	};
	private static int[] newTestamentChapterCounts = new int[] {
		28, 16, 24, 21, 28, 5, 5, 3, 5, 1, 1, 1, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 22
	};
	/**
	 * displayFlags and lineOverlap are set to 5 and 1 in the constructor and are written into
	 * bytes 4 and 6 of the position record by saveCurrentPosition.
	 */
	int displayFlags;
	int lineOverlap;
	private int initialOffset;
	/**
	 * Reset to 0 on every chapter selection and written into the position record by
	 * saveCurrentPosition.
	 */
	int savedOffset;
	/**
	 * Text position, counted after the four-byte length header, held in buffer[0]; the window
	 * covers bufferOffset up to but not including bufferOffset + BUFFERSIZE.
	 */
	private int bufferOffset;

	/**
	 * Parallel to oldTestamentCodes and oldTestamentChapterCounts, 29 entries each, indexed by the
	 * bookList selection when the second testament is chosen.
	 */
	private static String[] oldTestamentNames = new String[] {
		"Бытие", "Исход", "Левит", "Числа", "Второзаконие", "Руфи", // Пятикнижие Моисеево + Руфи
		"Ездры", "Товита",   "Иудифи",   "Есфири",   "Екклесиаста",  "Песнь Песней", 
		"Плач Иеремии", "Посл.Иеремии", "Варуха", "Даниила(Ф)", "Даниила", // Прророки
		"Осии", "Иоиля", "Амоса",  "Авдия",   "Ионы", "Михея", "Наума",  "Аввакума", 
		"Софонии", "Аггея", "Захарии", "Малахии" // Прророки
	};
	private static String[] oldTestamentCodes = new String[] {
		"Gen", "Ex", "Le", "Nu",  "De",     "Ru", // Пятикнижие Моисеево + Руфи
		"1Ezr", "Tov",   "Judith",   "Es", "Ec", "SS",
		"Lam", "ep_Ieremiya", "Var", "Da_F", "Da", // Плач Иеремии + Послание Иеремии
		"Hos", "Joel", "Amos",  "Obad",   "Jon", "Mic", "Nah",  "Hab", // Книги Пророков
		"Zeph", "Hag", "Zech", "Mal" // Книги Пророков
	};

	private static int[] oldTestamentChapterCounts = new int[] {
		50, 40, 27, 36, 34, 4, // Geneses-Руфь
		10, 14, 16, 10, 12,  8, // Ездра-Песнопений
		5, 1, 5, 12, 14, // Плач Иерумии-Даниила
		14, 3, 9, 1, 4, 7, 3, // Осия-Наум
		3, 3, 2, 14, 4, // Аввакум-Малахия
	};


	private byte[] buffer;
	/**
	 * 20480 bytes; advanceBuffer slides the window by half of this, 10240, and seekTo uses the
	 * same half to centre a target position.
	 */
	private static final int BUFFERSIZE = 2 * 10*1024;
	/**
	 * The actual length of the string. 
	 */
	int totalLength;



	public BookReader() {
		final BlankCanvas blankCanvas = new BlankCanvas();
		
		settingsForm = new Form("Поиск по Библии:");
		settingsForm.addCommand(backCommand);
		settingsForm.setCommandListener(this);
			  // Entries must be appended before the stored index is applied below, or
			  // setSelectedIndex fails for an index that does not exist yet.
			  fontSizeGroup = new ChoiceGroup("размер шрифта:", Choice.EXCLUSIVE);
			  fontSizeGroup.append("14", null);
			  fontSizeGroup.append("16", null);
			  fontSizeGroup.append("18", null);	
			  System.out.println("canvas.getHeight:"+blankCanvas.getHeight());
			  System.out.println("canvas.getWidth:"+blankCanvas.getWidth());
			  // The two larger sizes are offered only when both screen dimensions are at least 240
			  // pixels.
			  if(blankCanvas.getHeight() > 239 && blankCanvas.getWidth() > 239) {
			  	fontSizeGroup.append("20", null);
			  	fontSizeGroup.append("22", null);
			  }
			  
			  showTranslationGroup = new ChoiceGroup("", Choice.MULTIPLE);
			  showTranslationGroup.append("отображать перевод", null);
	
			  stressGroup = new ChoiceGroup("", Choice.MULTIPLE);
			  stressGroup.append("ударения в переводе", null);
	
			  fullScreenGroup = new ChoiceGroup("", Choice.MULTIPLE);
			  fullScreenGroup.append("на весь экран", null);
	
			  pronunciationGroup = new ChoiceGroup("тип произношения:", Choice.EXCLUSIVE);
			  pronunciationGroup.append("не отображать", null);
			  pronunciationGroup.append("по Эразму Роттердамскому", null);
			  pronunciationGroup.append("по Иоганну Рейхлину", null);
			  
			  RecordStore rs = null;
			  try {
				  rs = RecordStore.openRecordStore("FontSize.bin", true);
			  	  RecordEnumeration re = rs.enumerateRecords(null,
			  			  null, false);
				  if(re.hasNextElement())
				  {
					  int recId = re.nextRecordId();
					  byte[] data = rs.getRecord(recId);
					  // A saved index beyond the entries on this screen, such as 4 saved on a
					  // large display, makes setSelectedIndex throw; the catch below then falls
					  // back to the defaults.
					  fontSizeGroup.setSelectedIndex(data[0] & 0xf, true);
					  if((data[0] & (1 << 4)) != 0)
						  showTranslationGroup.setSelectedIndex(0, true);
					  else 
						  showTranslationGroup.setSelectedIndex(0, false);
					  if((data[0] & (1 << 5)) != 0)
						  stressGroup.setSelectedIndex(0, true);
					  else
						  stressGroup.setSelectedIndex(0, false);
					  if((data[0] & (1 << 6)) != 0)
						  fullScreenGroup.setSelectedIndex(0, true);
					  else
						  fullScreenGroup.setSelectedIndex(0, false);
					  pronunciationGroup.setSelectedIndex(data[1], true);
				  }
				  else {
					  fontSizeGroup.setSelectedIndex(0, true);
					  showTranslationGroup.setSelectedIndex(0, true);
					  stressGroup.setSelectedIndex(0, true);
					  fullScreenGroup.setSelectedIndex(0, false);
					  pronunciationGroup.setSelectedIndex(0, true);
				  }
				 
				  rs.closeRecordStore();
 
			  } catch (Exception e) {
				  // If openRecordStore itself failed, rs is still null and this close throws a
				  // NullPointerException, which the inner catch absorbs.
				  try {
					  rs.closeRecordStore();
				  } catch (Exception e2) {
				  }
				  fontSizeGroup.setSelectedIndex(0, true);
				  showTranslationGroup.setSelectedIndex(0, true);
				  stressGroup.setSelectedIndex(0, true);
				  fullScreenGroup.setSelectedIndex(0, false);
				  pronunciationGroup.setSelectedIndex(0, true);
			  } 
			  settingsForm.append(fontSizeGroup);
			  settingsForm.append(showTranslationGroup);
			  settingsForm.append(stressGroup);
			  settingsForm.append(fullScreenGroup);
			  settingsForm.append(pronunciationGroup);					  

		partsList = new List("Разделы Библии",  Choice.IMPLICIT);
		partsList.append("Новый Завет",  null);
		partsList.append("Ветхий Завет",  null);
		partsList.setTicker(new Ticker("Выберите раздел Библии"));
		partsList.addCommand(helpCommand);
		partsList.addCommand(exitCommand);
		partsList.setSelectedIndex(0, true);
		partsList.setSelectedIndex(1, false);
		// Calls the handler directly with index 0 selected so bookList is built for the first
		// testament before startApp shows it; the listener is attached only afterwards.
		commandAction(List.SELECT_COMMAND, partsList);
		partsList.setCommandListener(this);

		helpForm = new Form("Помощь");
		helpForm.append(new StringItem(null, 
"Текст дословного перевода Библии от 29.02.2012.\n\n" +
"* Русские слова помещаются после соответствующих слов греческого оригинала.\n" +
"* Греческие слова для которых нет перевода отображаются красным цветом (это в основном номера стихов и посланий).\n" +
"* Некоторые слова греческого текста заключены в квадратные скобки. Это значит, что у издателей UBS версии не было ясности относительно принадлежности их к подлиннику. Подстрочный перевод таких слов представлен без каких-либо специальных пометок.\n" +
"* Слова греческого текста не нуждающиеся в переводе остаются без перевода. Это относится преимущественно к артиклю.\n" +
"* Добавленные в русском переводе слова заключены в квадратные скобки. Это, как правило, предлоги на месте беспредложных форм греческого текста.\n" +
"* Русский перевод передает знаки пунктуации соответствующие пунктуации греческого оригинала.\n" +
"* Русский перевод использует заглавные буквы в тех словах, в которых заглавные буквы использованы и в оригинале. Также с большой буквы пишутся слова: Бог, Сын, Дух Святой и т.п.\n" +
"\n" +
"Последнюю версию дословного перевода можно скачать по адресу: http://www.translation.example/downloads/\n" +
"(c) Ivan Petrov, 2008-2012\n" +
"")
		);
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		// The buffer must exist before openResource and fillBuffer load the default chapter,
		// because getChar reads from it directly.
		buffer = new byte[BUFFERSIZE];
		openResource();
		fillBuffer();
    
		bookmarks = new Vector();
		try {
			byte[] value = new byte[8]; 
			// Defaults for the fields that saveCurrentPosition writes; they are set before the
			// store opens, so they hold even if opening fails.
			displayFlags = 5;
			lineOverlap = 1;
			initialOffset = 0;
			value[4] = (byte)displayFlags;
			value[6] = (byte)lineOverlap;
			value[5] = 0;
			
			bookmarkStore = RecordStore.openRecordStore("Bookmarks.bin", true);
			// On a fresh store the first added record gets id 1, which is the id
			// saveCurrentPosition rewrites.
			if (bookmarkStore.getNumRecords() == 0)
				bookmarkStore.addRecord(value, 0, value.length);
		} 
		catch (Exception e) {
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			notifyDestroyed();
		} else if ((c == List.SELECT_COMMAND) && d == partsList) {
			if(partsList.getSelectedIndex() == 0) {
				bookList = new List("Новый Завет", List.IMPLICIT);
				for(int i = 0; i < newTestamentNames.length; i++) {
					bookList.append(newTestamentNames[i], null);
				}
			} else {
				bookList = new List("Ветхий Завет", List.IMPLICIT);
				for(int i = 0; i < oldTestamentNames.length; i++) {
					bookList.append(oldTestamentNames[i], null);
				}
			}
			bookList.setTicker(new Ticker("Выберите книгу с которой вы желаете работать"));
			bookList.addCommand(backCommand);
			bookList.addCommand(helpCommand);
			bookList.addCommand(settingsCommand);
			bookList.setCommandListener(this);
			Display.getDisplay(this).setCurrent(bookList);
		}  else if ((c == List.SELECT_COMMAND) && d == bookList) {

			if(partsList.getSelectedIndex() == 0) {
				chapterList = new List(newTestamentNames[bookList.getSelectedIndex()], List.IMPLICIT);
				for(int i = 0; i < newTestamentChapterCounts[bookList.getSelectedIndex()]; i++) {
					chapterList.append(Integer.toString(i + 1), null);
				}
			} else {
				chapterList = new List(oldTestamentNames[bookList.getSelectedIndex()], List.IMPLICIT);
				for(int i = 0; i < oldTestamentChapterCounts[bookList.getSelectedIndex()]; i++) {
					chapterList.append(Integer.toString(i + 1), null);
				}
			}
			chapterList.setTicker(new Ticker("Выберите главу книги"));
			chapterList.addCommand(backCommand);
			chapterList.addCommand(settingsCommand);
			chapterList.setCommandListener(this);
			Display.getDisplay(this).setCurrent(chapterList);

		} else if ((c == List.SELECT_COMMAND) && d == chapterList) {
			// Builds a path from the testament folder, book code and one-based chapter number;
			// book index 0 with the third chapter of the first testament gives "/NT/Mt3.htm".
			Integer integer = new Integer(chapterList.getSelectedIndex() + 1);
			if(partsList.getSelectedIndex() == 0) {
				currentResource = "/NT/" + newTestamentCodes[bookList.getSelectedIndex()] + integer.toString() + ".htm";
			} else {
				currentResource = "/OT/" + oldTestamentCodes[bookList.getSelectedIndex()] + integer.toString() + ".htm";
			}

			// Reopening resets bufferOffset to 0 and fillBuffer loads the first window of the new
			// chapter before the canvas is shown.
			openResource();
			fillBuffer();
			
			savedOffset = 0;
    	if (readerCanvas == null) {
    		readerCanvas = new Controller(this, fontSizeGroup.getSelectedIndex(), fullScreenGroup.isSelected(0));
    		readerCanvas.addCommand(backCommand);
    		readerCanvas.addCommand(settingsCommand);
    		readerCanvas.setCommandListener(this);
    	}
 
    	Display.getDisplay(this).setCurrent(readerCanvas);

		} else if (c == backCommand) {
			if (d == readerCanvas) {
				Display.getDisplay(this).setCurrent(chapterList);
				return;
			}
			if (d == settingsForm) {
					// Settings are saved before they are compared with the canvas; a changed font
					// size or full-screen flag clears initialized so the canvas is rebuilt on its
					// next use.
					saveSettings();
					if (readerCanvas != null)
					{
						if (readerCanvas.fontSize != fontSizeGroup.getSelectedIndex())
						{
							readerCanvas.fontSize = fontSizeGroup.getSelectedIndex();
							readerCanvas.initialized = false;
						}
						if (readerCanvas.touchButtonEnabled != fullScreenGroup.isSelected(0))
						{
							readerCanvas.touchButtonEnabled = fullScreenGroup.isSelected(0);
						  readerCanvas.setFullScreenMode(readerCanvas.touchButtonEnabled);
						  readerCanvas.initialized = false;
						}
					}
					Display.getDisplay(this).setCurrent(returnScreen);
					return;
			}		
			if (d == chapterList) {
				Display.getDisplay(this).setCurrent(bookList);
				return;
			}
			// Back from the help form goes to bookList, since help may be opened from either
			// partsList or bookList.
			if (d == bookList || d == helpForm) {
				Display.getDisplay(this).setCurrent(d == bookList ? partsList : bookList);
				return;
			}
		} else if (c == helpCommand) {
			Display.getDisplay(this).setCurrent(helpForm);
		} else if (c == settingsCommand) {
			// Settings can be opened from bookList, chapterList or the reader canvas, so the
			// source screen is kept for the return.
			returnScreen = d;
			Display.getDisplay(this).setCurrent(settingsForm);
		}
	}
	
	  /**
	   * Reads until the window is full or the stream gives no more, then places a 0 after a short
	   * read so getChar returns 0 at the end of the text and search stops there; bufferOffset is
	   * left unchanged.
	   */
	  private void fillBuffer()
	  {
		int count = 0;
		try
		{
			while (count < buffer.length)
			{
				int n = textStream.read(buffer, count, buffer.length
						- count);
				if (n <= 0)
				{
					break;
				}
				count += n;
			}
		}
		catch (IOException ex)
		{
		}
		if (count >= 0 && count < BUFFERSIZE)
		{
			buffer[count] = 0; // such buffer is never full
		}
	}
	
	  /**
	   * Move the current reader position to the given point. 
	   * @param position the given position
	   * @return true if success, false if failure
	   */
	  private boolean seekTo(int position)
	  {
		// Aims to place position in the middle of the window: position 30000 gives offset 19760,
		// while anything at or below 10240 gives 0.
		int offset = (position <= BUFFERSIZE/2) ? 0 : (position - BUFFERSIZE/2);
		int skipSize;
		// A stream cannot move backwards, so reaching an earlier position means reopening the
		// resource and skipping from its start.
		if (position < bufferOffset)
		{
			openResource();
			skipSize = offset;
		}
		else
		{
			// After a full fill the stream sits at bufferOffset + BUFFERSIZE, so that becomes the
			// new base and only the gap up to offset is skipped. For example, from base 0,
			// position 50000 sets the base to 20480, skips 19280 and ends with base 39760.
			bufferOffset += BUFFERSIZE;
			skipSize = offset - bufferOffset;
		}
		if (skipSize > 0)
		{
			long count = 0L;
			long n;
			try {
				// A stream may skip fewer bytes than asked, so skipping goes on until it has all.
				while (count < skipSize && (n = textStream.skip(skipSize - count)) > 0)
					count += n;
			} catch (IOException e) {
			}
			if (count < skipSize)
			{
				return false;
			}
			bufferOffset += skipSize;
		}
		fillBuffer();
		return true;
	  }

	  /**
	   * Always resets bufferOffset to 0, closes any previous stream, and reads the big-endian
	   * length header, so stream position 0 afterwards is the first text byte.
	   */
	  private void openResource()
	  {
		bufferOffset = 0;
		if (textStream != null)
		{
			try
			{
				textStream.close();
			}
			catch (IOException ex)
			{
			}
		}
		textStream = getClass().getResourceAsStream(currentResource);
		try
		{
			totalLength = new DataInputStream(textStream).readInt();
		}
		catch (IOException ex)
		{
		}
	  }
	  
	  /**
	   * Serves a position from the window if it lies inside; one byte past the end slides the
	   * window forward, and any other position outside calls seekTo. A return of 0 means the end
	   * of the text or a failed read.
	   */
	  public char getChar(int position) {
		if (position < bufferOffset)
		{
			if (!seekTo(position))
			{
				return 0;
			}
		}
		else if (position >= bufferOffset + BUFFERSIZE)
		{
			// A position exactly at the end is the normal case when reading forward, and the
			// half-window slide keeps the preceding 10240 bytes available for stepping back.
			if (position == bufferOffset + BUFFERSIZE)
			{
				if (!advanceBuffer())
				{
					return 0;
				}
			}
			else if (!seekTo(position))
			{
				return 0;
			}
		}
		return UnsignedBytes.toUnsignedChar(buffer[position - bufferOffset]);
	}

	  /**
	   * Advance buffer by half BUFFERSIZE
	   * @return false if no more data could be read
	   */
	  private boolean advanceBuffer()
	  {
		// Moves the upper half down and reads the next half into the upper part. From base 0, this
		// gives base 10240, so position 20480 maps to buffer index 10240.
		System.arraycopy(buffer, BUFFERSIZE/2, buffer, 0, BUFFERSIZE/2);
		bufferOffset += BUFFERSIZE/2;
		int count = 0;
		try
		{
			while (count < BUFFERSIZE/2)
			{
				int n = textStream.read(buffer, count + BUFFERSIZE/2, BUFFERSIZE/2
						- count);
				if (n <= 0)
				{
					// Only a read that yields nothing at all counts as failure; a partial read
					// keeps the data and is terminated with 0 below.
					if (count == 0) // error
					{
						return false;
					}
					break;
				}
				count += n;
			}
		}
		catch (IOException ex)
		{
		}
		if (count < BUFFERSIZE/2)
		{
			buffer[count + BUFFERSIZE/2] = 0; // such BUFFERSIZE/2 buffer is never full
		}
		return true;
	  }

	/**
	 * The alert stays up until dismissed, then the display switches to toDisplay.
	 */
	public void error(String message, Displayable toDisplay) {
        Alert alert = new Alert("Error", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, toDisplay);

	}
	
	protected void destroyApp(boolean arg0) {
	}
	protected void pauseApp() {
	}
	/**
	 * Shows bookList rather than partsList; the constructor has already built bookList for the
	 * first testament.
	 */
	protected void startApp() {
		Display.getDisplay(this).setCurrent(bookList);
	}

	public void quit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/**
	 * Lets a caller holding this MIDlet return to the most recently built chapter list.
	 */
	public void showChaptersList() {
		Display.getDisplay(this).setCurrent(chapterList);
	}

}
