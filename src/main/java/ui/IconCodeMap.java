package ui;

import java.util.HashMap;

/** Cursor names and their PointerIcon types. */
public class IconCodeMap extends HashMap<String, Integer> {
    public IconCodeMap(int capacity) {
        super(capacity);
    }
}
