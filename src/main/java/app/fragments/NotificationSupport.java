/*
 * One empty static hook with no state; calling it any number of times changes nothing.
 */
package app.fragments;

/**
 * Called before a notification builder is made; NotificationFactory needs no set-up, so it does
 * nothing.
 */
public class NotificationSupport {
    public static void init() {
    }
}
