package org.jallerex.utils.xml;

/**
 * Is used to define, that element is mixed or contains only nodes or contains only text
 */

public enum XmlContentType {
    NODES, TEXT,
    MIXED,
    /**
     * Always write element in verbose syntax
     * <tag></tag>
     **/
    VERBOSE_SYNTAX
}
