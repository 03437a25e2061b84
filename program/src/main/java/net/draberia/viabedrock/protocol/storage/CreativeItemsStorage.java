package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntOpenHashMap;

/**
 * Para cada item de Java, el numero de la entrada del inventario creativo que lo trae.
 */
public class CreativeItemsStorage extends StoredObject {

    /**
     * La primera entrada registrada para cada item. Sin sobreescribir: si se repite
     * un item, se queda la primera.
     */
    private final Int2IntMap entradaPorItemDeJava = new Int2IntOpenHashMap();

    public CreativeItemsStorage(final UserConnection user) {
        super(user);
        // A missing item returns -1. A registered entry number of -1 would look the same as no
        // entry.
        this.entradaPorItemDeJava.defaultReturnValue(-1);
    }

    /**
     * @param itemDeJava      el identificador del item en Java
     * @param numeroDeEntrada el numero de la entrada del inventario creativo
     */
    public void registrar(final int itemDeJava, final int numeroDeEntrada) {
        // Los identificadores 0 o negativos no se registran.
        if (itemDeJava <= 0) {
            return;
        }
        // An explicit check keeps the first entry registered for an item. A plain put would keep
        // the last.
        if (!this.entradaPorItemDeJava.containsKey(itemDeJava)) {
            this.entradaPorItemDeJava.put(itemDeJava, numeroDeEntrada);
        }
    }

    public void limpiar() {
        this.entradaPorItemDeJava.clear();
    }

    /**
     * @return el numero de entrada del inventario creativo para este item, o
     *         {@code -1} si no hay ninguna.
     */
    public int numeroDeEntrada(final int itemDeJava) {
        return this.entradaPorItemDeJava.get(itemDeJava);
    }

    /** Cuantos items hay registrados. */
    public int tamano() {
        return this.entradaPorItemDeJava.size();
    }
}
