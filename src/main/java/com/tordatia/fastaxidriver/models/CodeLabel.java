/*
 * Pairs an integer code with a text label. Both are set once in the constructor and only read
 * afterwards.
 */
package com.tordatia.fastaxidriver.models;

public class CodeLabel {
    private int code;
    private String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
