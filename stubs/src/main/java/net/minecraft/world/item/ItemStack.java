/*
 * Stand-in for the game's ItemStack: an item id with a count and damage. Components are not modelled.
 */
package net.minecraft.world.item;

import java.util.Objects;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    private final String item;
    private int count;
    private int maxDamage;
    private int damage;

    public ItemStack(final String item, final int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean matches(final ItemStack first, final ItemStack second) {
        return first == second || first.getCount() == second.getCount() && first.damage == second.damage && Objects.equals(first.item, second.item);
    }

    public boolean isEmpty() {
        return this.count <= 0 || "minecraft:air".equals(this.item);
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public boolean isDamageableItem() {
        return this.maxDamage > 0;
    }

    public boolean isDamaged() {
        return this.isDamageableItem() && this.damage > 0;
    }

    public int getDamageValue() {
        return this.damage;
    }

    public int getMaxDamage() {
        return this.maxDamage;
    }

    public ItemStack copy() {
        if (this.isEmpty()) return EMPTY;
        final ItemStack copy = new ItemStack(this.item, this.count);
        copy.maxDamage = this.maxDamage;
        copy.damage = this.damage;
        return copy;
    }
}
