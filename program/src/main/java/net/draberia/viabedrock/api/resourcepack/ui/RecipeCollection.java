/*
 * Sorts entries into four state buckets, 0 to 3, and keeps them in that order, so states 0 to 2
 * form an eligible prefix. With grouping, neighbouring entries that share one group object form a
 * run that is placed as a whole by a combined state, and rows of headers and members are built,
 * with the members of collapsed headers hidden. The full grouped rows, the latest snapshot and the
 * grouping flag are kept between calls, so toggleHeader and disabled act on whatever the last
 * refresh produced.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

public final class RecipeCollection<T, G> {
    private final Source<T, G> source;
    private List<Row<T, G>> groupedRows = List.of();
    private Snapshot<T, G> snapshot = new Snapshot<>(List.of(), 0, List.of(), List.of());
    private boolean grouping;

    public RecipeCollection(final Source<T, G> source) {
        this.source = Objects.requireNonNull(source);
    }

    public Snapshot<T, G> refresh(final List<T> entries, final boolean grouping, final boolean filtering, final boolean resetExpansion) {
        final Partition<T> partition = this.partition(entries, grouping, filtering);
        this.grouping = grouping;
        final List<Row<T, G>> rows;
        if (grouping) {
            final List<G> expanded = new ArrayList<>();
            // Open headers are carried over and matched to new groups with sameHeader, so open
            // state survives new group objects; groupedRows outlives an ungrouped refresh and can
            // be restored later.
            if (!resetExpansion) {
                for (final Row<T, G> row : this.groupedRows) {
                    if (row instanceof final Header<T, G> header && header.expanded) {
                        expanded.add(header.group);
                    }
                }
            }
            // Grouped rows are built from the whole ordered list, so valid state 3 entries still
            // appear, while the ungrouped branch keeps only the eligible prefix.
            this.groupedRows = this.grouped(partition.ordered, expanded);
            rows = project(this.groupedRows);
        } else {
            rows = partition.ordered.subList(0, partition.eligibleCount).stream().<Row<T, G>>map(Item::new).toList();
        }
        this.snapshot = new Snapshot<>(partition.ordered, partition.eligibleCount, rows, partition.representatives);
        return this.snapshot;
    }

    public Toggle toggleHeader(final G group) {
        Objects.requireNonNull(group);
        // Returns null when the last refresh was ungrouped or when no header matches; only the
        // first matching header is flipped.
        if (!this.grouping) return null;
        for (int index = 0; index < this.groupedRows.size(); index++) {
            if (!(this.groupedRows.get(index) instanceof final Header<T, G> header) || !this.source.sameHeader(header.group, group)) {
                continue;
            }

            final Header<T, G> replacement = new Header<>(header.group, !header.expanded);
            final List<Row<T, G>> updated = new ArrayList<>(this.groupedRows);
            updated.set(index, replacement);
            this.groupedRows = List.copyOf(updated);
            final List<Row<T, G>> rows = project(this.groupedRows);
            this.snapshot = new Snapshot<>(this.snapshot.ordered, this.snapshot.eligibleCount, rows, this.snapshot.representatives);

            int memberCount = 0;
            // Members are counted in the full grouped rows, so hidden members are included;
            // counting stops at the next header or item.
            for (int next = index + 1; next < updated.size() && updated.get(next) instanceof Member; next++) {
                memberCount++;
            }
            return new Toggle(rows.indexOf(replacement), memberCount, replacement.expanded);
        }
        return null;
    }

    public boolean disabled(final int index, final Eligibility<T, G> eligibility) {
        final Row<T, G> row = this.snapshot.rows.get(index);
        final int state = checkedState(eligibility.evaluate(row));
        // Ungrouped, states 2 and 3 disable the row; grouped, only state 2 does.
        if (!this.grouping) return state >= 2;
        if (state != 2) return false;
        // A state 2 header stays enabled if any representative from the last refresh belongs to
        // its group.
        if (row instanceof Header<T, G> header) {
            for (final T representative : this.snapshot.representatives) {
                if (eligibility.represents(representative, header.group)) return false;
            }
            return true;
        }
        return true;
    }

    public Snapshot<T, G> snapshot() {
        return this.snapshot;
    }

    public static <T> List<T> visibleOrder(final List<T> entries, final ToIntFunction<T> evaluation, final boolean filtering) {
        // A source whose group is always null keeps every entry ungrouped, so partition only sorts
        // by state.
        final RecipeCollection<T, Void> collection = new RecipeCollection<T, Void>(new Source<>() {
            @Override
            public int evaluate(final T entry) {
                return evaluation.applyAsInt(entry);
            }

            @Override
            public Void group(final T entry) {
                return null;
            }

            @Override
            public boolean sameHeader(final Void left, final Void right) {
                return false;
            }
        });
        final Partition<T> partition = collection.partition(entries, false, filtering);
        // The result is a view of the eligible prefix: state 0 first, then states 1 and 2, which
        // share one bucket in input order when not filtering.
        return partition.ordered.subList(0, partition.eligibleCount);
    }

    private Partition<T> partition(final List<T> entries, final boolean grouping, final boolean filtering) {
        final List<List<T>> buckets = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        final List<T> representatives = new ArrayList<>();
        final List<T> run = new ArrayList<>();
        G pending = null;
        int state = 3;

        for (final T entry : entries) {
            // Invalid entries are dropped when not grouping and sent to bucket 3 when grouping;
            // either way they do not end the current run, so same-group entries on both sides join
            // one run.
            if (!this.source.valid(entry)) {
                if (grouping) {
                    buckets.get(3).add(entry);
                }
                continue;
            }
            // When grouping without filtering, the evaluator is never called and every entry counts as
            // state 1.
            final int nextState = grouping && !filtering ? 1 : checkedState(this.source.evaluate(entry));
            final G group = grouping ? this.source.group(entry) : null;
            if (group != null) {
                // Runs are split by reference identity, not sameHeader. Later entries can only
                // move a run's state to 0 or 1: a 0 always wins, a 1 wins unless the run is
                // already 0, and a 2 or 3 never changes it, so states 3, 2, 1 give 1 while 3, 2
                // stay 3.
                if (group == pending) {
                    if (nextState == 0 || nextState == 1 && state != 0) {
                        state = nextState;
                    }
                } else {
                    finishRun(buckets, representatives, run, state);
                    state = nextState;
                    pending = group;
                }
                run.add(entry);
                continue;
            }

            finishRun(buckets, representatives, run, state);
            pending = null;
            // Without grouping or filtering, states 1 and 2 share bucket 1, so only 0, 1 and 3 stay
            // apart.
            final int bucket = !grouping && !filtering && nextState != 0 && nextState != 3 ? 1 : nextState;
            buckets.get(bucket).add(entry);
        }
        finishRun(buckets, representatives, run, state);

        // Buckets 0 to 2 make up the eligible prefix of ordered; bucket 3 follows it.
        final int eligibleCount = buckets.get(0).size() + buckets.get(1).size() + buckets.get(2).size();
        final List<T> ordered = buckets.stream().flatMap(Collection::stream).toList();
        return new Partition<>(ordered, eligibleCount, representatives);
    }

    private static int checkedState(final int state) {
        if (state < 0 || state > 3) {
            throw new IllegalArgumentException("Invalid native recipe evaluator state");
        }
        return state;
    }

    private static <T> void finishRun(final List<List<T>> buckets, final List<T> representatives, final List<T> run, final int state) {
        if (run.isEmpty()) return;
        // The whole run goes into one bucket, so its members stay adjacent in ordered; a run in
        // state 0 or 1 contributes its first entry as a representative, and ungrouped entries
        // never do.
        if (state < 2) {
            representatives.add(run.getFirst());
        }
        buckets.get(state).addAll(run);
        run.clear();
    }

    private List<Row<T, G>> grouped(final List<T> entries, final List<G> expanded) {
        final List<Row<T, G>> rows = new ArrayList<>();
        G previous = null;
        for (final T entry : entries) {
            if (!this.source.valid(entry)) continue;
            final G group = this.source.group(entry);
            if (group == null) {
                rows.add(new Item<>(entry));
                previous = null;
                continue;
            }

            // A header opens whenever the group object changes; an item between two stretches of
            // the same group resets previous, so the second stretch gets its own header.
            if (group != previous) {
                final boolean open = expanded.stream().anyMatch(old -> this.source.sameHeader(old, group));
                rows.add(new Header<>(group, open));
            }
            rows.add(new Member<>(entry, group));
            previous = group;
        }
        return List.copyOf(rows);
    }

    private static <T, G> List<Row<T, G>> project(final List<Row<T, G>> rows) {
        final List<Row<T, G>> visible = new ArrayList<>();
        boolean collapsed = false;
        for (final Row<T, G> row : rows) {
            if (!(row instanceof Member)) {
                // Each header or item resets the flag, so only members after a collapsed header
                // are skipped, while headers and items always stay visible.
                collapsed = row instanceof final Header<T, G> header && !header.expanded;
            }
            if (row instanceof Member && collapsed) continue;
            visible.add(row);
        }
        return List.copyOf(visible);
    }

    /**
     * evaluate must return a state from 0 to 3, a null group leaves an entry ungrouped, and
     * sameHeader only matches headers across refreshes and toggles.
     */
    public interface Source<T, G> {
        int evaluate(T entry);

        default boolean valid(final T entry) {
            return true;
        }

        G group(T entry);

        boolean sameHeader(G left, G right);
    }

    public interface Eligibility<T, G> {
        int evaluate(Row<T, G> row);

        boolean represents(T entry, G group);
    }

    public sealed interface Row<T, G> permits Item, Header, Member {
    }

    public record Item<T, G>(T entry) implements Row<T, G> {
    }

    public record Header<T, G>(G group, boolean expanded) implements Row<T, G> {
    }

    public record Member<T, G>(T entry, G group) implements Row<T, G> {
    }

    /**
     * headerIndex is the flipped header's position in the new visible rows, and expanded is its
     * new state.
     */
    public record Toggle(int headerIndex, int memberCount, boolean expanded) {
    }

    public record Snapshot<T, G>(List<T> ordered, int eligibleCount, List<Row<T, G>> rows, List<T> representatives) {
        public Snapshot(List<T> ordered, final int eligibleCount, List<Row<T, G>> rows, List<T> representatives) {
            ordered = List.copyOf(ordered);
            rows = List.copyOf(rows);
            representatives = List.copyOf(representatives);
            if (eligibleCount < 0 || eligibleCount > ordered.size()) {
                throw new IllegalArgumentException("Invalid recipe prefix");
            }
            this.ordered = ordered;
            this.eligibleCount = eligibleCount;
            this.rows = rows;
            this.representatives = representatives;
        }

        public List<T> eligibleItems() {
            return this.ordered.subList(0, this.eligibleCount);
        }
    }

    private record Partition<T>(List<T> ordered, int eligibleCount, List<T> representatives) {
    }
}
