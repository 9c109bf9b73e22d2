/*
 * Holds one chat message exactly as given to the constructor; with no setters, an instance keeps
 * these values for its whole life.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A chat message: id, date, sender, recipient (empty = incoming) and text.
 */
public class ChatMessage {
    private int id;
    private String date;
    private String from;
    private String to;
    private String text;

    public ChatMessage(int id, String date, String from, String to, String text) {
        this.id = id;
        this.date = date;
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public int getId() { return id; }
    public String getDate() { return date; }
    public String getFrom() { return from; }
    public String getTo() { return to; }
    public String getText() { return text; }
    /**
     * getSender and getRecipient are second names for getFrom and getTo and return the very same
     * fields.
     */
    public String getSender() { return from; }
    public String getRecipient() { return to; }
}
