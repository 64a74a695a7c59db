/*
 * Snapshot of one translation row: the key, the current English text, the English text recorded
 * with the translation, and the translation itself. isUpToDate compares the two English texts, and
 * isDeleted is true when the key no longer has English text.
 */
package org.jallerex.utils.i18n;

import org.jallerex.utils.algorithms.DefaultComparator;

public class PropertyEntry {

    private String key;
    private String currentMaster;
    private String lastMaster;
    private String currentLocalized;

    public PropertyEntry(String key, String currentMaster, String lastMaster, String currentLocalized) {
        this.key = key;
        this.currentMaster = currentMaster;
        this.lastMaster = lastMaster;
        this.currentLocalized = currentLocalized;
    }

    public final String getCurrentLocalized() {
        return currentLocalized;
    }

    public final String getCurrentMaster() {
        return currentMaster;
    }

    public final String getKey() {
        return key;
    }

    public final String getLastMaster() {
        return lastMaster;
    }

    public boolean isUpToDate() {
        return DefaultComparator.equal(currentMaster, lastMaster);
    }

    public boolean isDeleted() {
        return currentMaster == null;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
