// Stand-in for com.google.firebase:firebase-database, which no package registry here serves.
// The in-memory database never cancels a listener, so no error is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
