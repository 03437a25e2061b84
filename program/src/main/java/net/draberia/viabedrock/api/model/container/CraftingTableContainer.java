package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

// Ventana de Java:
//   0      resultado
//   1-9    la rejilla 3x3
//   10-36  inventario principal (9-35 del inventario)
//   37-45  barra rápida (0-8 del inventario)
// La rejilla de Bedrock va guardada aparte, en el HUD.
public class CraftingTableContainer extends Container {

    private static final int PRIMER_HUECO = 32; // los huecos de la mesa en el HUD

    public CraftingTableContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        // Size 0 because ubicar never points at this container. Grid items sit in the HUD and the
        // rest in the player inventory.
        super(user, containerId, ContainerType.WORKBENCH, title, position, 0, "crafting_table");
    }

    @Override
    protected int tieneRejilla() {
        // 3 matches the 3x3 grid in the layout above.
        return 3;
    }

    @Override
    protected Ubicacion ubicar(final int javaSlot) {
        final InventoryTracker inventoryTracker = user.get(InventoryTracker.class);
        if (javaSlot >= 1 && javaSlot <= 9) { // la rejilla va al HUD, no a este contenedor
            // Java grid slots 1..9 map to HUD slots 32..40. For example, slot 5 goes to 36.
            return new Ubicacion(inventoryTracker.getHudContainer(), 13, PRIMER_HUECO + javaSlot - 1);
        }
        final Container inventario = inventoryTracker.getInventoryContainer();
        if (javaSlot >= 10 && javaSlot <= 36) { // inventario principal
            // Java slots 10..36 map to inventory slots 9..35.
            return new Ubicacion(inventario, 12, javaSlot - 1);
        }
        if (javaSlot >= 37 && javaSlot <= 45) { // barra rápida
            // Java slots 37..45 map to inventory slots 0..8.
            return new Ubicacion(inventario, 12, javaSlot - 37);
        }
        return null; // el resultado y las ranuras fuera de rango no tienen ubicación
    }

    @Override
    public Item[] getJavaItems() {
        final InventoryTracker inventoryTracker = user.get(InventoryTracker.class);
        final Item[] inventario = user.get(ItemRewriter.class).javaItems(inventoryTracker.getInventoryContainer().getItems());
        final Container hud = inventoryTracker.getHudContainer();

        // One array for the whole 46-slot window, laid out as in the header comment.
        final Item[] ventana = StructuredItem.emptyArray(46);
        for (int i = 0; i < 9; i++) {
            ventana[1 + i] = hud.getJavaItem(PRIMER_HUECO + i); // la rejilla
        }
        // Assumes the converted inventory holds at least 36 items. Slots 9..35 go to 10..36, and
        // 0..8 go to 37..45.
        System.arraycopy(inventario, 9, ventana, 10, 27); // inventario principal
        System.arraycopy(inventario, 0, ventana, 37, 9);  // barra rápida
        ventana[0] = previsualizarResultado(); // lo que saldría, calculado de la rejilla
        return ventana;
    }

}
