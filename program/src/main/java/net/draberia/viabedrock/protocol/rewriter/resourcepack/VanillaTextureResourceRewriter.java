/*
 * Copies PNG textures from the server's Bedrock packs to Java vanilla texture paths, but only for
 * names found in a classpath list of Java textures. Static initialization fills the folder map and
 * then loads that list. `submitTasks` queues `portarTexturas`, which walks the packs from bottom
 * to top and goes through each mapped folder recursively. It translates each name with
 * `traducirNombre`, trying the exact name, the base name, an alias, then word reorderings, copies
 * matches under `assets/minecraft/textures`, and adds an animation `.mcmeta` when the image is a
 * vertical strip. A higher pack's file is copied after a lower pack's file for the same
 * destination.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Porta las texturas vanilla que sirven los packs del servidor, traduciendo los nombres
 * de Bedrock a los nombres de textura que usa el cliente de Java.
 */
public class VanillaTextureResourceRewriter implements ResourcePackRewriter.Rewriter {

    /** Lista de nombres de textura Java (carpeta/nombre, sin extensión), uno por línea. */
    private static final String LISTA_JAVA = "assets/viabedrock/data/java/texturas_vanilla.txt";

    /** Carpeta Bedrock → carpeta Java dentro de textures/. */
    private static final Map<String, String> CARPETAS = new LinkedHashMap<>();

    /**
     * Entries have the form "folder/name", for example "block/stone". The set is empty when the
     * list is missing, and then nothing is ported.
     */
    private static final Set<String> NOMBRES_JAVA;

    static {
        CARPETAS.put("textures/blocks/", "block");
        CARPETAS.put("textures/items/", "item");
        CARPETAS.put("textures/painting/", "painting");
        CARPETAS.put("textures/colormap/", "colormap");
        CARPETAS.put("textures/environment/", "environment");
        CARPETAS.put("textures/particle/", "particle");
        // Loaded after `CARPETAS` is filled, inside the same static block.
        NOMBRES_JAVA = cargarNombres();
    }

    private static Set<String> cargarNombres() {
        final Set<String> nombres = new HashSet<>();
        try (final InputStream is = VanillaTextureResourceRewriter.class.getClassLoader().getResourceAsStream(LISTA_JAVA)) {
            if (is == null) {
                ViaBedrock.getPlatform().getLogger().severe("No se encontro " + LISTA_JAVA + ": no se portaran las texturas vanilla del pack");
                return nombres;
            }
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String nombre;
                while ((nombre = reader.readLine()) != null) {
                    nombre = nombre.trim();
                    // Lines are trimmed, and blank lines and lines beginning with '#' are ignored.
                    if (!nombre.isEmpty() && nombre.charAt(0) != '#') {
                        nombres.add(nombre);
                    }
                }
            }
        } catch (IOException e) {
            ViaBedrock.getPlatform().getLogger().log(Level.SEVERE, "Fallo al leer " + LISTA_JAVA, e);
        }
        return nombres;
    }

    @Override
    public void submitTasks(final ResourcePackStorage resourcePackStorage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> portarTexturas(resourcePackStorage));
    }

    private Content portarTexturas(final ResourcePackStorage resourcePackStorage) {
        final Content javaContent = new InMemoryContent();
        // With no Java names nothing could match, so no pack is scanned.
        if (NOMBRES_JAVA.isEmpty()) {
            return javaContent;
        }
        int portadas = 0;
        int sinEquivalente = 0;
        for (ResourcePack pack : resourcePackStorage.getPackStackBottomToTop()) {
            final Content bedrockContent = pack.content();
            for (Map.Entry<String, String> carpeta : CARPETAS.entrySet()) {
                for (String rutaBedrock : bedrockContent.getFilesDeep(carpeta.getKey(), ".png")) {
                    // For example, "textures/blocks/wool_colored_red.png" gives
                    // "wool_colored_red". A file in a subfolder keeps its subpath, such as
                    // "deepslate/x".
                    final String nombreBedrock = rutaBedrock.substring(carpeta.getKey().length(), rutaBedrock.length() - ".png".length());
                    final String nombreJava = traducirNombre(nombreBedrock, carpeta.getValue());
                    if (nombreJava == null) {
                        sinEquivalente++;
                        continue;
                    }
                    // For example, "red_wool" in the "block" folder goes to
                    // "assets/minecraft/textures/block/red_wool.png".
                    final String destino = "assets/minecraft/textures/" + carpeta.getValue() + "/" + nombreJava + ".png";
                    javaContent.copyFrom(bedrockContent, rutaBedrock, destino);
                    // Passes the original Bedrock bytes so their PNG header can be checked for
                    // strip dimensions.
                    escribirAnimacion(javaContent, bedrockContent.get(rutaBedrock), destino);
                    portadas++;
                }
            }
        }
        if (portadas > 0) {
            // The count includes every copy made, so a texture present in two packs counts twice.
            ViaBedrock.getPlatform().getLogger().info("Portadas " + portadas + " texturas del pack del servidor (" + sinEquivalente + " sin equivalente en Java)");
        }
        return javaContent;
    }

    /** Si la imagen es una tira vertical de cuadros, añade un .mcmeta de animación. */
    private void escribirAnimacion(final Content javaContent, final byte[] png, final String destino) {
        final int[] tam = leerTamano(png);
        if (tam == null) {
            return;
        }
        final int ancho = tam[0];
        final int alto = tam[1];
        // 16x64 passes (64 > 16 and 64 % 16 == 0) and gets an empty animation object. 16x16 and
        // 16x40 do not. The `ancho > 0` check prevents a modulo by zero.
        if (ancho > 0 && alto > ancho && alto % ancho == 0) {
            final JsonObject animacion = new JsonObject();
            animacion.add("animation", new JsonObject());
            javaContent.putJson(destino + ".mcmeta", animacion);
        }
    }

    /** Ancho y alto de la cabecera IHDR, o {@code null} si los bytes no la tienen. */
    private int[] leerTamano(final byte[] png) {
        // In a PNG, the 8-byte signature and the 4-byte chunk length come first, so the IHDR type
        // sits at bytes 12–15, the width at 16–19 and the height at 20–23. The signature itself is
        // not checked.
        if (png == null || png.length < 24 || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            return null;
        }
        // Big-endian assembly. The `& 0xFF` masks stop negative bytes from sign-extending into the
        // higher bits.
        final int ancho = (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16 | (png[18] & 0xFF) << 8 | (png[19] & 0xFF);
        final int alto = (png[20] & 0xFF) << 24 | (png[21] & 0xFF) << 16 | (png[22] & 0xFF) << 8 | (png[23] & 0xFF);
        return new int[]{ancho, alto};
    }

    /**
     * El nombre Java de la textura Bedrock, o {@code null}. Prueba el nombre con sus
     * carpetas, el nombre base y su alias; después, todos los órdenes de las palabras del
     * nombre base. Si encaja más de uno no se sabe cuál es y no se arriesga.
     */
    private String traducirNombre(final String nombreBedrock, final String carpetaJava) {
        // If there is no '/', `lastIndexOf` gives -1 and the whole name is used.
        final String base = nombreBedrock.substring(nombreBedrock.lastIndexOf('/') + 1);
        // Tried in this order: full subpath, base name, then alias. `alias` may return null, hence
        // the null check.
        for (String candidato : new String[]{nombreBedrock, base, alias(base)}) {
            if (candidato != null && NOMBRES_JAVA.contains(carpetaJava + "/" + candidato)) {
                return candidato;
            }
        }
        final String[] palabras = base.split("_");
        // A single word has no other order, and it was already tried as the base. Five words mean
        // 120 orders, and the count grows factorially beyond that.
        if (palabras.length < 2 || palabras.length > 5) {
            return null;
        }
        final Set<String> aciertos = new HashSet<>();
        permutar(palabras, 0, carpetaJava, aciertos);
        // Example: "log_oak" gives [log, oak]. If only "block/oak_log" is listed, the result is
        // "oak_log". If two different orders were both listed, the result is null. Repeated words
        // produce the same candidate more than once, and the set absorbs those duplicates.
        return aciertos.size() == 1 ? aciertos.iterator().next() : null;
    }

    /**
     * Swap-based recursion: position `desde` takes each remaining word in turn, and the second
     * swap restores the array. Every order is visited, including the original one, and `palabras`
     * is unchanged when the call returns.
     */
    private void permutar(final String[] palabras, final int desde, final String carpetaJava, final Set<String> aciertos) {
        if (desde == palabras.length) {
            final String candidato = String.join("_", palabras);
            if (NOMBRES_JAVA.contains(carpetaJava + "/" + candidato)) {
                aciertos.add(candidato);
            }
            return;
        }
        for (int i = desde; i < palabras.length; i++) {
            intercambiar(palabras, desde, i);
            permutar(palabras, desde + 1, carpetaJava, aciertos);
            intercambiar(palabras, desde, i);
        }
    }

    private void intercambiar(final String[] palabras, final int a, final int b) {
        final String tmp = palabras[a];
        palabras[a] = palabras[b];
        palabras[b] = tmp;
    }

    /** Lo que Bedrock nombra de una forma y Java de otra, o {@code null}. */
    private static String alias(final String base) {
        // For example, "wool_colored_red" becomes "red_wool", and "hardened_clay_stained_blue"
        // becomes "blue_terracotta".
        if (base.startsWith("wool_colored_")) {
            return base.substring("wool_colored_".length()) + "_wool";
        }
        if (base.startsWith("hardened_clay_stained_")) {
            return base.substring("hardened_clay_stained_".length()) + "_terracotta";
        }
        // Fixed one-to-one renames. Any other base has no alias.
        switch (base) {
            case "hardened_clay":
                return "terracotta";
            case "grass_side":
                return "grass_block_side";
            case "grass_top":
                return "grass_block_top";
            case "grass_bottom":
                return "dirt";
            case "sign":
                return "oak_sign";
            default:
                return null;
        }
    }
}
