/*
 * Reports a set of text formats, each naming an element tag and, for colours, an inline CSS style.
 */
package org.jallerex.utils.lang;

import java.util.EnumSet;

public interface FormatProvider
{
    public EnumSet<Format> getFormat();

    /**
     * Each constant names an element through getTag; RED, GREEN, BLUE and DEFAULT also give a
     * colour style that changes when isSelected is true, while the others return null from
     * getStyle.
     */
    public enum Format
    {
        ITALIC
        {
            public String getTag() { return "i"; }
        },

        BOLD
        {
            public String getTag() { return "b"; }
        },

        UNDERLINE
        {
            public String getTag() { return "u"; }
        },

        STRIKETHROUGH
        {
            public String getTag() { return "strike"; }
        },

        RED
        {
            public String getTag() { return "span"; }

            public String getStyle(boolean isSelected) { return isSelected ? "color: rgb(255,255,0)" : "color: red"; }
        },

        GREEN
        {
            public String getTag() { return "span"; }

            public String getStyle(boolean isSelected) { return isSelected ? "color: rgb(0,64,0)" : "color: rgb(0,128,0)"; }
        },

        BLUE
        {
            public String getTag() { return "span"; }

            public String getStyle(boolean isSelected) { return isSelected ? "color: rgb(0,0,255)" : "color: blue"; }
        },

        DEFAULT
        {
            // DEFAULT pairs the italic tag with a colour style.
            public String getTag() { return "i"; }

            public String getStyle(boolean isSelected) { return isSelected ? "color: rgb(255,255,200)" : "color: blue"; }
        },

        RIGHT
        {
            // RIGHT returns null instead of a tag name, so callers must allow for a null tag.
            public String getTag() { return null; }
        };

        public abstract String getTag();

        public String getStyle(boolean isSelected) { return null; }
    }
}
