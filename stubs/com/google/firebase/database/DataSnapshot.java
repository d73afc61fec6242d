// Stand-in for com.google.firebase:firebase-database, which no package registry here serves:
// the value at a path at the time it was read.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * A plain cast here, unlike Firebase, which converts the stored value to the requested class.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
