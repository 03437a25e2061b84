/*
 * Stand-in for the protocol host's StructuredItem: the Java item of the current versions.
 */
package com.viaversion.viaversion.api.minecraft.item;

public record StructuredItem(int identifier, int amount) implements Item {

    @Override
    public StructuredItem copy() {
        return new StructuredItem(this.identifier, this.amount);
    }
}
