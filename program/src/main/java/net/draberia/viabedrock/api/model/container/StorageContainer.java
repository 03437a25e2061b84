/*
 * A plain fixed-size container: every argument goes straight to Container, and nothing is
 * overridden.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;

// Contenedor de tamaño fijo sin comportamiento propio
public class StorageContainer extends Container {

    /**
     * size and validBlockTags are forwarded to Container unchanged, along with the rest.
     */
    public StorageContainer(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition position, final int size, final String... validBlockTags) {
        super(user, containerId, type, title, position, size, validBlockTags);
    }

}
