/*
 * Stand-in for the game's ItemStack: an item id with a count, damage and data components.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    private final String item;
    private int count;
    private int maxDamage;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(final String item, final int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this.count <= 0 || this.item.equals("minecraft:air");
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public boolean isDamageableItem() {
        return this.maxDamage > 0;
    }

    public boolean isDamaged() {
        return this.isDamageableItem() && this.damage > 0;
    }

    public int getMaxDamage() {
        return this.maxDamage;
    }

    public int getDamageValue() {
        return this.damage;
    }

    public void setDamage(final int damage, final int maxDamage) {
        this.damage = damage;
        this.maxDamage = maxDamage;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<T> type) {
        return (T) this.components.get(type);
    }

    public boolean has(final DataComponentType<?> type) {
        return this.components.containsKey(type);
    }

    public <T> void set(final DataComponentType<T> type, final T value) {
        this.components.put(type, value);
    }

    public ItemStack copy() {
        if (this.isEmpty()) return EMPTY;
        final ItemStack copy = new ItemStack(this.item, this.count);
        copy.setDamage(this.damage, this.maxDamage);
        copy.components.putAll(this.components);
        return copy;
    }

    /**
     * Same item, count, damage and components.
     */
    public static boolean matches(final ItemStack first, final ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        return first.item.equals(second.item) && first.count == second.count && first.damage == second.damage && Objects.equals(first.components, second.components);
    }

    /**
     * Same item and components, whatever the counts.
     */
    public static boolean isSameItemSameComponents(final ItemStack first, final ItemStack second) {
        return first.item.equals(second.item) && Objects.equals(first.components, second.components) && !first.isEmpty() && !second.isEmpty();
    }

    @Override
    public String toString() {
        return this.isEmpty() ? "empty" : this.count + " " + this.item;
    }
}
