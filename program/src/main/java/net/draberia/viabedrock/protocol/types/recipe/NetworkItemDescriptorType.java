/*
 * Reads and writes a recipe ingredient descriptor. On the wire it is a counted list of string
 * key/value pairs, followed by an auxiliary var int and a count. On read, the recognised keys
 * choose one of four descriptor kinds; on write, a descriptor produces at most one pair. Both
 * directions require the count to be within 0..64 and throw IllegalArgumentException otherwise.
 */
package net.draberia.viabedrock.protocol.types.recipe;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MolangVersion;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class NetworkItemDescriptorType extends Type<ItemDescriptor> {

    public NetworkItemDescriptorType() {
        super(ItemDescriptor.class);
    }

    @Override
    public ItemDescriptor read(final ByteBuf buffer) {
        // The count is widened to an unsigned long, so a var int beyond the signed int range still
        // runs the loop for its full length instead of skipping it.
        final long fields = Integer.toUnsignedLong(BedrockTypes.UNSIGNED_VAR_INT.read(buffer));
        String expression = null;
        String name = null;
        String tag = null;
        for (long field = 0; field < fields; field++) {
            final String key = BedrockTypes.STRING.read(buffer);
            final String value = BedrockTypes.STRING.read(buffer);
            // Unknown keys are read and ignored; if a key repeats, its last value wins.
            switch (key) {
                case "tags" -> expression = value;
                case "name" -> name = value;
                case "item_tag" -> tag = value;
            }
        }
        // The auxiliary value is always consumed, but only name descriptors use it.
        final int auxiliary = BedrockTypes.VAR_INT.read(buffer);

        final ItemDescriptor descriptor;
        // Precedence is tags, then name, then item_tag; if none is present the result is
        // InvalidDescriptor. Molang descriptors always receive the latest version.
        if (expression != null) {
            descriptor = new ItemDescriptor.MolangDescriptor(expression, MolangVersion.Latest.getValue());
        } else if (name != null) {
            descriptor = new ItemDescriptor.ItemNameDescriptor(name, auxiliary);
        } else if (tag != null) {
            descriptor = new ItemDescriptor.ItemTagDescriptor(tag);
        } else {
            descriptor = new ItemDescriptor.InvalidDescriptor();
        }
        final int amount = BedrockTypes.VAR_INT.read(buffer);
        validateAmount(amount);
        return descriptor.withAmount(amount);
    }

    @Override
    public void write(final ByteBuf buffer, final ItemDescriptor value) {
        validateAmount(value.amount());
        // Only latest-version Molang can be written, which matches what read produces.
        if (value instanceof final ItemDescriptor.MolangDescriptor molang && molang.molangVersion() != MolangVersion.Latest.getValue()) {
            throw new IllegalArgumentException("CraftingData uses the current Molang version");
        }
        // InvalidDescriptor writes a pair count of zero; every other descriptor declares one pair.
        BedrockTypes.UNSIGNED_VAR_INT.write(buffer, value instanceof ItemDescriptor.InvalidDescriptor ? 0 : 1);
        switch (value.getType()) {
            case ITEM_NAME -> {
                BedrockTypes.STRING.write(buffer, "name");
                BedrockTypes.STRING.write(buffer, ((ItemDescriptor.ItemNameDescriptor) value).fullName());
            }
            case MOLANG -> {
                BedrockTypes.STRING.write(buffer, "tags");
                BedrockTypes.STRING.write(buffer, ((ItemDescriptor.MolangDescriptor) value).tagExpression());
            }
            case ITEM_TAG -> {
                BedrockTypes.STRING.write(buffer, "item_tag");
                BedrockTypes.STRING.write(buffer, ((ItemDescriptor.ItemTagDescriptor) value).itemTag());
            }
        }
        // Every descriptor other than a named one writes the fixed auxiliary value 0x7FFF.
        BedrockTypes.VAR_INT.write(buffer, value instanceof final ItemDescriptor.ItemNameDescriptor named ? named.auxValue() : 0x7FFF);
        BedrockTypes.VAR_INT.write(buffer, value.amount());
    }

    private static void validateAmount(final int amount) {
        if (amount < 0 || amount > 64) {
            throw new IllegalArgumentException("CraftingData ingredient counts must be between zero and 64");
        }
    }

}
