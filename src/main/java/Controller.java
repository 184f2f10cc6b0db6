/*
 * A Canvas that pages through the reader's text. It draws plain runs with one bitmap font and runs
 * opened by a '\n' marker with a second font, placing under or beside each such run a bracketed
 * transcription that convertText builds from it. paint lays out rows starting at
 * reader.savedOffset and records, for each row, its start offset and the char read before it;
 * scrollForward reuses those records, while scrollBack walks backward through the text measuring
 * char widths. Both set savedOffset and previousChar for the next paint. Key presses with a repeat
 * timer, and pointer drags with a drag timer, lead to handleKey and scrollStep, which scroll,
 * repaint and ask the reader to save the position. paint must run once before any scrolling,
 * because fonts, sizes and the row arrays are set up there.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * paint and handleKey are both synchronized on this instance, so a key action cannot change
 * savedOffset or the row records while a layout pass is running.
 */
public final class Controller extends Canvas
{
    /**
     * Supplies the text through getChar, the current start offset savedOffset, totalLength,
     * displayFlags, lineOverlap and the option groups that layout reads.
     */
    private BookReader reader;
    /**
     * Drawable width after the displayFlags bit 1 trim.
     */
    private int width;
    /**
     * Drawable height; when bit 0 of displayFlags is set, it excludes the bottom row used by the
     * progress bar.
     */
    private int height;
    /**
     * Pixel step between rows: the glyph height minus reader.lineOverlap.
     */
    private int lineHeight;
    /**
     * Number of text rows that fit above the touch-button strip.
     */
    private int linesPerPage;
    /**
     * Rows the last paint laid out. It falls below linesPerPage only when the text ended first,
     * and scrollForward then refuses to move.
     */
    private int linesDrawn;
    /**
     * lineStarts[n] is the text offset where row n of the last paint began. Entry linesDrawn holds
     * the offset just after the last row, so the array needs linesPerPage+1 slots.
     */
    private int[] lineStarts;
    /**
     * lineEndChars[n] is the char read just before row n. scrollForward copies it into
     * previousChar so the segment state resumes correctly.
     */
    private char[] lineEndChars;
    /**
     * Char that precedes savedOffset. paint reads it to decide whether the first row starts inside
     * a '\n' segment.
     */
    private char  previousChar;
    /**
     * Cached from hasPointerEvents during full setup; together with touchButtonEnabled it gates
     * the touch button.
     */
    private boolean pointerSupported;
    /**
     * Used for plain runs, transcriptions, markers and the measuring done by scrollBack.
     */
    private BitmapFont font;
    /**
     * Used for the chars of runs inside '\n' segments.
     */
    private BitmapFont greekFont;
    /**
     * Stays false until paint has done a full setup; package-visible.
     */
    boolean initialized;
    /**
     * A single Timer that carries every key-repeat task for the lifetime of the canvas.
     */
    private Timer keyTimer;
    /**
     * The scheduled repeat task. keyPressed cancels the old one before scheduling a new one, so at
     * most one is live.
     */
    private IndexedTask keyRepeatTask;
    /**
     * Index 0 to 4 choosing the font directory in paint; any other value loads no font.
     */
    int fontSize;
    /**
     * Side of the touch-button square, and the height of the strip kept free of text rows; 0 when
     * no button is shown.
     */
    private int buttonSize;
    /**
     * Also decides full-screen mode in the constructor.
     */
    boolean touchButtonEnabled;
    
    /*===========================================================================
     *
     * Drag handling
     *
     *==========================================================================*/
    private Timer dragTimer = null;
    /**
     * Task scheduled on dragTimer. pointerPressed creates a new Timer and a new task for each
     * press.
     */
    private TimerTask dragTask = null;
    /**
     * Position of the last press. Only pointerPressed sets it, and scrollStep reads it on every
     * drag tick.
     */
    private int pointerX;
    private int pointerY;
    
    /**
     * Stores the settings and defers all layout to the first paint. previousChar starts as '\n',
     * so the text at savedOffset is first laid out as a '\n' segment.
     */
    Controller(BookReader reader, int fontIndex, boolean showtouchButtons)
    {
        this.reader = reader;
        this.fontSize = fontIndex;
        touchButtonEnabled = showtouchButtons;
        previousChar = '\n';
        initialized = false;
        // Created once here and reused by every keyPressed.
        keyTimer = new Timer();

        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The canvas goes full screen only when touch buttons are shown.
        setFullScreenMode(touchButtonEnabled);
    }

    /*===========================================================================
     *
     * Builds the bracketed pronunciation transcription of a text line
     *
     *==========================================================================*/
    private StringBuffer convertText(StringBuffer s) 
    {
        StringBuffer b;
        // romanize is the selected index of pronunciationGroup. 0 means no transcription. Cases
        // that test romanize == 1 pick one output set for index 1 and another for every other
        // non-zero index.
        int romanize = reader.pronunciationGroup.getSelectedIndex();

        b = new StringBuffer();
        if (romanize == 0)
            return b;
        // The leading '[' is never a space, so the trailing-space loop below stops at index 0 at
        // the latest and never reads an empty buffer.
        b.append('[');
        // Each input char maps to zero, one or several output chars. Groups that look ahead may
        // also consume the next char by advancing i.
        for (int i = 0; i < s.length(); i++)
        {
            switch (s.charAt(i)) 
            {
              case '#':
              case 'U':
              case 'u':
              case '\u00e9':
                // The guard keeps charAt(i+1) inside the buffer. A group char in the last position
                // falls through to the single-char output below the inner switch.
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case 'I':
                      case 'i':
                      case '\u00de':
                      case '\u00f3':
                        if (romanize == 1)
                        {
                            b.append('\u00fe');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00db':
                      case '\u00dc':
                      case '\u00dd':
                      case '\u00e0':
                      case '\u00e2':
                      case '\u00e4':
                      case '\u00fd':
                      case '\u00fe':
                        if (romanize == 1)
                        {
                            b.append('\u00de');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00df':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00fe');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00e1':
                      case '\u00e3':
                      case '\u00e5':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00de');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        i += 1;
                        continue;
                        
                      // The follower is not consumed here; only the single char for the current
                      // position is emitted.
                      default:
                        if (romanize == 1)
                        {
                            b.append('\u00fe');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        continue;
                    }
                }
                // Reached only when the group char is the last char of the run.
                if (romanize == 1)
                {
                    b.append('\u00fe');
                }
                else
                {
                    b.append('\u00e8');
                }
                continue;
                
              case '&':
              case 'A':
              case 'a':
              case '\u008e':
              case '\u0099':
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case '@':
                      case '\u00a3':
                      case '\u00e6':
                      case '\u00e7':
                      case '\u00e8':
                      case '\u00eb':
                      case '\u00ed':
                      case '\u00ef':
                        b.append('\u00c0');
                        b.append('\u00f3');
                        i += 1;
                        continue;
                      
                      case '#':
                      case 'U':
                      case 'u':
                      case '\u00e9':
                        b.append('\u00e0');
                        b.append('\u00f3');
                        i += 1;
                        continue;
                      
                      case '\u00ec':
                      case '\u00ee':
                      case '\u00f0':
                        b.append('\u00e3');
                        b.append('\u00c0');
                        b.append('\u00f3');
                        i += 1;
                        continue;
                      
                      case '\u00df':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00e0');
                            b.append('\u00e9');
                        } 
                        else 
                        {
                            b.append('\u00fd');
                        }
                        i += 1;
                        continue;
                      
                      case 'I':
                      case 'i':
                      case '\u00de':
                      case '\u00f3':
                        if (romanize == 1) 
                        {
                            b.append('\u00e0');
                            b.append('\u00e9');
                        } 
                        else 
                        {
                            b.append('\u00fd');
                        }
                        i += 1;
                        continue;
                      
                      case '\u00db':
                      case '\u00dc':
                      case '\u00dd':
                      case '\u00e0':
                      case '\u00e2':
                      case '\u00e4':
                      case '\u00fd':
                      case '\u00fe':
                        if (romanize == 1)
                        {
                            b.append('\u00c0');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00dd');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00e1':
                      case '\u00e3':
                      case '\u00e5':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00c0');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00dd');
                        }
                        i += 1;
                        continue;
                        
                      // The follower does not form a pair, so it is processed on its own in the
                      // next iteration.
                      default:
                        b.append('\u00e0');
                        continue;
                    }
                } 
                else
                {
                    b.append('\u00e0');
                }
                continue;
                
              // From here on, many cases map one char without lookahead, and some of them still
              // depend on the mode.
              case 'B':
              case 'b':
                if (romanize == 1)
                {
                    b.append('\u00e1');
                } 
                else 
                {
                    b.append('\u00e2');
                }
                continue;
                
              case 'C':
              case 'c':
                b.append('\u00ef');
                b.append('\u00f1');
                continue;
                
              case 'D':
              case 'd':
                b.append('\u00e4');
                continue;
                
              // Same lookahead pattern. Its default case has no continue; it leaves the inner
              // switch and reaches the continue after it, with the same effect.
              case 'E':
              case 'e':
              case '\u00a4':
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case '@':
                      case '\u00a3':
                      case '\u00e6':
                      case '\u00e7':
                      case '\u00e8':
                      case '\u00eb':
                      case '\u00ed':
                      case '\u00ef':
                        b.append('\u00dd');
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      case '#':
                      case 'U':
                      case 'u':
                      case '\u00e9':
                        b.append('\u00fd');
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      case '\u00ec':
                      case '\u00ee':
                      case '\u00f0':
                        b.append('\u00e3');
                        b.append('\u00dd');
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      case '\u00df':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00fd');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        i += 1;
                        continue;
                        
                      case 'I':
                      case 'i':
                      case '\u00de':
                      case '\u00f3':
                        if (romanize == 1)
                        {
                            b.append('\u00fd');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00db':
                      case '\u00dc':
                      case '\u00dd':
                      case '\u00e0':
                      case '\u00e2':
                      case '\u00e4':
                      case '\u00fd':
                      case '\u00fe':
                        if (romanize == 1)
                        {
                            b.append('\u00dd');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00e1':
                      case '\u00e3':
                      case '\u00e5':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00dd');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        i += 1;
                        continue;
                        
                      default:
                        b.append('\u00fd');
                    }
                } 
                else 
                {
                    b.append('\u00fd');
                }
                continue;
                
              case 'F':
              case 'f':
                b.append('\u00f4');
                continue;
                
              case 'G':
              case 'g':
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case 'G':
                      case 'g':
                      case 'J':
                      case 'j':
                      case 'K':
                      case 'k':
                      case 'X':
                      case 'x':
                        b.append('\u00ed');
                        continue;
                        
                      default:
                        break;
                    }
                }
                b.append('\u00e3');
                continue;
                
              case 'H':
              case 'h':
              case '\u00b1':
              case '\u00bc':
              case '\u00fa':
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case '@':
                      case '\u00a3':
                      case '\u00e6':
                      case '\u00e7':
                      case '\u00e8':
                      case '\u00eb':
                      case '\u00ed':
                      case '\u00ef':
                        if (romanize == 1)
                        {
                            b.append('\u00dd');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      case '#':
                      case 'U':
                      case 'u':
                      case '\u00e9':
                        if (romanize == 1)
                        {
                            b.append('\u00fd');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      case '\u00ec':
                      case '\u00ee':
                      case '\u00f0':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00dd');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      default:
                        if (romanize == 1)
                        {
                            b.append('\u00fd');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        continue;
                    }
                }
                if (romanize == 1)
                {
                    b.append('\u00fd');
                }
                else
                {
                    b.append('\u00e8');
                }
                continue;
                
              // Single-char mappings with no lookahead and no mode dependence.
              case 'I':
              case 'i':
              case '\u00de':
              case '\u00f3':
                b.append('\u00e8');
                continue;
                
              case 'J':
              case 'j':
                b.append('\u00ea');
                b.append('\u00f1');
                continue;
                
              case 'K':
              case 'k':
                b.append('\u00ea');
                continue;
                
              case 'L':
              case 'l':
                b.append('\u00eb');
                continue;
                
              case 'M':
              case 'm':
                b.append('\u00ec');
                continue;
                
              case 'N':
              case 'n':
                b.append('\u00ed');
                continue;
                
              case 'O':
              case 'o':
              case '\u00f4':
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case '@':
                      case '\u00a3':
                      case '\u00e6':
                      case '\u00e7':
                      case '\u00e8':
                      case '\u00eb':
                      case '\u00ed':
                      case '\u00ef':
                        b.append('\u00d3');
                        i += 1;
                        continue;
                        
                      case '#':
                      case 'U':
                      case 'u':
                      case '\u00e9':
                        b.append('\u00f3');
                        i += 1;
                        continue;
                        
                      case '\u00ec':
                      case '\u00ee':
                      case '\u00f0':
                        b.append('\u00e3');
                        b.append('\u00d3');
                        i += 1;
                        continue;
                        
                      case '\u00df':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00ee');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        i += 1;
                        continue;
                        
                      case 'I':
                      case 'i':
                      case '\u00de':
                      case '\u00f3':
                        if (romanize == 1)
                        {
                            b.append('\u00ee');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00e8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00db':
                      case '\u00dc':
                      case '\u00dd':
                      case '\u00e0':
                      case '\u00e2':
                      case '\u00e4':
                      case '\u00fd':
                      case '\u00fe':
                        if (romanize == 1)
                        {
                            b.append('\u00ce');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        i += 1;
                        continue;
                        
                      case '\u00e1':
                      case '\u00e3':
                      case '\u00e5':
                        b.append('\u00e3');
                        if (romanize == 1)
                        {
                            b.append('\u00ce');
                            b.append('\u00e9');
                        }
                        else
                        {
                            b.append('\u00c8');
                        }
                        i += 1;
                        continue;
                        
                      default:
                        b.append('\u00ee');
                    }
                } 
                else 
                {
                    b.append('\u00ee');
                }
                continue;
                
              case 'P':
              case 'p':
                b.append('\u00ef');
                continue;
                
              case 'R':
              case 'r':
              case '=':
                b.append('\u00f0');
                continue;
                
              // These chars give a mode-dependent single char when they stand alone. The same
              // chars also act as followers in the pair cases above, where they are consumed with
              // their leader.
              case '@':
              case '\u00a3':
              case '\u00e6':
              case '\u00e7':
              case '\u00e8':
              case '\u00eb':
              case '\u00ed':
              case '\u00ef':
                if (romanize == 1)
                {
                    b.append('\u00de');
                }
                else
                {
                    b.append('\u00c8');
                }
                continue;
                
              case 'S':
              case 's':
                b.append('\u00f1');
                continue;
                
              case 'T':
              case 't':
                b.append('\u00f2');
                continue;
                
              case 'V':
              case 'v':
              case '\u00c4':
              case '\u00c8':
              case '\u00d3':
                b.append('\u00ee');
                continue;
                
              case 'X':
              case 'x':
                b.append('\u00f5');
                continue;
                
              case 'Y':
              case 'y':
                if (romanize == 1)
                {
                    b.append('\u00f2');
                    b.append('\u00f5');
                }
                else
                {
                    b.append('\u00f4');
                }
                continue;
                
              case 'Z':
              case 'z':
                b.append('\u00e4');
                b.append('\u00e7');
                continue;
                
              case 'w':
              case '\u00fb':
                b.append('\u00f1');
                continue;
                
              case '\u0084':
                if (i < s.length()-1) 
                {
                    switch (s.charAt(i+1)) 
                    {
                      case 'R':
                        break;
                      
                      default:
                        b.append('\u00e3');
                    }
                }
                continue;
                
              // These chars are dropped without any output.
              case '\u0085':
              case '\u0087':
              case '\u0089':
                continue;
                
              case '\u008b':
              case '\u008c':
              case '\u008d':
              case '\u0090':
              case '\u0092':
              case '\u0094':
              case '\u0096':
              case '\u0097':
              case '\u0098':
              case '\u009b':
              case '\u009d':
                // This set and the following ones map fixed chars, with no lookahead.
                b.append('\u00c0');
                continue;
                
              case '\u0086':
              case '\u0088':
              case '\u008a':
                b.append('\u00e3');
                continue;
                
              case '\u008f':
              case '\u009a':
                b.append('\u00e3');
                b.append('\u00e0');
                continue;
                
              case '\u0091':
              case '\u0093':
              case '\u0095':
              case '\u009c':
              case '\u009e':
              case '\u009f':
              case '\u00aa':
                b.append('\u00e3');
                b.append('\u00c0');
                continue;
                
              case '\u00a1':
              case '\u00a2':
              case '\u00a6':
              case '\u00a8':
                b.append('\u00dd');
                continue;
                
              case '\u00a5':
                b.append('\u00e3');
                b.append('\u00fd');
                continue;
                
              case '\u00a7':
              case '\u00a9':
                b.append('\u00e3');
                b.append('\u00dd');
                continue;
                
              case '\u00ac':
              case '\u00ae':
              case '\u00af':
              case '\u00b0':
              case '\u00b3':
              case '\u00b5':
              case '\u00b7':
              case '\u00b9':
              case '\u00ba':
              case '\u00bb':
              case '\u00be':
              case '\u00c0':
              case '\u00c2':
                if (romanize == 1)
                {
                    b.append('\u00dd');
                }
                else
                {
                    b.append('\u00c8');
                }
                continue;
                
              case '\u00b2':
              case '\u00bd':
                b.append('\u00e3');
                if (romanize == 1)
                {
                    b.append('\u00fd');
                }
                else
                {
                    b.append('\u00e8');
                }
                continue;
                
              case '\u00b4':
              case '\u00b6':
              case '\u00b8':
              case '\u00bf':
              case '\u00c1':
              case '\u00c3':
                b.append('\u00e3');
                if (romanize == 1)
                {
                    b.append('\u00dd');
                }
                else
                {
                    b.append('\u00c8');
                }
                continue;
                
              case '\u00c9':
              case '\u00d4':
                b.append('\u00e3');
                b.append('\u00ee');
                continue;
                
              case '\u00c5':
              case '\u00c6':
              case '\u00c7':
              case '\u00ca':
              case '\u00cc':
              case '\u00ce':
              case '\u00d0':
              case '\u00d1':
              case '\u00d2':
              case '\u00d5':
              case '\u00d7':
              case '\u00d9':
                b.append('\u00ce');
                continue;
                
              case '\u00cb':
              case '\u00cd':
              case '\u00cf':
              case '\u00d6':
              case '\u00d8':
              case '\u00da':
                b.append('\u00e3');
                b.append('\u00ce');
                continue;
                
              case '\u00f7':
              case '\u00f9':
                b.append('\u00e3');
                b.append('\u00ce');
                continue;
                
              case '\u00f1':
              case '\u00f2':
              case '\u00f6':
              case '\u00f8':
                b.append('\u00ce');
                continue;
                
              case '\u00db':
              case '\u00dc':
              case '\u00dd':
              case '\u00e0':
              case '\u00e2':
              case '\u00e4':
              case '\u00fd':
              case '\u00fe':
                b.append('\u00c8');
                continue;
                
              case '\u00df':
                b.append('\u00e3');
                b.append('\u00e8');
                continue;
                
              case '\u00e1':
              case '\u00e3':
              case '\u00e5':
                b.append('\u00e3');
                b.append('\u00c8');
                continue;
                
              case '\u00ea':
                b.append('\u00e3');
                if (romanize == 1)
                {
                    b.append('\u00fe');
                }
                else
                {
                    b.append('\u00e8');
                }
                continue;
                
              case '\u00f5':
                b.append('\u00e3');
                b.append('\u00ee');
                continue;
                
              case '\u00ec':
              case '\u00ee':
              case '\u00f0':
                b.append('\u00e3');
                if (romanize == 1)
                {
                    b.append('\u00de');
                }
                else
                {
                    b.append('\u00c8');
                }
                continue;
                
              // Any char without a case, such as a space, a digit, '.', or a '\n' marker at the
              // start of the run, becomes a space. Runs of spaces are trimmed at both ends below.
              default:
                b.append(' ');
            }
        }
        // Trims trailing spaces, so a run ending in punctuation adds no blank space before ']'.
        while (b.charAt(b.length()-1) == ' ') 
        {
            b.deleteCharAt(b.length() - 1);
        }
        // Trims spaces right after '['.
        while (b.length() > 1 && b.charAt(1) == ' ') 
        {
            b.deleteCharAt(1);
        }
        // Example: "12." becomes "[" plus three spaces, then just "[" after trimming. Its length
        // is 1, so the '[' is also removed and an empty buffer is returned; paint then draws no
        // transcription.
        if (b.length() > 1) 
        {
            b.append(']');
        } 
        else 
        {
            b.deleteCharAt(0);
        }
        return b;
    }

    /**
     * Sums the per-char widths; an empty buffer gives 0. paint uses this to test whether a
     * transcription fits in what remains of a row.
     */
    private static int measureWidth(BitmapFont font, StringBuffer str) 
    {
        int w = 0;
        for (int i = 0; i < str.length(); i++) 
        {
            w += font.charWidth(str.charAt(i));
        }
        return w;
    }

    /**
     * Clears the clip area and lays out rows from savedOffset until the page is full or char 0
     * ends the text. Each row gathers chars into wrd while the measured width stays within width.
     * Then it trims back to the last separator, draws the run, and, in a '\n' segment, draws the
     * transcription, which may take up the next row. Row starts and preceding chars go into
     * lineStarts and lineEndChars for scrollForward. An optional progress bar and touch button are
     * drawn last.
     */
    protected final synchronized void paint(Graphics g)
    {
        int x = 0;
        int w = 0;
        StringBuffer wrd, transcription;
        char ch;
        boolean eof = false;
        boolean newParagraph = true;
        boolean greekSegment = false;
        System.out.println("paint. Initialized="+initialized);
                              
        // Partial refresh: when already set up and the stored height is exactly one below the
        // canvas height, only height, width and linesPerPage are recomputed. Fonts, buttonSize and
        // the row arrays are kept. Any other case does the full setup below.
        if (initialized && height == getHeight() - 1)
        {
            height = getHeight();
            // Bit 0 of displayFlags keeps the bottom pixel row for the progress bar, and bit 1 trims
            // one column off the width. Bit 3 swaps the colours to white on black.
            if ((reader.displayFlags & 1) != 0)
            {
                height -= 1;
            }
            width = getWidth();
            if ((reader.displayFlags & 2) != 0)
            {
                width -= 1;
            }
            linesPerPage = (height - buttonSize - 1) / lineHeight;        
        }
        else
        {
            System.out.println("paint");

            // A fontSize outside 0 to 4 leaves font and greekFont as they were, which is null on
            // the first call.
            switch(this.fontSize)
            {
              case 0:
                font = new BitmapFont("/fonts/14/arial");
                greekFont = new BitmapFont("/fonts/14/grkv");
                break;
              case 1:
                font = new BitmapFont("/fonts/16/arial");
                greekFont = new BitmapFont("/fonts/16/grkv");
                break;
              case 2:
                font = new BitmapFont("/fonts/18/arial");
                greekFont = new BitmapFont("/fonts/18/grkv");
                break;
              case 3:
                font = new BitmapFont("/fonts/20/arial");
                greekFont = new BitmapFont("/fonts/20/grkv");
                break;
              case 4:
                font = new BitmapFont("/fonts/22/arial");
                greekFont = new BitmapFont("/fonts/22/grkv");
                break;
            }        
            
            height = getHeight();
            if ((reader.displayFlags & 1) != 0)
            {
                height -= 1;
            }
            width = getWidth();
            if ((reader.displayFlags & 2) != 0)
            {
                width -= 1;
            }
            pointerSupported = hasPointerEvents();
            // Example: a 240x320 drawable area gives min 240, 240/16 = 15. A 128x160 area gives 8,
            // which is raised to the floor of 10.
            if (pointerSupported && touchButtonEnabled)
            {
                buttonSize = width < height ? width : height;
                buttonSize /= 16;
                if (buttonSize < 10) 
                {
                    buttonSize = 10;
                }
            }
            else 
            {
                buttonSize = 0;
            }            
            
            // lineOverlap tightens the line spacing below the glyph height.
            lineHeight = font.getCharHeight() - reader.lineOverlap;
            w = font.charWidth(' ');
            w = font.charWidth('-');
                        
            // Example: height 320, buttonSize 15, lineHeight 20 gives (320-15-1)/20 = 15 rows.
            linesPerPage = (height - buttonSize - 1) / lineHeight;        
            
            // One extra slot holds the offset after the last drawn row.
            lineStarts = new int[linesPerPage + 1];
            lineEndChars = new char[linesPerPage + 1];

            initialized = true;
        }
        System.out.println("height="+height+" width="+width+"lines="+linesPerPage);
        // Bit 3 of displayFlags picks the background; only the clip rectangle is filled, and the
        // text colour is the opposite one.
        g.setColor((reader.displayFlags & 8) != 0 ?
               0x000000 : 0xffffff);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor((reader.displayFlags & 8) != 0 ?
                   0xffffff : 0x000000);

        // Layout starts at the saved position; offset advances as chars are read.
        int offset = reader.savedOffset;
        char lastChar = previousChar;

        // previousChar, set by the last scroll, tells whether the first row continues a '\n'
        // segment. Any char other than '\n' leaves greekSegment false.
        if (lastChar == '\n')
        {
            greekSegment = true;
        }
        else if (lastChar == 0x1f)
        {
            greekSegment = false;
        }
        // Counts rows as they are started, including transcription-only rows added inside the
        // loop.
        linesDrawn = 0;
        System.out.println("#l1");
        // nLine can also be advanced inside the body when a transcription takes its own row, so
        // one iteration can use two rows.
        for (int nLine = 0; !eof && nLine < linesPerPage; ++nLine)
        {
            // Records where this row begins and the char before it, so scrollForward can start a
            // page here.
            lineStarts[nLine] = offset;
            lineEndChars[nLine] = lastChar;
            linesDrawn++;
            // wrd collects the current run so that it is drawn with a single drawString.
            wrd = new StringBuffer();
            if (newParagraph)
            {
                w = x = 0;
            }
            else
            {
                // this line already holds the transcription drawn for the previous one
                newParagraph = true;
            }
            System.out.println("#l2");
            // Reads chars until the row width is exceeded, or until a '\r', char 0, or a marker
            // that fills the row ends the row.
            do
            {
                ch = reader.getChar(offset++);
                // '\n' and 0x1f are segment markers. The pending run is flushed with its
                // transcription, and then a new run starts with the marker itself.
                if (ch == '\n' || ch == 0x1f)
                {
                    if (greekSegment == true)
                    {
                        int spWidth;

                        // No extra gap is needed when the run already ends in a space.
                        if (wrd.length() > 0 && wrd.charAt(wrd.length() - 1) == ' ')
                        {
                            spWidth = 0;
                        }
                        else
                        {
                            spWidth = font.charWidth(' ');
                        }
                        
                        // The marker char at the start of wrd has no case in convertText, so it
                        // becomes a space and is trimmed away.
                        transcription = convertText(wrd);
                        if (transcription.length() > 0) 
                        {
                            // The run and its transcription fit side by side on this row; w moves
                            // past both.
                            if (w + spWidth + measureWidth(font, transcription) < width) 
                            {
                                greekFont.drawString(g, x, nLine*lineHeight, wrd.toString());
                                font.drawString(g, w + spWidth, nLine*lineHeight, transcription.toString());
                                w = w + spWidth + measureWidth(font, transcription);
                                // A trailing space is added only if it still fits in the row.
                                if (w +  font.charWidth(' ') < width) 
                                {
                                    w = w +  font.charWidth(' ');
                                }
                            } 
                            else 
                            {
                                // On the last row there is no room for a transcription row. w is
                                // set to width to end the row, and offset steps back over wrd and
                                // the marker just read, so they are read again at the start of the
                                // next page.
                                if (nLine >= linesPerPage-1) 
                                {
                                    w = width;
                                    offset -= wrd.length()+1;
                                    break;
                                }
                                // The run stays on this row and the transcription goes to the
                                // start of the next row, which is recorded in lineStarts like any
                                // other row.
                                greekFont.drawString(g, x, nLine*lineHeight, wrd.toString());
                                ++nLine;
                                lineStarts[nLine] = offset;
                                lineEndChars[nLine] = lastChar;
                                linesDrawn++;
                                font.drawString(g, 0, nLine*lineHeight, transcription.toString());
                                w = measureWidth(font, transcription);
                                if (w +  font.charWidth(' ') < width) 
                                {
                                    w = w +  font.charWidth(' ');
                                }
                            }
                        } 
                        else 
                        {
                            // With romanize 0, or nothing mappable, only the run is drawn.
                            greekFont.drawString(g, x, nLine*lineHeight, wrd.toString());
                        }                        
                    } 
                    else if (greekSegment == false && reader.showTranslationGroup.isSelected(0))
                    {
                        // Runs outside '\n' segments are drawn only when index 0 of
                        // showTranslationGroup is selected.
                        font.drawString(g, x, nLine*lineHeight, wrd.toString());
                    }
                    // '\n' opens a segment drawn with greekFont and a transcription; 0x1f opens a
                    // plain segment.
                    greekSegment = (ch == '\n');
                    wrd = new StringBuffer();
                    // The marker is measured with font and starts the new run. x = w makes the
                    // following run draw after it on the same row.
                    w += font.charWidth(ch);
                    wrd.append(ch);
                    lastChar = ch;
                    x = w;
                    // A marker that reaches the right edge ends the row without the trimming
                    // below, because w is not above width.
                    if (w >= width)
                        break;
                    continue;
                }
                
                // getChar returns 0 past the end of the text; this stops both loops.
                if (ch == 0)
                {
                    eof = true;
                    break;
                }
                
                // '\r' ends the row without being drawn. lastChar becomes '\r' and is recorded as
                // the char before the next row.
                if (ch == '\r')
                {
                    lastChar = '\r';
                    break;
                }
                
                // Spaces at the very start of a row are skipped.
                if (w != 0 || ch != ' ')
                {
                    if (greekSegment == true)
                    {
                        wrd.append(ch);
                        w += greekFont.charWidth(ch);
                    }
                    else
                    {
                        
                        // Plain chars are kept only when index 0 of showTranslationGroup is
                        // selected. Char 39 (apostrophe) also needs index 0 of stressGroup. A
                        // dropped char does not advance w.
                        if ((reader.showTranslationGroup.isSelected(0) && (ch != 39 || reader.stressGroup.isSelected(0))))
                        {
                            wrd.append(ch);
                            w += font.charWidth(ch);
                        }
                    }
                    // lastChar is the last accepted char; the trimming below depends on it.
                    lastChar = ch;
                }
            } while (w <= width);
            System.out.println("#1");
            // The last char read pushed the width past the row.
            if (w > width)
            {
                int newl = 0;
                // newl is 1 when the row started at x 0 and wrd has no space, '\n', '\r' or 0x1f
                // after index 0. Such a single word wider than the row is then kept whole rather
                // than trimmed to nothing.
                if (x == 0)
                {
                    newl = 1;
                    for (int i = 1; i < wrd.length(); i++)
                    {
                        switch (wrd.charAt(i))
                        {
                           case '\n':
                           case '\r':
                           case 0x1f:
                           case ' ':
                             newl = 0;
                             break;
                        }
                        if (newl == 0)
                            break;
                    }
                    if (newl == 1)
                    {
                        System.out.println("One long word detected - pritn it anyway");
                    }
                }
                // If the overflowing char is a separator, only that char is removed and offset
                // steps back one, so the next row starts at it. Example: width 100, w 96, a space
                // of width 5 makes w 101; the space is removed and w returns to 96.
                if ((lastChar == ' ') || (lastChar == '\n') || (lastChar == 0x1f))
                {
                    if (wrd.length() != 0)
                    {
                        wrd.deleteCharAt(wrd.length() - 1);
                    }
                    w -= font.charWidth(lastChar);
                    if (wrd.length() != 0)
                    {
                        lastChar = wrd.charAt(wrd.length() - 1);
                    }
                    offset--;
                }
                else
                {
                    // Otherwise the partial word is trimmed back to the last separator, with each
                    // width subtracted in the segment's font. Example: with wrd "the quick",
                    // overflowing on 'k', five chars are removed and offset rewinds by 5, so
                    // "quick" starts the next row.
                    if (newl == 0) 
                    {
                        while ((wrd.length() != 0) && 
                              (wrd.charAt(wrd.length() - 1) != ' ') &&
                              (wrd.charAt(wrd.length() - 1) != '\n') &&
                              (wrd.charAt(wrd.length() - 1) != 0x1f))
                        {
                            if (greekSegment == true)
                            {
                                w -= greekFont.charWidth(wrd.charAt(wrd.length() - 1));
                            }
                            else
                            {
                                w -= font.charWidth(wrd.charAt(wrd.length() - 1));
                            }
                            wrd.deleteCharAt(wrd.length() - 1);
                            offset--;
                        }                   
                        
                        // The separator left at the end becomes the recorded char before the next
                        // row.
                        if (wrd.length() != 0)
                        {
                            lastChar = wrd.charAt(wrd.length() - 1);
                        }
                    }
                }
            }
            // A '\n'-segment run is drawn, and its transcription goes at x 0 of the next row.
            // Setting newParagraph false makes the next row continue after the transcription
            // instead of at 0. On the last row the transcription is left out.
            if (greekSegment == true)
            {
                greekFont.drawString(g, x, nLine*lineHeight, wrd.toString());
                transcription = convertText(wrd);
                if (transcription.length() > 0 && nLine < linesPerPage - 1) 
                {
                    greekFont.drawString(g, x, nLine*lineHeight, wrd.toString());
                    font.drawString(g, 0,  (nLine+1)*lineHeight, transcription.toString());
                    w = measureWidth(font, transcription);
                    if (w + font.charWidth(' ') < width) 
                    {
                        w += font.charWidth(' ');
                    }
                    x = w;
                    newParagraph = false;
                }
            }
            else if (greekSegment == false && reader.showTranslationGroup.isSelected(0))
            {
                // Plain runs follow the same translation setting as in the marker branch.
                font.drawString(g, x, nLine*lineHeight, wrd.toString());
            }
        }
        // Sentinel entry after the last row; scrollForward(linesPerPage) reads it to jump a whole
        // page.
        lineStarts[linesDrawn] = offset;
        lineEndChars[linesDrawn] = lastChar;
        
        // Example: savedOffset 5000, offset 6000, totalLength 100000, width 240. The visible span
        // gives l = 1000*240/100000 = 2, raised to the minimum of 3. The start gives p =
        // 5000*240/100000 = 12. The bar is drawn on row height, which bit 0 kept free.
        if (reader.totalLength != 0 && (reader.displayFlags & 1) != 0)
        {
            int l, p;

            l = (offset - reader.savedOffset) * width / reader.totalLength;
            if (l < 3)
                l = 3;
            p = reader.savedOffset * width / reader.totalLength;
            g.setColor(0x8080ff);
            g.drawLine(0, height, width, height);
            g.setColor(0xff0000);
            g.drawLine(p, height, p + l, height);
        }

        // A red square in the bottom-right corner of the clip area, crossed by two white
        // diagonals. scrollStep treats presses inside it as KEY_NUM0.
        if (pointerSupported && touchButtonEnabled)
        {
            g.setColor(255, 0, 0);
            g.fillRect(g.getClipWidth() - buttonSize,
                        g.getClipHeight() - buttonSize - 1, buttonSize, buttonSize);
            g.setColor(0xffffff);
            g.drawLine(g.getClipWidth() - (buttonSize-1), g.getClipHeight() - (buttonSize-1),
                        g.getClipWidth() - 2, g.getClipHeight() - 3);
            g.drawLine(g.getClipWidth() - (buttonSize-1), g.getClipHeight() - 3,
                        g.getClipWidth() - 2, g.getClipHeight() - (buttonSize-1));
        }
    }

    /**
     * Moves savedOffset back by about the given number of rows. It walks backward from the char
     * before savedOffset: each '\n' counts as one row, and a row also ends when the summed font
     * widths pass width. Word wrapping and transcription rows are not counted. When lines reaches
     * 0, the loop decrements i once more and stops, so savedOffset lands on the '\n' or on the
     * char that overflowed the width.
     */
    private void scrollBack(int lines)
    {
        int i;
        char c;
        int x;
        
        i = reader.savedOffset;
        x = 0;
        // '\n' is the value kept if the walk reaches the start of the text.
        previousChar = '\n';
        
        while (--i >= 0 && lines > 0)
        {
            if ((c = reader.getChar(i)) == '\n')
            {
                lines--;
                x = 0;
                previousChar = '\n';
                continue;
            }
            if ((x += font.charWidth(c)) > width)
            {
                lines--;
                x = 0;
                previousChar = ' ';
            }
        }
        // Example: a '\n' at index 40 that ends the last counted row leaves i at 39, so
        // savedOffset becomes 40. Reaching the text start leaves i at -1 and savedOffset at 0.
        reader.savedOffset = i + 1;
    }

    /**
     * Moves the start of the page to a row recorded by the last paint, so its result depends on
     * that paint having run with the current layout.
     */
    private void scrollForward(int lines)
    {
        // Acts only when the last paint filled every row. Once the end of the text shows on
        // screen, forward scrolling does nothing.
        if (linesDrawn == linesPerPage)
        {
            // Clamped to the sentinel entry; asking for more than a page jumps exactly one page.
            if (lines > linesPerPage)
            {
                lines = linesPerPage;
            }
            reader.savedOffset = lineStarts[lines];        
            previousChar = lineEndChars[lines];
        }
    
    }

    /**
     * The key takes effect on release. Here only a repeat task is scheduled, built from this
     * canvas and keyCode, to start after 1000 ms and repeat every 100 ms while the key is held.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyRepeatTask != null)
            keyRepeatTask.cancel();
        keyRepeatTask = new IndexedTask(this, keyCode);
        keyTimer.schedule(keyRepeatTask, 1000, 100);
    }

    /**
     * Handles the key once, then stops any pending repeat.
     */
    public final void keyReleased(int keyCode) 
    {
        
        handleKey(keyCode);
        if (keyRepeatTask != null)
        {
            keyRepeatTask.cancel();
            keyRepeatTask = null;
        }
    }
    
    /**
     * One drag tick. The pointer's distance from the vertical middle sets the number of rows to
     * scroll, and the new position is saved.
     */
    public final void scrollStep()
    {
        // A press inside the button square, bottom-right with a small margin, stops the drag timer
        // and opens the chapters list through the KEY_NUM0 case.
        if ((height - pointerY) <= buttonSize + 2 &&
            (width - pointerX) <= buttonSize + 1) 
        {
            dragTimer.cancel();
            handleKey(KEY_NUM0);
            return;
        }
        // Upper half: example height 320, d 160. pointerY 0 gives 4 - (-480/160) = 7 rows back;
        // pointerY 150 gives 4 - (-30/160), which truncates toward zero to 4 rows. A press exactly
        // at the middle scrolls nothing and only repaints.
        if (pointerY < height / 2)
        {
            int d = height / 2;
            
            scrollBack(4 - ((pointerY - d) * 3 / d));
        }
        else if (pointerY > height / 2)
        {
            // Lower half: pointerY 170 gives 1 + 30/160 = 1 row; pointerY 319 gives 1 + 477/160 =
            // 3 rows.
            scrollForward(1 + ((pointerY - height / 2) * 3 / (height / 2)));
        }
        // repaint rebuilds lineStarts for the new offset before the next forward step can use
        // them.
        repaint();
        reader.saveCurrentPosition();
    }

    /**
     * Each press gets a fresh Timer whose task first runs after 50 ms and then every 50 ms. The
     * first scroll step happens immediately.
     */
    protected final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        dragTimer = new Timer();
        dragTask = new RefreshTask(this);
        dragTimer.schedule(dragTask, 50, 50);
        scrollStep();
    }
    
    /**
    * Cancels the drag timer when the pointer is released.
    */
    protected final void pointerReleased(int x, int y)
    {
        dragTimer.cancel();
    }
    
    public final synchronized void handleKey(int keyCode)
    {
        switch (keyCode) 
        {
          // These codes, including the raw values -6 and -7 and several control chars, all open
          // the chapters list.
          case KEY_POUND: 
          case -6:
          case -7:
          case '\t':
          case '\n':
          case 0xb:
          case 0xc:
          case KEY_STAR:
          case KEY_NUM0:
            reader.showChaptersList();
            return;
            
          // Number keys scroll forward by their digit; for example KEY_NUM3 - KEY_NUM0 is 3 rows.
          case KEY_NUM1: 
          case KEY_NUM2: 
          case KEY_NUM3: 
          case KEY_NUM4: 
          case KEY_NUM5: 
          case KEY_NUM6: 
          case KEY_NUM7: 
          case KEY_NUM8: 
          case KEY_NUM9:
            scrollForward(keyCode - KEY_NUM0);
            repaint();
            reader.saveCurrentPosition();
            break;
          default:
            // All other keys are mapped through getGameAction; unmapped keys do nothing.
            switch (getGameAction(keyCode)) 
            {
              // A full page forward uses the sentinel row start.
              case DOWN: 
                scrollForward(linesPerPage);
                repaint();
                reader.saveCurrentPosition();
                return;

              // A page back is estimated by scrollBack's width walk, so it need not land exactly
              // on the previous page start.
              case UP: 
                scrollBack(linesPerPage);
                repaint();
                reader.saveCurrentPosition();
                return;

              // LEFT and RIGHT step a single row back or forward.
              case LEFT:
                scrollBack(1);
                repaint();
                reader.saveCurrentPosition();
                return;

              case RIGHT: 
                scrollForward(1);
                repaint();
                reader.saveCurrentPosition();
                return;
            }
        }
    }
}
