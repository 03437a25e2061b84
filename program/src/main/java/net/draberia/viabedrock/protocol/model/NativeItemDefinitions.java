/*
 * Builds a table of item definitions, indexed by name and by id, in one constructor pass and then
 * freezes it. Definitions come from bootstrap seeds, from seeds the factory makes for each
 * registry entry, and from the factory's complete hook through Builder, which works only until the
 * constructor returns. Each registered definition goes into ordinary by exact identifier, into
 * numeric by id, and into priority or fallback when its namespace or name has a "tile." prefix.
 * Lookups check priority, then the rewrite, then ordinary, then fallback. After complete, numeric
 * is rebuilt from the entries' ids, and definitions left with id -1 are dropped.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.draberia.viabedrock.api.util.Fnv1;
import net.draberia.viabedrock.api.util.NativeStringMap;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

public final class NativeItemDefinitions<T> {

    private final NativeStringMap<Definition<T>> ordinary = new NativeStringMap<>(Fnv1::fnv1_64);
    /**
     * Keyed by the identifier with "tile." stripped from the namespace, e.g. "tile.ns:door" is
     * stored under "ns:door"; checked before ordinary.
     */
    private final Map<String, Definition<T>> priority = new HashMap<>();
    /**
     * Keyed by the identifier with "tile." stripped from the name, e.g. "ns:tile.door" is stored
     * under "ns:door"; checked only when ordinary misses.
     */
    private final Map<String, Definition<T>> fallback = new HashMap<>();
    /**
     * Keys are ids narrowed to short and held as ints; remove maps a key to null rather than
     * deleting it.
     */
    private final Map<Integer, Definition<T>> numeric = new HashMap<>();
    /**
     * Extra numeric ids bound through the builder; the reindex after the factory's complete hook
     * restores them.
     */
    private final Map<Integer, Definition<T>> bound = new HashMap<>();
    private final List<Definition<T>> owned = new ArrayList<>();
    private final List<Definition<T>> spares = new ArrayList<>();
    private final UnaryOperator<NativeItemName> rewrite;
    /**
     * Supplies ids for factory-built definitions in the first pass. It is incremented before each
     * use, wraps as a short, and constructorCounter reports it unsigned.
     */
    private short counter;
    /**
     * True only while the constructor runs; Builder methods throw once it is false.
     */
    private boolean constructing;

    public NativeItemDefinitions(Bootstrap<T> bootstrap, List<ItemEntry> entries, Factory<T> factory,
                                 UnaryOperator<NativeItemName> rewrite) {
        Objects.requireNonNull(bootstrap);
        Objects.requireNonNull(factory);
        final List<ItemEntry> registrations = List.copyOf(entries);
        this.rewrite = Objects.requireNonNull(rewrite);
        this.counter = (short) bootstrap.counter();
        this.constructing = true;
        final Builder builder = new Builder();

        // Initial seeds register unconditionally, overwriting any earlier holder of the same name
        // or id.
        for (Seed<T> seed : bootstrap.initial()) {
            builder.register(seed);
        }
        // Staged seeds are matched to entries by key, not by identifier. They are kept in
        // insertion order so that leftovers register in a stable order.
        final Map<String, Definition<T>> staged = new LinkedHashMap<>();
        for (Seed<T> seed : bootstrap.staged()) {
            if (staged.putIfAbsent(seed.key(), new Definition<>(seed)) != null) {
                throw new IllegalArgumentException("Duplicate staged factory key: " + seed.key());
            }
        }
        for (ItemEntry entry : registrations) {
            // A DataDriven entry always asks the factory for a new definition, which is registered
            // unless its name already resolves. A staged seed with the same key is not registered
            // and goes to spares.
            if (entry.version() == ItemVersion.DataDriven) {
                final Definition<T> replaced = staged.remove(entry.identifier());
                if (replaced != null) spares.add(replaced);
                counter++;
                construct(factory.construct(ItemVersion.DataDriven, entry.identifier(), counter), entry.identifier());
            } else if (entry.version() == ItemVersion.Legacy) {
                final Definition<T> selected = staged.remove(entry.identifier());
                if (selected != null) {
                    register(selected);
                } else {
                    counter++;
                    construct(factory.construct(ItemVersion.Legacy, entry.identifier(), counter), entry.identifier());
                }
            }
        }
        // Staged seeds that no entry claimed register after all entries.
        for (Definition<T> pending : staged.values()) {
            register(pending);
        }
        // Components are read only for definitions registered under the entry's exact identifier,
        // and only once every entry and staged seed has been registered.
        for (ItemEntry entry : registrations) {
            final Definition<T> item = ordinary.get(entry.identifier());
            final CompoundTag content = entry.componentData();
            if (item != null && content != null && content.get("components") instanceof CompoundTag components) {
                factory.readComponents(item, components);
            }
        }
        // complete runs before the reindex, so any ids it sets up are subject to the rebuild
        // below.
        factory.complete(builder);

        numeric.clear();
        for (ItemEntry entry : registrations) {
            final short identifier = (short) entry.id();
            // A narrowed id of -1 leaves the definition's id unchanged; an entry id of 65535 also
            // narrows to -1.
            if (identifier == -1) continue;
            // direct skips the rewrite, so only priority, exact and fallback names match. A name
            // nothing registered gets a new definition with the entry's id, built as Legacy or
            // DataDriven according to componentBased. construct may still send it to spares if the
            // rewrite resolves the name.
            final Definition<T> found = direct(entry.identifier());
            if (found == null) {
                construct(factory.construct(entry.componentBased() ? ItemVersion.DataDriven : ItemVersion.Legacy, entry.identifier(), identifier),
                        entry.identifier());
                continue;
            }
            // Moves the definition from its old id to the entry's id, carrying over whatever this
            // pass already put at the old id. These writes are provisional, because the loop below
            // overwrites every id an ordinary definition holds. For example, a definition built
            // with counter id 300 and listed with id 1 ends up at numeric slot 1.
            final Definition<T> previous = numeric((int) found.id);
            numeric.put((int) found.id, null);
            found.id = identifier;
            numeric.put((int) identifier, previous);
        }
        // Definitions still holding -1 are removed from every index; the rest claim their ids, and
        // a later one overwrites an earlier one on a shared id.
        for (Definition<T> definition : ordinary.values()) {
            if (definition.id == -1) {
                remove(definition);
            } else {
                numeric.put((int) definition.id, definition);
            }
        }
        // A bound id yields to a definition that now holds it, and a dropped definition loses it.
        bound.forEach((identifier, definition) -> {
            if (definition.id != -1) numeric.putIfAbsent(identifier, definition);
        });
        constructing = false;
    }

    public Definition<T> exact(String name) {
        return ordinary.get(name);
    }

    public Definition<T> numeric(int identifier) {
        // Narrows to short first, so 65541 reads slot 5, and 0, -1 and 65535 always miss.
        final short narrowed = (short) identifier;
        return narrowed == 0 || narrowed == -1 ? null : numeric.get((int) narrowed);
    }

    public Definition<T> priority(String identifier) {
        return priority.get(identifier);
    }

    public Definition<T> direct(String name) {
        // Parses with auxiliary 0 and skips the rewrite; an unparsable name gives null.
        final NativeItemName parsed = NativeItemName.parse(name, 0);
        if (parsed == null) return null;
        final Definition<T> preferred = priority.get(parsed.identifier());
        return preferred != null ? preferred : ordinaryOrFallback(parsed.identifier());
    }

    public Lookup<T> lookup(String name, int auxiliary) {
        final NativeItemName parsed = NativeItemName.parse(name, auxiliary);
        // An unparsable name still returns a Lookup, with a null definition and the caller's
        // auxiliary.
        if (parsed == null) return new Lookup<>(null, auxiliary);
        return lookup(parsed);
    }

    public Lookup<T> lookup(NativeItemName parsed) {
        Objects.requireNonNull(parsed);
        final Definition<T> preferred = priority.get(parsed.identifier());
        if (preferred != null) return new Lookup<>(preferred, parsed.auxiliary());
        // The rewrite must not return null, or this throws. A rewritten name with an empty
        // identifier means no rewrite; otherwise its auxiliary replaces the parsed one.
        final NativeItemName rewritten = Objects.requireNonNull(rewrite.apply(parsed));
        final NativeItemName selected = rewritten.identifier().isEmpty() ? parsed : rewritten;
        return new Lookup<>(ordinaryOrFallback(selected.identifier()), selected.auxiliary());
    }

    public int constructorCounter() {
        // Reads the counter as unsigned, so a counter that wrapped to -1 reports 65535.
        return Short.toUnsignedInt(counter);
    }

    public List<Definition<T>> definitions() {
        return ordinary.values();
    }

    /**
     * Definitions that were registered and not removed again.
     */
    public List<Definition<T>> ownedDefinitions() {
        return List.copyOf(owned);
    }

    /**
     * Definitions that were created but not registered because their name was already taken or replaced.
     */
    public List<Definition<T>> spareDefinitions() {
        return List.copyOf(spares);
    }

    private Definition<T> ordinaryOrFallback(String name) {
        final Definition<T> definition = ordinary.get(name);
        return definition != null ? definition : fallback.get(name);
    }

    /**
     * If the name already resolves through lookup, including through priority or the rewrite, the
     * new definition is kept out of the indexes and put in spares; it is returned either way.
     */
    private Definition<T> construct(Seed<T> seed, String rawName) {
        final Definition<T> definition = new Definition<>(seed);
        if (lookup(rawName, 0).definition() != null) {
            spares.add(definition);
        } else {
            register(definition);
        }
        return definition;
    }

    /**
     * The identifier must contain ':'. owned gets the definition appended on every call, and a
     * later definition with the same identifier, id or stripped name overwrites the earlier one in
     * that map.
     */
    private void register(Definition<T> definition) {
        numeric.put((int) definition.id, definition);
        ordinary.put(definition.identifier, definition);
        final int separator = definition.identifier.indexOf(':');
        if (separator < 0) {
            throw new IllegalArgumentException("A constructed definition must have a namespace");
        }
        final String namespace = definition.identifier.substring(0, separator);
        final String name = definition.identifier.substring(separator + 1);
        if (namespace.startsWith("tile.")) {
            priority.put(namespace.substring(5) + ":" + name, definition);
        }
        if (name.startsWith("tile.")) {
            fallback.put(namespace + ":" + name.substring(5), definition);
        }
        owned.add(definition);
    }

    private void remove(Definition<T> definition) {
        ordinary.remove(definition.identifier);
        priority.values().removeIf(value -> value == definition);
        fallback.values().removeIf(value -> value == definition);
        // Nulls the slot rather than deleting it, and only for the definition's current id.
        numeric.put((int) definition.id, null);
        // Removes by moving the last element into the gap, so order is not kept: removing a from
        // [a, b, c] gives [c, b].
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i) == definition) {
                final Definition<T> last = owned.removeLast();
                if (i < owned.size()) owned.set(i, last);
            }
        }
    }

    /**
     * key is used only to match staged seeds to entries; id is narrowed to short when a Definition
     * is made from the seed.
     */
    public record Seed<T>(String key, String identifier, int id, T receiver) {

        public Seed {
            Objects.requireNonNull(key);
            Objects.requireNonNull(identifier);
            Objects.requireNonNull(receiver);
        }

    }

    /**
     * counter is the starting value for the constructor counter. initial seeds register at once,
     * while staged seeds wait for a matching entry or register at the end.
     */
    public record Bootstrap<T>(int counter, List<Seed<T>> initial, List<Seed<T>> staged) {

        public Bootstrap {
            initial = List.copyOf(initial);
            staged = List.copyOf(staged);
        }

    }

    /**
     * construct is called during the entry pass and the reindex, readComponents once for each
     * entry whose definition has components, and complete once with the Builder.
     */
    public interface Factory<T> {

        Seed<T> construct(ItemVersion version, String identifier, short id);

        void readComponents(Definition<T> definition, CompoundTag components);

        void complete(NativeItemDefinitions<T>.Builder builder);

    }

    public static final class Definition<T> {

        private final String identifier;
        private final T receiver;
        /**
         * Changed only during the constructor's reindex. id() sign-extends it, so a seed id of
         * 40000 reads back as -25536.
         */
        private short id;

        private Definition(Seed<T> seed) {
            this.identifier = seed.identifier();
            this.receiver = seed.receiver();
            this.id = (short) seed.id();
        }

        public String identifier() {
            return identifier;
        }

        public int id() {
            return id;
        }

        public T receiver() {
            return receiver;
        }

    }

    /**
     * definition may be null; auxiliary is the parsed, rewritten or caller-supplied value.
     */
    public record Lookup<T>(Definition<T> definition, int auxiliary) {
    }

    /**
     * Handed to Factory.complete. Every method checks constructing, so a reference kept after the
     * constructor returns throws IllegalStateException.
     */
    public final class Builder {

        private Builder() {
        }

        public Definition<T> register(Seed<T> seed) {
            requireConstructing();
            final Definition<T> definition = new Definition<>(seed);
            NativeItemDefinitions.this.register(definition);
            return definition;
        }

        public Definition<T> construct(Seed<T> seed, String rawName) {
            requireConstructing();
            return NativeItemDefinitions.this.construct(seed, rawName);
        }

        public Definition<T> numeric(int identifier) {
            requireConstructing();
            return NativeItemDefinitions.this.numeric(identifier);
        }

        public Definition<T> exact(String name) {
            requireConstructing();
            return NativeItemDefinitions.this.exact(name);
        }

        public Lookup<T> lookup(String name, int auxiliary) {
            requireConstructing();
            return NativeItemDefinitions.this.lookup(name, auxiliary);
        }

        public void bindNumeric(int identifier, Definition<T> definition) {
            requireConstructing();
            // Narrows the id to short the same way numeric() reads it, so bindNumeric(65541, d)
            // and numeric(5) refer to the same slot.
            numeric.put((int) (short) identifier, definition);
            bound.put((int) (short) identifier, definition);
        }

        private void requireConstructing() {
            if (!constructing) {
                throw new IllegalStateException("Definition construction is complete");
            }
        }

    }

}
