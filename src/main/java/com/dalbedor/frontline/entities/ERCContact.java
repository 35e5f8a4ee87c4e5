package com.dalbedor.frontline.entities;

/**
 * Holds one contact entry with a title, the contact value and its type; TYPE_TEL is the "tel" type
 * string to compare with getType.
 */
public class ERCContact {

    public static final String TYPE_TEL = "tel";

    private String title;
    private String contact;
    private String type;

    public ERCContact(String title, String contact, String type) {
        this.title = title;
        this.contact = contact;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContact() {
        return contact;
    }

    public String getType() {
        return type;
    }
}
