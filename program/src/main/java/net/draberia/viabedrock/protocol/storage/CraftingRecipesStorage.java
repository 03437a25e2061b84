package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Las recetas de crafteo ya traducidas, indexadas para encontrar la que sale de
 * una rejilla concreta.
 * <p>
 * Las recetas sin etiquetas se agrupan por los identificadores de sus
 * ingredientes; las que tienen etiquetas van en una lista aparte.
 */
public class CraftingRecipesStorage extends StoredObject {

    /** Variantes que indican que cualquier variante sirve. */
    private static final int COMODIN_MENOS_UNO = -1;
    public static final int CUALQUIER_VARIANTE = 32767;

    /** Identificador de un ingrediente que no se pudo traducir. Las recetas que lo usan no se indexan. */
    public static final int DESCONOCIDO = Integer.MIN_VALUE;

    /**
     * Un hueco de una receta.
     *
     * @param admitidos los identificadores que sirven. Vacio, o con un {@code 0}
     *                  delante, significa que el hueco debe quedar vacio.
     * @param variante  la variante que exige la receta, o {@code -1}/{@code 32767} si
     *                  le da igual.
     */
    public record Ingrediente(int[] admitidos, int variante) {

        /** ¿Es un hueco que debe quedar vacio? */
        public boolean vacio() {
            // Only the first identifier decides emptiness, so {0, 5} counts as an empty slot.
            return admitidos.length == 0 || admitidos[0] == 0;
        }

        /** ¿Sirve mas de un identificador? Entonces es una etiqueta. */
        public boolean esEtiqueta() {
            // A single identifier is never a tag, even if it is 0.
            return admitidos.length > 1;
        }
    }

    /** Una receta registrada: las de forma se comparan en orden, las sin forma en cualquier orden. */
    private record Entrada(boolean conForma, int ancho, int alto, Ingrediente[] ingredientes, Receta receta) {
    }

    /** El id de red de la receta y el objeto que produce. */
    public record Receta(int idDeRed, BedrockItem resultado) {

        /** Al menos uno, aunque el resultado diga 0. */
        public int cantidadResultante() {
            return Math.max(1, this.resultado.amount());
        }
    }

    /*
     * Recetas sin etiquetas, agrupadas por la lista ordenada de los identificadores
     * de sus ingredientes. Las que tienen etiquetas van aparte.
     */
    private final Map<String, List<Entrada>> porIdentificadores = new HashMap<>();
    private final List<Entrada> conEtiquetas = new ArrayList<>();
    private int indexadas;
    private int sinTraducir;

    public CraftingRecipesStorage(final UserConnection user) {
        super(user);
    }

    public void limpiar() {
        this.porIdentificadores.clear();
        this.conEtiquetas.clear();
        this.indexadas = 0;
        this.sinTraducir = 0;
    }

    /** Una receta con forma: los ingredientes ocupan un rectangulo de ancho por alto, fila a fila. */
    public void registrarConForma(final int ancho, final int alto, final Ingrediente[] ingredientes, final int idDeRed, final BedrockItem resultado) {
        this.registrar(new Entrada(true, ancho, alto, ingredientes, new Receta(idDeRed, resultado)));
    }

    /** Una sin forma: ingredientes sueltos, en cualquier lado. */
    public void registrarSinForma(final Ingrediente[] ingredientes, final int idDeRed, final BedrockItem resultado) {
        this.registrar(new Entrada(false, 0, 0, ingredientes, new Receta(idDeRed, resultado)));
    }

    private void registrar(final Entrada entrada) {
        boolean tieneEtiquetas = false;
        for (final Ingrediente ingrediente : entrada.ingredientes()) {
            // Only a single-identifier ingredient equal to DESCONOCIDO discards the recipe. A tag
            // that merely contains it is still indexed. Returning here skips indexadas, so
            // indexadas plus sinTraducir equals the registrations since the last limpiar.
            if (ingrediente.admitidos().length == 1 && ingrediente.admitidos()[0] == DESCONOCIDO) {
                this.sinTraducir++; // Tiene un ingrediente sin traducir: se cuenta y no se indexa.
                return;
            }
            if (ingrediente.esEtiqueta()) {
                tieneEtiquetas = true;
            }
        }

        if (tieneEtiquetas) {
            this.conEtiquetas.add(entrada);
        } else {
            // This key must equal the one buscar builds from the grid's identifiers for the same
            // items. Untagged ingredients have at most one identifier, so the first one is all of
            // it.
            this.porIdentificadores.computeIfAbsent(claveGruesa(entrada.ingredientes()), c -> new ArrayList<>()).add(entrada);
        }
        this.indexadas++;
    }

    /**
     * ¿Con esta rejilla, que sale?
     *
     * @param rejilla un ingrediente por casilla (ver {@link #ingrediente(int, int)}), fila a fila,
     *                con identificador {@code 0} si esta vacia.
     * @param lado    el lado de la rejilla cuadrada.
     * @return la receta que encaja, o {@code null} si no hay ninguna.
     */
    public Receta buscar(final long[] rejilla, final int lado) {
        // Empty cells are dropped here, so a grid with nothing in it returns before cropping or
        // any lookup.
        final long[] presentes = soloOcupados(rejilla);
        if (presentes.length == 0) {
            return null;
        }

        // The grid must hold at least lado * lado cells, read row by row, or cropping indexes past
        // its end.
        final Recorte recorte = recortar(rejilla, lado);

        // Primero las recetas sin etiquetas con los mismos identificadores.
        final List<Entrada> porId = this.porIdentificadores.get(claveGruesa(presentes));
        if (porId != null) {
            final Receta receta = probar(porId, rejilla, presentes, recorte);
            if (receta != null) {
                return receta;
            }
        }

        // Luego las recetas con etiquetas.
        return probar(this.conEtiquetas, rejilla, presentes, recorte);
    }

    private static Receta probar(final List<Entrada> candidatas, final long[] rejilla, final long[] presentes, final Recorte recorte) {
        for (final Entrada candidata : candidatas) {
            if (candidata.conForma()) {
                // Shaped recipes are compared against the cropped grid, so the same pattern
                // matches wherever it sits. A 2x1 recipe placed in the bottom row of a 3x3 grid
                // crops to ancho 2, alto 1.
                if (recorte != null && recorte.ancho() == candidata.ancho() && recorte.alto() == candidata.alto() && encajaEnOrden(recorte.ingredientes(), candidata.ingredientes())) {
                    return candidata.receta();
                }
            } else if (encajaSinOrden(presentes, candidata.ingredientes())) {
                return candidata.receta();
            }
        }
        return null;
    }

    /** Cuantas recetas se indexaron. */
    public int indexadas() {
        return this.indexadas;
    }

    /** Cuantas recetas se descartaron por tener ingredientes sin traducir. */
    public int sinTraducir() {
        return this.sinTraducir;
    }

    /** ¿Sirve lo que hay en este hueco para este ingrediente? */
    private static boolean sirve(final long enRejilla, final Ingrediente ingrediente) {
        boolean admitido = false;
        for (final int id : ingrediente.admitidos()) {
            if (id == identificador(enRejilla)) {
                admitido = true;
                break;
            }
        }
        if (!admitido) {
            return false;
        }

        final int exigida = ingrediente.variante();
        // Both -1 and 32767 accept any variant.
        if (exigida == COMODIN_MENOS_UNO || exigida == CUALQUIER_VARIANTE) {
            return true;
        }
        return exigida == variante(enRejilla);
    }

    /*
     * Que cada ingrediente caiga en su punto: un hueco vacio donde la receta pide
     * un hueco vacio, y algo que sirva en cada sitio donde pide un ingrediente.
     */
    private static boolean encajaEnOrden(final long[] rejilla, final Ingrediente[] ingredientes) {
        if (rejilla.length != ingredientes.length) {
            return false;
        }
        for (int i = 0; i < rejilla.length; i++) {
            // A cell is empty by identifier alone. Identifier 0 with a nonzero variant still
            // counts as empty.
            final boolean huecoVacio = identificador(rejilla[i]) == 0;
            if (huecoVacio != ingredientes[i].vacio()) {
                return false;
            }
            if (!huecoVacio && !sirve(rejilla[i], ingredientes[i])) {
                return false;
            }
        }
        return true;
    }

    /*
     * Lo mismo, pero sin mirar donde cae: cada ingrediente de la rejilla se empareja
     * con el primer ingrediente libre de la receta que le sirva, y todos tienen que
     * quedar emparejados.
     */
    private static boolean encajaSinOrden(final long[] presentes, final Ingrediente[] ingredientes) {
        final List<Ingrediente> pendientes = new ArrayList<>(ingredientes.length);
        for (final Ingrediente ingrediente : ingredientes) {
            if (!ingrediente.vacio()) {
                pendientes.add(ingrediente);
            }
        }
        // Counts must match exactly, so an extra item in the grid rejects the recipe.
        if (presentes.length != pendientes.size()) {
            return false;
        }

        final boolean[] usados = new boolean[pendientes.size()];
        for (final long enRejilla : presentes) {
            boolean encontrado = false;
            // Pairing is greedy with no backtracking. Each grid item takes the first free
            // ingredient that accepts it, so when tags overlap the outcome depends on ingredient
            // order.
            for (int i = 0; i < pendientes.size() && !encontrado; i++) {
                if (!usados[i] && sirve(enRejilla, pendientes.get(i))) {
                    usados[i] = true;
                    encontrado = true;
                }
            }
            if (!encontrado) {
                return false;
            }
        }
        return true;
    }

    /*
     * Ingrediente empaquetado en un long: el identificador en los 32 bits altos y la
     * variante en los 32 bajos.
     */
    public static long ingrediente(final int identificador, final int variante) {
        // The mask stops a negative variant from sign-extending over the identifier.
        // ingrediente(5, -1) gives 0x00000005FFFFFFFF, which unpacks back to 5 and -1.
        return ((long) identificador << 32) | (variante & 0xFFFFFFFFL);
    }

    public static int identificador(final long ingrediente) {
        return (int) (ingrediente >> 32);
    }

    private static int variante(final long ingrediente) {
        // The cast keeps the low 32 bits, so -1 and 32767 come back unchanged.
        return (int) ingrediente;
    }

    /**
     * The first pass counts and the second fills. Occupied cells keep their grid order.
     */
    private static long[] soloOcupados(final long[] ingredientes) {
        int cuantos = 0;
        for (final long ingrediente : ingredientes) {
            if (identificador(ingrediente) != 0) {
                cuantos++;
            }
        }

        final long[] ocupados = new long[cuantos];
        int i = 0;
        for (final long ingrediente : ingredientes) {
            if (identificador(ingrediente) != 0) {
                ocupados[i++] = ingrediente;
            }
        }
        return ocupados;
    }

    private static String claveGruesa(final long[] ingredientes) {
        final long[] ocupados = soloOcupados(ingredientes);
        final int[] ids = new int[ocupados.length];
        for (int i = 0; i < ocupados.length; i++) {
            ids[i] = identificador(ocupados[i]);
        }
        return unir(ids);
    }

    private static String claveGruesa(final Ingrediente[] ingredientes) {
        int cuantos = 0;
        for (final Ingrediente ingrediente : ingredientes) {
            if (!ingrediente.vacio()) {
                cuantos++;
            }
        }

        final int[] ids = new int[cuantos];
        int i = 0;
        for (final Ingrediente ingrediente : ingredientes) {
            if (!ingrediente.vacio()) {
                ids[i++] = ingrediente.admitidos()[0];
            }
        }
        return unir(ids);
    }

    // Clave que no depende del orden: los identificadores ordenados y separados por comas.
    private static String unir(final int[] ids) {
        // This sorts the given array in place. Both callers pass a freshly built array. Ids {5, 3,
        // 5} give "3,5,5,", the same for any order.
        Arrays.sort(ids);
        final StringBuilder sb = new StringBuilder();
        for (final int id : ids) {
            sb.append(id).append(',');
        }
        return sb.toString();
    }

    // La rejilla sin los bordes vacios.
    private record Recorte(int ancho, int alto, long[] ingredientes) {
    }

    /**
     * minX and minY start at lado and maxX and maxY at -1, so any occupied cell moves them. maxX
     * still at -1 means the grid is empty.
     */
    private static Recorte recortar(final long[] rejilla, final int lado) {
        int minX = lado;
        int minY = lado;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                if (identificador(rejilla[y * lado + x]) != 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        if (maxX < 0) {
            return null;
        }

        final int ancho = maxX - minX + 1;
        final int alto = maxY - minY + 1;
        // The box includes empty cells inside it. Occupied cells at (1,0) and (2,1) of a 3x3 grid
        // give ancho 2, alto 2 and four cells, two of them empty.
        final long[] recortada = new long[ancho * alto];
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                recortada[y * ancho + x] = rejilla[(y + minY) * lado + (x + minX)];
            }
        }
        return new Recorte(ancho, alto, recortada);
    }
}
