/*
 * Names the kinds of input a KeyStroke can carry. The first group holds movement and deletion
 * kinds, the second editing, clipboard and special input kinds.
 */
package org.jallerex.richDoc.control;

public enum KeyStrokeType
{
    /*** Bewegung ***/
    CHAR_LEFT, CHAR_RIGHT, WORD_LEFT, WORD_RIGHT, LINE_UP, LINE_DOWN, DELETE_AFTER, DELETE_BEFORE,
    LINE_BEGINNING, LINE_END, DOCUMENT_BEGINNING, DOCUMENT_END, PAGE_UP, PAGE_DOWN,
    /*** Sonstiges ***/
    NEW_LINE, LINE_BREAK, CUT, COPY, PASTE, SELECT_ALL, OTHER, CHAR_TYPED, DEAD_CHAR, CANCEL_MODE;
}
