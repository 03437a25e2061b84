/*
 * Loads a bundled JSON description of the built-in item registry once, at class initialization,
 * and uses it to build NativeItemDefinitions. The loaded Data holds a counter, two lists of
 * registrations that become builtin seeds, a list of blocks, and a set of replacement block item
 * names. create passes the seeds, the caller's entries and an anonymous factory to
 * NativeItemDefinitions. The factory builds seeds for entries, hands component tags to each
 * definition along with the caller's block resolver, and finally adds block items and extra tags.
 * The block identifiers also feed BLOCK_NAMES, which backs resolveBlock.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.chunk.blockstate.BlockRegistryNames;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

final class BuiltinItemRegistry {
    /**
     * Static initializers run in textual order, so DATA must stay above BLOCK_NAMES, which reads
     * it. Any IllegalStateException from load surfaces as an ExceptionInInitializerError when the
     * class is first used.
     */
    private static final Data DATA = load();
    private static final BlockRegistryNames BLOCK_NAMES = new BlockRegistryNames(DATA.blocks().stream().map(Block::identifier).collect(Collectors.toUnmodifiableSet()));

    static NativeItemDefinitions<ItemDefinitionProperties> create(final List<ItemEntry> entries, final Function<String, String> resolveBlock) {
        // Seeds are rebuilt from the shared DATA on every create call. seed throws
        // NullPointerException for any registration that BuiltinItemFactories has no definition
        // for.
        final List<NativeItemDefinitions.Seed<ItemDefinitionProperties>> initial = DATA.initial().stream().map(BuiltinItemRegistry::seed).toList();
        final List<NativeItemDefinitions.Seed<ItemDefinitionProperties>> staged = DATA.staged().stream().map(BuiltinItemRegistry::seed).toList();
        return new NativeItemDefinitions<>(new NativeItemDefinitions.Bootstrap<>(DATA.counter(), initial, staged), entries, new NativeItemDefinitions.Factory<>() {
            @Override
            public NativeItemDefinitions.Seed<ItemDefinitionProperties> construct(final ItemVersion version, final String rawName, final short identifier) {
                // If parsing fails, both the key and the identifier fall back to ":". Only
                // DataDriven entries become COMPONENT kind, and every other version is LEGACY.
                final NativeItemName parsed = NativeItemName.parse(rawName, 0);
                final String name = parsed == null ? ":" : parsed.identifier();
                final ItemDefinitionProperties.Kind kind = version == ItemVersion.DataDriven ? ItemDefinitionProperties.Kind.COMPONENT : ItemDefinitionProperties.Kind.LEGACY;
                return new NativeItemDefinitions.Seed<>(name, name, identifier, new ItemDefinitionProperties(name, kind, null, null, false, BaseGameVersion.INVALID));
            }

            @Override
            public void readComponents(final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition, final CompoundTag components) {
                // Component parsing is left to the definition's own properties object, which gets
                // the caller's resolveBlock function unchanged.
                definition.receiver().read(components, resolveBlock);
            }

            @Override
            public void complete(final NativeItemDefinitions<ItemDefinitionProperties>.Builder builder) {
                // Blocks are handled in data order, and air never gets an item. If a definition
                // already holds the block's numeric id, only tags are added: they go to the
                // definition named exactly like the block if there is one, otherwise to the
                // numeric one, and only when that definition is a component item.
                for (final Block block : DATA.blocks()) {
                    if (block.identifier().equals("minecraft:air")) {
                        continue;
                    }
                    final NativeItemDefinitions.Definition<ItemDefinitionProperties> numeric = builder.numeric(block.id());
                    final NativeItemDefinitions.Definition<ItemDefinitionProperties> named = builder.exact(block.identifier());
                    if (numeric != null) {
                        final NativeItemDefinitions.Definition<ItemDefinitionProperties> tagOwner = named != null ? named : numeric;
                        if (tagOwner.receiver().component()) {
                            tagOwner.receiver().addTags(block.tags());
                        }
                        continue;
                    }
                    String name = block.identifier();
                    // A name clash is handled in one of three ways. If the existing definition is
                    // a component replacement block item, the block is skipped. If the block has a
                    // separate item, its numeric id is bound to that definition. Otherwise the
                    // block item is renamed.
                    final NativeItemDefinitions.Definition<ItemDefinitionProperties> existing = builder.lookup(name, 0).definition();
                    if (existing != null) {
                        if (existing.receiver().component() && existing.receiver().blockPlacer().replacementBlockItem()) {
                            continue;
                        }
                        if (block.separateItem()) {
                            builder.bindNumeric(block.id(), existing);
                            if (existing.receiver().component()) {
                                existing.receiver().addTags(block.tags());
                            }
                            continue;
                        }
                        // The rename puts "item." after the namespace, so "minecraft:stone"
                        // becomes "minecraft:item.stone". With no colon, indexOf gives -1 and
                        // "stone" becomes "item.stone".
                        final int separator = name.indexOf(':');
                        name = name.substring(0, separator + 1) + "item." + name.substring(separator + 1);
                    }
                    // If the renamed name is also taken, the block is skipped, so no name is
                    // registered twice.
                    if (builder.lookup(name, 0).definition() != null) {
                        continue;
                    }
                    // SLAB takes priority over DOOR when a block has both flags set. The new
                    // definition uses the block's numeric id and keeps the block identifier as its
                    // block reference.
                    final ItemDefinitionProperties.Kind kind = block.slab() ? ItemDefinitionProperties.Kind.SLAB : block.separateItem() ? ItemDefinitionProperties.Kind.DOOR : ItemDefinitionProperties.Kind.BLOCK;
                    builder.construct(new NativeItemDefinitions.Seed<>(name, name, block.id(), new ItemDefinitionProperties(name, kind, null, block.identifier(), false, block.minimumBaseGameVersion())), name);
                }
                // Extra tags are applied only after every block item exists. Names with no exact
                // definition are ignored.
                BuiltinItemFactories.registeredTags().forEach((name, tags) -> {
                    final NativeItemDefinitions.Definition<ItemDefinitionProperties> definition = builder.exact(name);
                    if (definition != null) {
                        definition.receiver().addTags(tags);
                    }
                });
            }
        }, BuiltinItemAliases::rewrite);
    }

    static String resolveBlock(final String name) {
        return BLOCK_NAMES.resolve(name);
    }

    /**
     * The key can differ from the identifier. The replacement flag is true only for identifiers
     * listed under replacementBlockItems.
     */
    private static NativeItemDefinitions.Seed<ItemDefinitionProperties> seed(final Registration registration) {
        final BuiltinItemFactories.Definition builtin = Objects.requireNonNull(BuiltinItemFactories.get(registration.identifier()), "Missing constructor properties for " + registration.identifier());
        return new NativeItemDefinitions.Seed<>(registration.key(), registration.identifier(), registration.id(), new ItemDefinitionProperties(registration.identifier(), ItemDefinitionProperties.Kind.BUILTIN, builtin, null, DATA.replacements().contains(registration.identifier()), builtin.minimumBaseGameVersion()));
    }

    /**
     * Throws IllegalStateException when the resource is missing, when format is not 1 or protocol
     * is not 2193, when a block identifier repeats, or on an IOException. A missing required field
     * makes Gson's get return null, so the following getAs call fails with NullPointerException.
     */
    private static Data load() {
        final String path = "/assets/viabedrock/data/bedrock/item_registry.json";
        try (final InputStream stream = BuiltinItemRegistry.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing native item registry construction data");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2193) {
                throw new IllegalStateException("Native item registry does not match the target protocol");
            }
            final List<Block> blocks = new ArrayList<>();
            final Set<String> names = new HashSet<>();
            for (final JsonElement value : data.getAsJsonArray("blocks")) {
                final JsonObject block = value.getAsJsonObject();
                final String name = block.get("identifier").getAsString();
                if (!names.add(name)) {
                    throw new IllegalStateException("Duplicate native block factory: " + name);
                }
                // tags is optional and defaults to an empty list. minimumBaseGameVersion is
                // optional and defaults to BaseGameVersion.INVALID.
                final List<String> tags = block.has("tags") ? block.getAsJsonArray("tags").asList().stream().map(tag -> tag.getAsString()).toList() : List.of();
                blocks.add(new Block(name, block.get("id").getAsInt(), block.get("separateItem").getAsBoolean(), block.get("slab").getAsBoolean(), tags, block.has("minimumBaseGameVersion") ? BaseGameVersion.parse(block.get("minimumBaseGameVersion").getAsString()) : BaseGameVersion.INVALID));
            }
            final Set<String> replacements = new HashSet<>();
            data.getAsJsonArray("replacementBlockItems").forEach(value -> replacements.add(value.getAsString()));
            // Immutable copies keep the shared DATA from being changed by any caller of create.
            return new Data(data.get("counter").getAsInt(), registrations(data.getAsJsonArray("initial")), registrations(data.getAsJsonArray("staged")), List.copyOf(blocks), Set.copyOf(replacements));
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native item registry construction data", error);
        }
    }

    private static List<Registration> registrations(final JsonArray values) {
        final List<Registration> result = new ArrayList<>();
        for (final JsonElement value : values) {
            final JsonObject registration = value.getAsJsonObject();
            final String name = registration.get("identifier").getAsString();
            // key is optional and defaults to the identifier.
            result.add(new Registration(registration.has("key") ? registration.get("key").getAsString() : name, name, registration.get("id").getAsInt()));
        }
        return List.copyOf(result);
    }

    private BuiltinItemRegistry() {
    }

    private record Registration(String key, String identifier, int id) {
    }

    private record Block(String identifier, int id, boolean separateItem, boolean slab, List<String> tags, BaseGameVersion minimumBaseGameVersion) {
    }

    /**
     * counter is passed unchanged to the NativeItemDefinitions bootstrap. The initial and staged
     * lists keep their order from the file.
     */
    private record Data(int counter, List<Registration> initial, List<Registration> staged, List<Block> blocks, Set<String> replacements) {
    }
}
