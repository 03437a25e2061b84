/*
 * Stand-in for the game's ItemStack: a count of an item, by its numeric id in the item registry, with components.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(0, 0);

    private final int item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(final int item, final int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * The same item, count and components.
     */
    public static boolean matches(final ItemStack first, final ItemStack second) {
        return first == second || first.getCount() == second.getCount() && first.item == second.item && first.components.equals(second.components);
    }

    /**
     * The same item with the same components; counts may differ.
     */
    public static boolean isSameItemSameComponents(final ItemStack first, final ItemStack second) {
        // The game treats any two empty stacks as matching air; this stub compares raw ids and
        // components, so empty stacks can differ.
        return first.item == second.item && first.components.equals(second.components);
    }

    /**
     * Item 0 is air.
     */
    public boolean isEmpty() {
        return this.item == 0 || this.count <= 0;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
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

    /**
     * The game also requires a damage value and no unbreakable component; here a positive maximum
     * suffices.
     */
    public boolean isDamageableItem() {
        return this.getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return this.isDamageableItem() && this.getDamageValue() > 0;
    }

    public int getMaxDamage() {
        final Integer value = this.get(DataComponents.MAX_DAMAGE);
        return value == null ? 0 : value;
    }

    public int getDamageValue() {
        final Integer value = this.get(DataComponents.DAMAGE);
        return value == null ? 0 : value;
    }

    public ItemStack copy() {
        final ItemStack copy = new ItemStack(this.item, this.count);
        copy.components.putAll(this.components);
        return copy;
    }

    @Override
    public String toString() {
        return this.getCount() + "x item " + this.item;
    }
}
