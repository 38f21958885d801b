package core;

import ui.IconCodeMap;

/** The view whose mouse cursor is set by name, and the name table, built once. */
public class CursorHolder {
    public static IconCodeMap systemCursors;
    public Object target;

    public CursorHolder(Object target) {
        this.target = target;
    }
}
