/*
 * Holds an integer id and a title, both fixed at construction and read only through getters.
 */
package com.tordatia.fastaxidriver.models;

public class IdTitle {

    private int id;
    private String title;

    public IdTitle(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
