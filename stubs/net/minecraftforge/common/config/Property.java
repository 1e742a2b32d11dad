// Stand-in for the host: one value of a Forge configuration file, with its type letter (S, I or B) and comment.
package net.minecraftforge.common.config;

public class Property {
    final String name;
    final char type;
    String value;
    String comment;
    boolean changed;

    Property(String name, String value, char type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getString() { return value; }

    public void set(String value) {
        this.value = value;
        this.changed = true;
    }
}
