/*
 * Stand-in for the protocol host's Item: a Java item as the translator writes it, by numeric id and count.
 */
package com.viaversion.viaversion.api.minecraft.item;

public interface Item {

    int identifier();

    int amount();

    Item copy();

    default boolean isEmpty() {
        return this.identifier() == 0 || this.amount() <= 0;
    }
}
