/*
 * Keeps one process-wide mapper name in a static field and maps int values through the CharMapper
 * registered under that name. When getInstance yields null, map returns its input unchanged.
 */
package org.jallerex.richDoc;

import org.jallerex.utils.misc.charMapper.CharMapper;

public class RichViewCharMapper {
    private static String mapperName;

    /** sets the name of the character mapper used by {@link #map(int)} */
    public static void setMapper(String newMapperName) {
        mapperName = newMapperName;
    }

    public static String getMapperName() {
        return mapperName;
    }

    public static CharMapper getMapper() {
        return CharMapper.getInstance(mapperName);
    }

    public static int map(int value) {
        CharMapper mapper = getMapper();
        return mapper != null ? mapper.getValue(value, false) : value;
    }
}
