/*
 * Represents one editor key input as a KeyStrokeType. Depending on the kind, it also carries a
 * mapped character, or a raw key code with modifier flags, plus an open map of extra values.
 * create translates an AWT KeyEvent. Bare modifier keys give null, and plain typed input becomes
 * CHAR_TYPED, or DEAD_CHAR after RichViewCharMapper. Navigation, editing and clipboard keys become
 * named types, and other combinations become OTHER with their key code.
 */
package org.jallerex.richDoc.control;

import java.awt.event.KeyEvent;
import java.util.Hashtable;

import org.jallerex.richDoc.RichViewCharMapper;
import org.jallerex.utils.misc.charMapper.CharMapper;

public class KeyStroke
{
	private KeyStrokeType type;
	/**
	 * Only the char constructor sets c, and only the four-argument constructor sets keyCode.
	 * Otherwise both stay 0.
	 */
	private int c;
	private int keyCode;
    private boolean controlDown, shiftDown, altDown;

	/**
	 * Only the type is set here; the character, key code and modifier flags keep their defaults.
	 */
	public KeyStroke(KeyStrokeType type)
	{
		this.type = type;
	}
	
	public KeyStroke(char c)
	{
		this(c, false);
	}
	
	/**
	 * Initialized whatever constructor is used. putValue returns this for chaining, and Hashtable
	 * throws NullPointerException on a null key or value.
	 */
	private Hashtable<Object, Object> values = new Hashtable<Object, Object>();
	
	public KeyStroke putValue(Object key, Object value)
	{
		values.put(key, value);
		return this;
	}
	
	public Object getValue(Object key)
	{
		return values.get(key);
	}
	
	public KeyStroke(char c, boolean controlDown)
	{
		type = KeyStrokeType.CHAR_TYPED;		
		// The raw char passes through RichViewCharMapper. If it maps to the DEAD_CHAR sentinel,
		// the type changes so callers can tell it from typed text.
		this.c = RichViewCharMapper.map(c);
		if (this.c == CharMapper.DEAD_CHAR)
			type = KeyStrokeType.DEAD_CHAR;
        // shiftDown and altDown stay false on this path even when they were held.
        this.controlDown = controlDown;
	}
	
	public KeyStroke(int keyCode, boolean controlDown, boolean shiftDown, boolean altDown)
	{
	    type = KeyStrokeType.OTHER;
        this.controlDown = controlDown;
        this.shiftDown = shiftDown;
        this.altDown = altDown;
        this.keyCode = keyCode;
	}
	
	public final int getChar()
	{
		return c;
	}
	
	public final KeyStrokeType getType()
	{
		return type;
	}
	
	public void setType(KeyStrokeType value)
	{
		type = value;
	}
	
	public final int getKeyCode()
	{
		return keyCode;
	}
	
	public boolean isCursorMovement()
	{
		// Covers eight movement types only. DOCUMENT_*, PAGE_* and the delete types do not count.
		return type == KeyStrokeType.CHAR_LEFT || type == KeyStrokeType.CHAR_RIGHT
			       || type == KeyStrokeType.WORD_LEFT || type == KeyStrokeType.WORD_RIGHT
			       || type == KeyStrokeType.LINE_UP || type == KeyStrokeType.LINE_DOWN
			       || type == KeyStrokeType.LINE_BEGINNING || type == KeyStrokeType.LINE_END;		
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(type);
	}
	
	/**
	 * @return the controlDown
	 */
	public boolean isControlDown()
	{
		return controlDown;
	}


	/**
	 * @return the shiftDown
	 */
	public boolean isShiftDown()
	{
		return shiftDown;
	}


	/**
	 * @return the altDown
	 */
	public boolean isAltDown()
	{
		return altDown;
	}


	public static KeyStroke create(KeyEvent e)
    {
        // Ctrl, Shift or Alt pressed alone gives null, so callers must handle a null result.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_SHIFT
            || e.getKeyCode() == KeyEvent.VK_ALT)
            return null;
        // This branch takes non-action keys without Ctrl or Alt, except Escape, Delete, Backspace
        // and Enter. Shift is allowed, so Shift+a becomes CHAR_TYPED with getKeyChar 'A' and the
        // Shift flag is not kept.
        if ((!e.isActionKey() && !e.isControlDown() && !e.isAltDown()
            && e.getKeyCode() != KeyEvent.VK_ESCAPE && e.getKeyCode() != KeyEvent.VK_DELETE
            && e.getKeyCode() != KeyEvent.VK_BACK_SPACE && e.getKeyCode() != KeyEvent.VK_ENTER))
        {
            return new KeyStroke(e.getKeyChar());
        }
        else
        {
            // Ctrl+Alt+Space becomes a typed space with controlDown set.
            if ((!e.isActionKey() && e.isAltDown() && e.isControlDown() && e.getKeyChar() == ' '))
                return new KeyStroke(' ', true);
            switch (e.getKeyCode())
            {
            case KeyEvent.VK_HOME:
                // Ctrl widens Home, End and the horizontal arrows: from line to document, and from
                // character to word.
                return new KeyStroke(e.isControlDown() ? KeyStrokeType.DOCUMENT_BEGINNING
                                : KeyStrokeType.LINE_BEGINNING);
            case KeyEvent.VK_END:
                return new KeyStroke(e.isControlDown() ? KeyStrokeType.DOCUMENT_END
                    : KeyStrokeType.LINE_END);
            case KeyEvent.VK_RIGHT:
                return new KeyStroke(e.isControlDown() ? KeyStrokeType.WORD_RIGHT
                    : KeyStrokeType.CHAR_RIGHT);
            case KeyEvent.VK_LEFT:
                return new KeyStroke(e.isControlDown() ? KeyStrokeType.WORD_LEFT
                    : KeyStrokeType.CHAR_LEFT);

            case KeyEvent.VK_UP:
                return new KeyStroke(KeyStrokeType.LINE_UP);
            case KeyEvent.VK_DOWN:
                return new KeyStroke(KeyStrokeType.LINE_DOWN);
            case KeyEvent.VK_DELETE:
                // Shift+Delete cuts, and plain Delete removes the following character.
                return (e.isShiftDown()) ? new KeyStroke(KeyStrokeType.CUT) : new KeyStroke(
                    KeyStrokeType.DELETE_AFTER);
            case KeyEvent.VK_BACK_SPACE:
                return new KeyStroke(KeyStrokeType.DELETE_BEFORE);
            case KeyEvent.VK_A:
                // Only bare Ctrl+A selects all. Other combinations with A fall through to OTHER
                // with their key code.
                if (e.isControlDown() && !e.isShiftDown() && !e.isAltDown())
                    return new KeyStroke(KeyStrokeType.SELECT_ALL);
                return new KeyStroke(e.getKeyCode(), e.isControlDown(), e.isShiftDown(), e.isAltDown());
            case KeyEvent.VK_V:
                // V, X and C give null unless Ctrl is down without Shift. Alt is not checked here,
                // so Ctrl+Alt+C still gives COPY.
                if (e.isControlDown() && !e.isShiftDown())
                    return new KeyStroke(KeyStrokeType.PASTE);
                return null;
            case KeyEvent.VK_X:
                if (e.isControlDown() && !e.isShiftDown())
                    return new KeyStroke(KeyStrokeType.CUT);
                return null;
            case KeyEvent.VK_C:
                if (e.isControlDown() && !e.isShiftDown())
                    return new KeyStroke(KeyStrokeType.COPY);
                return null;
            case KeyEvent.VK_INSERT: {
                // Shift+Insert pastes and Ctrl+Insert copies. Both modifiers together, or neither,
                // give null.
                if (e.isShiftDown() && !e.isControlDown())
                    return new KeyStroke(KeyStrokeType.PASTE);
                if (e.isControlDown() && !e.isShiftDown())
                    return new KeyStroke(KeyStrokeType.COPY);
                return null;
            }
            case KeyEvent.VK_ENTER:
                // Shift or Alt with Enter gives OTHER with the key code. Ctrl+Enter gives
                // LINE_BREAK, and plain Enter gives NEW_LINE.
                if (e.isShiftDown() || e.isAltDown())
                {
                    return new KeyStroke(e.getKeyCode(), e.isControlDown(), e.isShiftDown(), e.isAltDown());
                }
                return new KeyStroke((e.isControlDown()) ? KeyStrokeType.LINE_BREAK : KeyStrokeType.NEW_LINE);
            case KeyEvent.VK_ESCAPE:
                return new KeyStroke(KeyStrokeType.CANCEL_MODE);
            default:
                // Any other key, such as a function key, becomes OTHER with its code and all three
                // modifier flags.
                return new KeyStroke(e.getKeyCode(), e.isControlDown(), e.isShiftDown(), e.isAltDown());
            }
        }
    }

}
