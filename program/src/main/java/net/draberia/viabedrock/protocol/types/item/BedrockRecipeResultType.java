/*
 * Decodes a clientbound Bedrock recipe result item and checks the bounds of its fields before
 * passing them to a RecipeResultContext. Encoding is refused.
 */
package net.draberia.viabedrock.protocol.types.item;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class BedrockRecipeResultType extends Type<BedrockItem> {

    private final int blockingId;
    private final RecipeResultContext context;

    public BedrockRecipeResultType(final int blockingId, final RecipeResultContext context) {
        super(BedrockItem.class);
        this.blockingId = blockingId;
        this.context = context;
    }

    @Override
    public BedrockItem read(final ByteBuf buffer) {
        final int id = BedrockTypes.VAR_INT.read(buffer);
        // An id outside the signed short range aborts the whole read with
        // IllegalArgumentException.
        if (id < Short.MIN_VALUE || id > Short.MAX_VALUE) throw new IllegalArgumentException("Recipe result Item IDs must fit a signed short");
        // The little-endian short count is clamped into 1..64 before the byte cast, so 0 becomes 1
        // and 100 becomes 64.
        final byte amount = (byte) Math.clamp(buffer.readShortLE(), 1, 64);
        final int metadata = BedrockTypes.UNSIGNED_VAR_INT.read(buffer);
        if (metadata < 0 || metadata > Short.MAX_VALUE) throw new IllegalArgumentException("Recipe result auxiliary values must be between zero and 32767");
        final int runtimeId = BedrockTypes.VAR_INT.read(buffer);
        // The user-data slice is consumed before the empty-id check, so ids 0 and -1 still leave
        // the buffer positioned past this item.
        final ByteBuf userData = buffer.readSlice(BedrockTypes.UNSIGNED_VAR_INT.read(buffer));
        if (id == 0 || id == -1) return BedrockItem.empty();
        final BedrockItem item = this.context.createRecipeResult(id, (short) metadata, amount, runtimeId);
        // User data is parsed only into a non-empty item, using the blocking id given to the
        // constructor.
        if (!item.isEmpty()) BedrockItemType.readUserData(userData, item, this.blockingId);
        return item;
    }

    @Override
    public void write(final ByteBuf buffer, final BedrockItem value) {
        throw new UnsupportedOperationException("Recipe results are clientbound-only");
    }

}
