package com.crashlytics.android.answers;

/**
 * Stand-in for Answers' named event (Fabric is not served here).
 */
public class CustomEvent {

    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
