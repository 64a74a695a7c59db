/*
 * Transforms strings by applying the sentence case rule of its CaseType.
 */
package org.jallerex.utils.text;

public class CaseTransformer extends StringTransformer {

    private CaseType type;

    public CaseTransformer(CaseType type) {
        this.type = type;
    }

    @Override
    public String transform(String value) {
        return type.applySentence(value);
    }

}
