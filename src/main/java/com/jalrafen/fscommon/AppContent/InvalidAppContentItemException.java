/*
 * Checked exception signalling that JSON could not become a content item, optionally wrapping a
 * cause.
 */
package com.jalrafen.fscommon.AppContent;

public class InvalidAppContentItemException extends Exception {
    public InvalidAppContentItemException(String msg) {
        this(msg, null);
    }

    public InvalidAppContentItemException(String msg, Exception inner) {
        super(msg, inner);
    }
}
