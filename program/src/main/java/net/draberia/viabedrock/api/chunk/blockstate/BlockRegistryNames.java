/*
 * Resolves user-given block identifiers to names in a fixed set of primary registry names, and
 * expands restriction group names into their member blocks. The aliases and restriction groups are
 * loaded once from bundled JSON when the class initialises. A missing or unreadable resource
 * throws IllegalStateException and prevents the class from loading. resolve tries, in order, the
 * exact name, the lowercased name with a default minecraft namespace, an alias, and finally a bare
 * name under each namespace found in the primary set. restrictionBlocks applies such a lookup to
 * each plain identifier or group member.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

public final class BlockRegistryNames {

    private static final Map<String, String> BUILTIN_ALIASES = loadAliases();
    private static final Map<String, List<String>> RESTRICTION_GROUPS = loadRestrictionGroups();

    private final Set<String> primary;
    private final Map<String, String> aliases;
    private final Set<String> namespaces;

    public BlockRegistryNames(final Collection<String> primary) {
        this(primary, BUILTIN_ALIASES);
    }

    public BlockRegistryNames(final Collection<String> primary, final Map<String, String> aliases) {
        this.primary = Set.copyOf(primary);
        this.aliases = Map.copyOf(aliases);
        // Namespaces are sorted by unsigned UTF-8 bytes, so the bare-name fallback tries them in a
        // fixed order. Example: with "a:x" and "b:x" present and no "minecraft:x" or alias, "X"
        // resolves to "a:x".
        final Set<String> namespaces = new TreeSet<>((first, second) -> Arrays.compareUnsigned(first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8)));
        for (final String identifier : this.primary) {
            final int separator = identifier.indexOf(':');
            // Identifiers without a colon contribute no namespace.
            if (separator >= 0) namespaces.add(identifier.substring(0, separator));
        }
        this.namespaces = Collections.unmodifiableSet(namespaces);
    }

    public boolean isRestrictionGroup(final String identifier) {
        return RESTRICTION_GROUPS.containsKey(identifier);
    }

    public String resolve(final String identifier) {
        if (this.primary.contains(identifier)) return identifier;
        final StringBuilder folded = new StringBuilder(identifier.length());
        for (int index = 0; index < identifier.length(); index++) {
            final char value = identifier.charAt(index);
            // Only ASCII A to Z are folded, so the result does not depend on the default locale
            // and other characters stay unchanged.
            folded.append(value >= 'A' && value <= 'Z' ? (char) (value + 'a' - 'A') : value);
        }
        final String normalized = folded.toString();
        final boolean qualified = normalized.indexOf(':') >= 0;
        // Example: "Stone" becomes "minecraft:stone".
        final String name = qualified ? normalized : "minecraft:" + normalized;
        if (this.primary.contains(name)) return name;
        final String alias = this.aliases.get(name);
        // Aliases are looked up by the lowercased qualified name and are used only when their
        // target is itself a primary name.
        if (alias != null && this.primary.contains(alias)) return alias;
        if (!qualified) {
            // Try the unqualified name under each known namespace.
            for (final String namespace : this.namespaces) {
                final String candidate = namespace + ':' + normalized;
                if (this.primary.contains(candidate)) return candidate;
            }
        }
        // null means no match; restrictionBlocks leaves such identifiers out.
        return null;
    }

    public Set<String> restrictionBlocks(final String[] identifiers) {
        return this.restrictionBlocks(identifiers, this::resolve);
    }

    /**
     * Group members are resolved in list order. A member that fails to resolve is left out, and
     * the members after it are still resolved.
     */
    Set<String> restrictionBlocks(final String[] identifiers, final Function<String, String> lookup) {
        final Set<String> result = new HashSet<>();
        for (final String identifier : identifiers) {
            // Group keys are matched with a default minecraft prefix but without case folding.
            // Only non-group identifiers and members go through the lookup, which resolve makes
            // case-insensitive.
            final String qualified = identifier.indexOf(':') >= 0 ? identifier : "minecraft:" + identifier;
            final List<String> group = RESTRICTION_GROUPS.get(qualified);
            if (group != null) {
                for (final String member : group) {
                    final String resolved = lookup.apply(member);
                    if (resolved != null) result.add(resolved);
                }
            } else {
                final String resolved = lookup.apply(qualified);
                if (resolved != null) result.add(resolved);
            }
        }
        // Blocks named by several groups or identifiers appear once, and the returned set is
        // immutable.
        return Set.copyOf(result);
    }

    private static Map<String, List<String>> loadRestrictionGroups() {
        final String path = "/assets/viabedrock/data/bedrock/block_restriction_groups.json";
        try (final InputStream input = BlockRegistryNames.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native block restriction groups");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, List<String>> groups = new HashMap<>();
            // Each value must be a JSON array of strings; any other shape throws during class
            // initialisation.
            json.entrySet().forEach(entry -> groups.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(value -> value.getAsString()).toList()));
            return Map.copyOf(groups);
        } catch (IOException error) {
            throw new IllegalStateException("Failed to load native block restriction groups", error);
        }
    }

    private static Map<String, String> loadAliases() {
        final String path = "/assets/viabedrock/data/bedrock/block_registry_aliases.json";
        try (final InputStream input = BlockRegistryNames.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native block registry aliases");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, String> aliases = new HashMap<>();
            // Each value must be a JSON string; any other shape throws during class
            // initialisation.
            json.entrySet().forEach(entry -> aliases.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(aliases);
        } catch (IOException error) {
            throw new IllegalStateException("Failed to load native block registry aliases", error);
        }
    }

}
