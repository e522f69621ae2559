/*
 * An empty static hook with no state; repeated calls have no effect.
 */
package compat;

/**
 * Called before a channel is built; the platform channel API needs no set-up, so it does nothing.
 */
public class ChannelInitializer {
    public static void init() {
    }
}
