package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * Items flying from the slot they left to the slot they arrived in, between two snapshots of the
 * menu, for DURATION nanoseconds. A slot that gained an item pairs with the first slot that lost
 * the same item; both need an anchor.
 */
final class NativeInventoryFlights {
    static final long DURATION = 200_000_000L;
    private final List<Flight> flights = new ArrayList<>();

    void update(final List<ItemStack> previous, final List<ItemStack> current, final Map<Integer, Anchor> anchors, final long now) {
        if (previous.size() != current.size()) {
            return;
        }
        final Set<Integer> used = new HashSet<>();
        for (int gained = 0; gained < current.size(); gained++) {
            final ItemStack arrived = current.get(gained);
            final ItemStack before = previous.get(gained);
            if (arrived.isEmpty() || ItemStack.isSameItemSameComponents(before, arrived) && arrived.getCount() <= before.getCount()) {
                continue;
            }
            for (int lost = 0; lost < previous.size(); lost++) {
                final ItemStack left = previous.get(lost);
                final ItemStack after = current.get(lost);
                if (lost == gained || used.contains(lost) || !ItemStack.isSameItemSameComponents(left, arrived)
                    || ItemStack.isSameItemSameComponents(left, after) && after.getCount() >= left.getCount()) {
                    continue;
                }
                used.add(lost);
                final Anchor from = anchors.get(lost);
                final Anchor to = anchors.get(gained);
                if (from != null && to != null) {
                    this.flights.add(new Flight(arrived.copy(), from, to, now));
                }
                break;
            }
        }
    }

    /**
     * Where each flight is at now; finished flights are dropped.
     */
    List<Frame> frames(final long now) {
        this.flights.removeIf(flight -> now - flight.start >= DURATION);
        final List<Frame> frames = new ArrayList<>();
        for (final Flight flight : this.flights) {
            final float progress = Math.clamp((float) (now - flight.start) / DURATION, 0F, 1F);
            frames.add(new Frame(
                flight.stack,
                flight.from.x() + (flight.to.x() - flight.from.x()) * progress,
                flight.from.y() + (flight.to.y() - flight.from.y()) * progress,
                flight.from.scale() + (flight.to.scale() - flight.from.scale()) * progress
            ));
        }
        return frames;
    }

    /**
     * A slot's top-left corner and item scale (box width / 16).
     */
    record Anchor(float x, float y, float scale) {
    }

    record Frame(ItemStack stack, float x, float y, float scale) {
    }

    private record Flight(ItemStack stack, Anchor from, Anchor to, long start) {
    }
}
