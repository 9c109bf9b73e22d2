/*
 * Pairs a text label with an enabled flag. Neither has a setter, so the pair never changes after
 * construction.
 */
package com.tordatia.fastaxidriver.models;

public class LabeledFlag {
    private String label;
    private boolean enabled;

    public LabeledFlag(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
