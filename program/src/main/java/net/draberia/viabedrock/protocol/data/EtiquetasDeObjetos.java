/*
 * Loads a table of tag names to item names once, during class initialization, from a UTF-8 text
 * resource on the classpath, and turns a tag into the numeric ids that a caller-supplied
 * name-to-id map knows. `cargar` fills `ETIQUETAS` and `objetosDeLaEtiqueta` only reads it. If the
 * resource is missing or cannot be read, the table stays empty or partly filled, and lookups of
 * tags it lacks return an empty array.
 */
package net.draberia.viabedrock.protocol.data;

import com.google.common.collect.BiMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;

/**
 * Etiquetas de objeto leídas de un fichero de recursos, una por línea con la forma
 * {@code etiqueta=objeto1,objeto2,...}.
 */
public class EtiquetasDeObjetos {

    private static final String FICHERO = "assets/viabedrock/data/bedrock/etiquetas_de_objetos.txt";

    /**
     * Filled by `cargar` during class initialization. After a read failure it keeps whatever lines
     * were read before the error.
     */
    private static final Map<String, List<String>> ETIQUETAS = cargar();

    private static Map<String, List<String>> cargar() {
        final Map<String, List<String>> etiquetas = new HashMap<>();
        try (final InputStream is = EtiquetasDeObjetos.class.getClassLoader().getResourceAsStream(FICHERO)) {
            if (is == null) {
                ViaBedrock.getPlatform().getLogger().warning("No se encontro " + FICHERO + "; las recetas por etiqueta no se podran craftear");
                return etiquetas;
            }
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String linea;
                while ((linea = reader.readLine()) != null) {
                    linea = linea.trim();
                    // Lines are trimmed before the checks, so indented comments and blank lines
                    // are skipped too.
                    if (linea.isEmpty() || linea.charAt(0) == '#') continue;
                    final int igual = linea.indexOf('=');
                    // A result of -1 (no '=') or 0 (empty tag) drops the line. For example,
                    // "planks=oak_planks,spruce_planks" maps "planks" to two names. Names are not
                    // trimmed after the split, and a repeated tag replaces the earlier line.
                    if (igual <= 0) continue;
                    etiquetas.put(linea.substring(0, igual), List.of(linea.substring(igual + 1).split(",")));
                }
            }
        } catch (IOException e) {
            ViaBedrock.getPlatform().getLogger().log(Level.SEVERE, "Fallo al leer " + FICHERO, e);
        }
        return etiquetas;
    }

    /**
     * Returns ids in the order the names are listed, and keeps duplicates. Names missing from
     * `items` are dropped, and an unknown tag gives an empty array rather than null.
     */
    public static int[] objetosDeLaEtiqueta(final String etiqueta, final BiMap<String, Integer> items) {
        final List<String> nombres = ETIQUETAS.get(etiqueta);
        if (nombres == null) {
            return new int[0];
        }
        final List<Integer> encontrados = new ArrayList<>(nombres.size());
        for (String nombre : nombres) {
            final Integer id = items.get(nombre);
            if (id != null) {
                encontrados.add(id);
            }
        }
        final int[] admitidos = new int[encontrados.size()];
        for (int i = 0; i < admitidos.length; i++) {
            admitidos[i] = encontrados.get(i);
        }
        return admitidos;
    }

}
