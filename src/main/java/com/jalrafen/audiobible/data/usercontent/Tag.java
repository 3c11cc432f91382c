package com.jalrafen.audiobible.data.usercontent;

/**
 * A tag that the user puts on content. Tags are told apart by name; a colon separates a tag from
 * its subtag.
 */
public class Tag {
    public String name;

    public Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tag && name != null && name.equals(((Tag) obj).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
