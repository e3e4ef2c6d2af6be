/*
 * Holds one contact row; toString puts the name and the value on two lines, which is the text
 * ContactsAdapter shows.
 */
package model;

/**
 * One row of the contact list: a name, a phone number or e-mail address, and its type ("Phone"
 * or "Email").
 */
public class ContactItem {

    private final String name;
    private final String value;
    private final String type;

    public ContactItem(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public String getType() { return type; }

    @Override
    public String toString() {
        // Example: the stolen-vehicle row gives its name on the first line and its number on the
        // second, which is the row text the contact test expects.
        return name + "\n" + value;
    }
}
