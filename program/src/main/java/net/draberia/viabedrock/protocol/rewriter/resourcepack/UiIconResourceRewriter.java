package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Convierte los iconos de textures/ui/ de los packs Bedrock en glifos de una fuente
 * bitmap Java propia, y añade a esa fuente el logo del marcador si el pack lo define.
 */
public class UiIconResourceRewriter implements ResourcePackRewriter.Rewriter {

    /** Clave en los datos del convertidor del mapa ruta Bedrock del icono → glifo. */
    public static final String CLAVE_ICONOS = "viabedrock:iconos_ui";

    /** Fuente Java que contiene los glifos de los iconos. */
    public static final String FUENTE = "viabedrock:iconos_ui";

    /** Clave en los datos del convertidor del mapa textura del logo del marcador → glifo. */
    public static final String CLAVE_LOGOS_MARCADOR = "viabedrock:logos_marcador";

    private static final String UI_MARCADOR = "uida/src/scoreboard_ui/scoreboard_ui.json";
    private static final String CARPETA_BEDROCK = "textures/ui/";
    private static final int PRIMER_GLIFO = 0xE000;
    private static final int ALTO = 10;
    private static final int LINEA_BASE = 8;

    /** Texto entre comillas simples. */
    private static final Pattern CENTINELA = Pattern.compile("'([^']+)'");

    /** Lado máximo en píxeles de una imagen del atlas; las mayores se reducen. */
    private static final int LADO_MAXIMO = 240;

    @Override
    public void submitTasks(final ResourcePackStorage resourcePackStorage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> convertirIconos(resourcePackStorage));
    }

    private Content convertirIconos(final ResourcePackStorage resourcePackStorage) {
        final Content javaContent = new InMemoryContent();
        final JsonArray providers = new JsonArray();
        final Map<String, String> iconos = new HashMap<>();
        final Map<String, String> logos = new HashMap<>();
        int siguienteGlifo = PRIMER_GLIFO;
        // Del pack de arriba abajo: el primero que defina la ruta gana.
        for (ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
            final Content bedrockContent = pack.content();
            for (String rutaBedrock : bedrockContent.getFilesShallow(CARPETA_BEDROCK, ".png")) {
                // The key is the full Bedrock path without ".png", e.g. "textures/ui/heart". Both
                // the dedup check and the published map use this key.
                final String clave = rutaBedrock.substring(0, rutaBedrock.length() - ".png".length());
                // A higher pack has already claimed this path.
                if (iconos.containsKey(clave)) {
                    continue;
                }
                final String nombre = clave.substring(CARPETA_BEDROCK.length()).toLowerCase(Locale.ROOT);
                final String rutaJava = "font/ui/" + nombre + ".png";
                copiarCabiendoEnElAtlas(bedrockContent, rutaBedrock, javaContent, "assets/viabedrock/textures/" + rutaJava);
                // Glyphs are taken in sequence from U+E000, the start of the Unicode private use
                // area. The counter is shared with the logo, so three icons use U+E000 to U+E002
                // and the logo gets U+E003.
                final String glifo = String.valueOf((char) siguienteGlifo++);
                iconos.put(clave, glifo);

                final JsonObject provider = new JsonObject();
                provider.addProperty("type", "bitmap");
                provider.addProperty("file", "viabedrock:" + rutaJava);
                // An ascent of 8 in a 10 px glyph leaves 2 px below the baseline.
                provider.addProperty("ascent", LINEA_BASE);
                provider.addProperty("height", ALTO);
                final JsonArray chars = new JsonArray();
                chars.add(glifo);
                provider.add("chars", chars);
                providers.add(provider);
            }
        }
        // Runs after the icons so the logo glyph follows the last icon glyph.
        siguienteGlifo = registrarLogoDelMarcador(resourcePackStorage, javaContent, providers, logos, siguienteGlifo);
        // The font and both maps are published only when at least one provider exists. The logo
        // map is omitted when empty, so readers must handle a missing key.
        if (!providers.isEmpty()) {
            final JsonObject fuente = new JsonObject();
            fuente.add("providers", providers);
            javaContent.putJson("assets/viabedrock/font/iconos_ui.json", fuente);
            resourcePackStorage.getConverterData().put(CLAVE_ICONOS, iconos);
            if (!logos.isEmpty()) {
                resourcePackStorage.getConverterData().put(CLAVE_LOGOS_MARCADOR, logos);
            }
        }
        return javaContent;
    }

    /**
     * Copia el png al atlas; si sobrepasa LADO_MAXIMO se reduce manteniendo la proporción.
     */
    private static void copiarCabiendoEnElAtlas(final Content origen, final String ruta, final Content destino, final String rutaDestino) {
        final BufferedImage imagen = origen.getImage(ruta).getImage();
        // Images within the limit are copied unchanged. Only larger ones are re-encoded.
        if (Math.max(imagen.getWidth(), imagen.getHeight()) <= LADO_MAXIMO) {
            destino.copyFrom(origen, ruta, rutaDestino);
            return;
        }
        destino.putPngImage(rutaDestino, reducir(imagen));
    }

    /** Reduce la imagen para que su lado mayor no pase de LADO_MAXIMO. */
    private static BufferedImage reducir(final BufferedImage imagen) {
        final int lado = Math.max(imagen.getWidth(), imagen.getHeight());
        if (lado <= LADO_MAXIMO) {
            return imagen;
        }
        // Scales by integer arithmetic against the larger side: 480x120 becomes 240x60. The max(1,
        // ...) keeps thin images visible, so 1000x2 becomes 240x1 instead of 240x0.
        final int ancho = Math.max(1, imagen.getWidth() * LADO_MAXIMO / lado);
        final int alto = Math.max(1, imagen.getHeight() * LADO_MAXIMO / lado);
        final BufferedImage reducida = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = reducida.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(imagen, 0, 0, ancho, alto, null);
        } finally {
            g.dispose();
        }
        return reducida;
    }

    /**
     * Copia el logo añadiéndole debajo un margen transparente, proporcional al alto con
     * el que se dibuja.
     */
    private static void copiarLogoConMargen(final Content origen, final String ruta, final Content destino, final String rutaDestino, final int margen, final int altoDibujado) {
        final BufferedImage logo = origen.getImage(ruta).getImage();
        // El margen guarda la misma proporción respecto al logo que respecto al cuadro dibujado.
        final int margenImagen = margen * logo.getHeight() / Math.max(1, altoDibujado - margen);
        final BufferedImage conMargen = new BufferedImage(logo.getWidth(), logo.getHeight() + margenImagen, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = conMargen.createGraphics();
        try {
            g.drawImage(logo, 0, 0, null);
        } finally {
            g.dispose();
        }
        // Reduced after the margin is added, so the margin scales with the logo.
        destino.putPngImage(rutaDestino, reducir(conMargen));
    }

    /**
     * Lee el logo del marcador del primer pack que lo defina, lo añade a la fuente con su
     * propio glifo y apunta qué texturas del marcador usan ese glifo.
     */
    private int registrarLogoDelMarcador(final ResourcePackStorage resourcePackStorage, final Content javaContent, final JsonArray providers, final Map<String, String> logos, int siguienteGlifo) {
        for (ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
            final Content contenido = pack.content();
            if (!contenido.contains(UI_MARCADOR)) {
                continue;
            }
            final JsonObject definicion;
            try {
                final JsonObject raiz = contenido.getJson(UI_MARCADOR);
                definicion = raiz != null && raiz.has("component_texture_scoreboard")
                    ? raiz.getAsJsonObject("component_texture_scoreboard") : null;
            } catch (Throwable t) {
                continue;
            }
            if (definicion == null || !definicion.has("$icon_scoreboard_base")) {
                continue;
            }
            final String rutaLogo = contenido.getFullPath(definicion.get("$icon_scoreboard_base").getAsString(), "png", "jpg");
            // A missing logo texture also skips this pack.
            if (rutaLogo == null || !contenido.contains(rutaLogo)) {
                continue;
            }
            int alto = 39;
            if (definicion.has("$icon_size")) {
                final JsonArray tamano = definicion.getAsJsonArray("$icon_size");
                if (tamano.size() == 2) {
                    // Only the second element, the height, is used, clamped to 8..64. Any other
                    // array size keeps 39.
                    alto = Math.max(8, Math.min(64, tamano.get(1).getAsInt()));
                }
            }
            final int margen = Math.max(2, alto / 4);
            final int altoTotal = alto + margen;
            // Ascent equals height, so the whole glyph, including the transparent bottom margin,
            // sits above the baseline. The margin becomes the gap under the logo.
            final int lineaBase = altoTotal;
            final String glifo = String.valueOf((char) siguienteGlifo++);
            copiarLogoConMargen(contenido, rutaLogo, javaContent, "assets/viabedrock/textures/font/ui/logo_marcador.png", margen, altoTotal);

            final JsonObject provider = new JsonObject();
            provider.addProperty("type", "bitmap");
            provider.addProperty("file", "viabedrock:font/ui/logo_marcador.png");
            provider.addProperty("ascent", lineaBase);
            provider.addProperty("height", altoTotal);
            final JsonArray chars = new JsonArray();
            chars.add(glifo);
            provider.add("chars", chars);
            providers.add(provider);

            // Las texturas citadas entre comillas en estas claves se dibujan con el glifo del logo.
            for (String clave : new String[]{"$logo_aruban_base", "$logo_aruban_anim"}) {
                if (definicion.has(clave)) {
                    // Only the first quoted text in the value is used. A value without quotes adds
                    // nothing. Both keys map to the same glyph.
                    final Matcher m = CENTINELA.matcher(definicion.get(clave).getAsString());
                    if (m.find()) {
                        logos.put(m.group(1), glifo);
                    }
                }
            }
            // Only the topmost pack that yields a usable logo registers one. The output path is
            // fixed, so there is never more than one logo.
            break;
        }
        return siguienteGlifo;
    }

}
