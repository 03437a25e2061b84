/*
 * Either a varint registry id or a string identifier; writing through Ops emits an identifier
 * whichever side is present.
 */
package com.viaversion.viaversion.api.type.types.misc;

import com.viaversion.viaversion.api.minecraft.RegistryKey;
import com.viaversion.viaversion.api.minecraft.codec.Ops;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.EitherType;
import com.viaversion.viaversion.util.Either;
import com.viaversion.viaversion.util.Key;

public final class SynchronizedRegistryEitherType extends EitherType<Integer, String> {

    private final RegistryKey registryKey;

    public SynchronizedRegistryEitherType(final RegistryKey registryKey) {
        super(Types.VAR_INT, Types.STRING);
        this.registryKey = registryKey;
    }

    @Override
    public void write(final Ops ops, final Either<Integer, String> value) {
        if (value.isLeft()) {
            // A numeric id is resolved to its Key through the registry access of the Ops context,
            // looked up by this type's registry name as a string.
            final Key key = ops.context().registryAccess().registryKey(registryKey.registry().toString(), value.left());
            Types.IDENTIFIER.write(ops, key);
        } else {
            Types.IDENTIFIER.write(ops, Key.of(value.right()));
        }
    }
}
