/*
 * Empty class; inside CharMapper, the nested class of this name is used instead.
 */
package org.jallerex.utils.misc.charMapper;

public class CharMapperGroup {

}
