/*
 * Holds an id, label and priority for one selectable item. Only the selection flag can change
 * after construction: it starts false and changes only through setSelected.
 */
package com.tordatia.fastaxidriver.models;

public class Candidate {
    private int id;
    private String label;
    private boolean selected;
    private int priority;

    public Candidate(int id, String label, int priority) {
        this.id = id;
        this.label = label;
        this.selected = false;
        this.priority = priority;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getPriority() {
        return priority;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
