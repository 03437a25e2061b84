/*
 * Stand-in for the game client's Component: a piece of chat or screen text. Translation keys stay as they are.
 */
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static Component literal(final String text) {
        return () -> text;
    }

    static Component translatable(final String key) {
        return () -> key;
    }

    static Component empty() {
        return literal("");
    }
}
