/*
 * Renders one PNG per constant of an enum type. If value is unset, run() clones this generator for
 * each constant, sets the clone's value and runs it. A clone with value set takes the ordinary
 * supersampled ImageGenerator path and writes src/<class path>/<constant>.png.
 */
package org.jallerex.utils.bitmap;

import org.jallerex.utils.lang.ClassUtils;

public abstract class EnumIconGenerator extends AntialiasImageGenerator
        implements Cloneable {

    protected Class<? extends Enum> clazz;

    protected Enum value;

    public EnumIconGenerator(Class<? extends Enum> clazz) {
        this.clazz = clazz;
    }

    protected String getFileName() {
        return "src/" + ClassUtils.getLocalClassPath(clazz) + "/" + value;
    }

    public void run() {
        try {
            if (value != null)
                super.run();
            else {
                // render one icon per enum constant, each with its own copy
                for (Enum value : clazz.getEnumConstants()) {

                    EnumIconGenerator clone = (EnumIconGenerator) clone();
                    clone.value = value;
                    clone.run();
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

}
