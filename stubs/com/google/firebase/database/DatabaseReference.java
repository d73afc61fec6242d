// Stand-in for com.google.firebase:firebase-database, which no package registry here serves.
// Like the real client, a listener gets the current value once it is added and again on every
// change of its path until it is removed, on the main thread; setValue plays the backend's (the Firebase console's) part.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * No path check here, unlike Firebase, which rejects keys holding . # $ [ or ].
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            List<ValueEventListener> pathListeners = database.listeners.get(path);
            if (pathListeners == null) {
                pathListeners = new ArrayList<>();
                database.listeners.put(path, pathListeners);
            }
            pathListeners.add(listener);
            deliver(listener, database.values.get(path));
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            List<ValueEventListener> pathListeners = database.listeners.get(path);
            if (pathListeners != null) {
                pathListeners.remove(listener);
            }
        }
    }

    /**
     * Only listeners of this exact path are told, unlike Firebase, which also tells listeners on
     * parent and child paths and returns a Task.
     */
    public void setValue(Object value) {
        synchronized (database) {
            Object old = database.values.put(path, value);
            if (value == null ? old == null : value.equals(old)) {
                return;
            }
            List<ValueEventListener> pathListeners = database.listeners.get(path);
            if (pathListeners != null) {
                for (ValueEventListener listener : pathListeners) {
                    deliver(listener, value);
                }
            }
        }
    }

    private void deliver(final ValueEventListener listener, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }
}
