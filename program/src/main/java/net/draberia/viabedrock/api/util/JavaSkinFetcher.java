/*
 * Finds a skin image and an arm-width flag for a Java player. A hand-placed skin file is checked
 * first on every call. Failing that, the textures property is read from the session profile of the
 * given UUID, or of the UUID found by name; its base64 JSON is decoded to a skin URL and model,
 * and the image is downloaded. Old 64x32 images are widened to 64x64 before they are returned.
 * Successes go into a shared cache and misses into a failure set, both keyed by the lowercased
 * name or else the UUID, and this class never clears either one.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.draberia.viabedrock.ViaBedrock;

/**
 * Trae la skin de un jugador de Java desde Mojang.
 * <p>
 * Hay que conseguir dos datos por separado:
 * <ul>
 *   <li>El UUID premium, que se consulta por NOMBRE cuando el UUID dado no sirve.</li>
 *   <li>Las propiedades de perfil, que es donde vive realmente la skin. Se consultan por UUID.</li>
 * </ul>
 */
public class JavaSkinFetcher {

    /**
     * A profile lookup appends the UUID without dashes, and a name lookup appends the URL-encoded
     * name.
     */
    private static final String PERFIL = "https://sessionserver.mojang.com/session/minecraft/profile/";
    private static final String POR_NOMBRE = "https://api.mojang.com/users/profiles/minecraft/";
    /**
     * Used as both the connect timeout and the read timeout of every request, in milliseconds.
     */
    private static final int TIMEOUT_MS = 4000;

    /**
     * Shared across threads; an entry in FALLIDOS makes a known miss return null without another
     * request.
     */
    private static final Map<String, Resultado> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> FALLIDOS = ConcurrentHashMap.newKeySet();

    public record Resultado(BufferedImage imagen, boolean delgado) {
    }

    /**
     * La skin puesta a mano, que gana a Mojang. Se mira en java-skin-file (gana a todo), y si no, en
     * skin_slim.png (brazos delgados) y skin.png en la carpeta actual o al lado del programa.
     */
    private static Resultado local() {
        final String configurada = ViaBedrock.getConfig().getJavaSkinFile();
        // A blank or whitespace-only setting counts as unset. A path that is set but can't be read
        // logs a warning and falls through to the file search.
        if (configurada != null && !configurada.trim().isEmpty()) {
            final File f = new File(configurada.trim());
            final Resultado leida = leerArchivo(f, ViaBedrock.getConfig().isJavaSkinSlim());
            if (leida != null) {
                return leida;
            }
            ViaBedrock.getPlatform().getLogger().warning(
                    "java-skin-file apunta a " + f.getAbsolutePath() + " y no se pudo leer. Se sigue por Mojang.");
        }
        // The working directory is searched first, then the program's own folder, which is skipped
        // when it can't be found. In each folder skin_slim.png comes before skin.png, and the slim
        // flag comes from the file name.
        for (final File carpeta : new File[]{new File("."), carpetaDelJar()}) {
            if (carpeta == null) continue;
            for (final String archivo : new String[]{"skin_slim.png", "skin.png"}) {
                final Resultado leida = leerArchivo(new File(carpeta, archivo), archivo.contains("slim"));
                if (leida != null) {
                    return leida;
                }
            }
        }
        return null;
    }

    private static Resultado leerArchivo(final File f, final boolean delgado) {
        // ImageIO.read gives null when it has no reader for the format, so a missing file and an
        // unknown format both give null; other errors are logged and also give null.
        if (!f.isFile()) {
            return null;
        }
        try {
            final BufferedImage imagen = ImageIO.read(f);
            if (imagen == null) {
                return null;
            }
            return new Resultado(aFormatoModerno(imagen), delgado);
        } catch (final Throwable t) {
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "No se pudo leer " + f.getAbsolutePath(), t);
            return null;
        }
    }

    private static File carpetaDelJar() {
        try {
            // When running from a jar, the location is the jar file, so its parent folder is used;
            // a directory location is used as is.
            final File jar = new File(JavaSkinFetcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return jar.isFile() ? jar.getParentFile() : jar;
        } catch (final Throwable t) {
            return null;
        }
    }

    public static Resultado obtener(final UUID uuid, final String nombre) {
        // local() is not cached, so the disk is checked again on every call.
        final Resultado puesta = local(); // la skin a mano gana a Mojang
        if (puesta != null) {
            return puesta;
        }

        if (uuid == null && nombre == null) {
            return null;
        }

        // The name wins over the UUID as the cache key and is lowercased, so "Steve" and "steve"
        // share the entry "steve".
        final String clave = nombre != null ? nombre.toLowerCase(Locale.ROOT) : uuid.toString();
        final Resultado enCache = CACHE.get(clave);
        if (enCache != null) {
            return enCache;
        }
        if (FALLIDOS.contains(clave)) {
            return null;
        }

        try {
            // Primero por el UUID dado; si no da texturas, se busca el UUID premium por el nombre.
            String texturas = uuid != null ? leerPropiedadTexturas(uuid) : null;
            // If the given UUID yields no textures, or no UUID was given, the name is resolved to
            // a premium UUID and that profile is read instead.
            if (texturas == null && nombre != null) {
                final UUID premium = uuidPorNombre(nombre);
                if (premium != null) {
                    texturas = leerPropiedadTexturas(premium);
                }
            }
            if (texturas == null) {
                FALLIDOS.add(clave);
                return null;
            }

            // The property value is base64 JSON; the skin sits under textures.SKIN, and a profile
            // without that entry is recorded as a failure.
            final JsonObject decodificado = JsonParser.parseString(
                    new String(Base64.getDecoder().decode(texturas), StandardCharsets.UTF_8)).getAsJsonObject();
            final JsonElement skinNodo = decodificado.getAsJsonObject("textures").get("SKIN");
            if (skinNodo == null) {
                FALLIDOS.add(clave);
                return null;
            }
            final JsonObject skin = skinNodo.getAsJsonObject();
            final String url = skin.get("url").getAsString();
            boolean delgado = false;
            // Only a metadata.model of "slim", in any case, sets the slim flag; missing metadata
            // or model leaves the wide model.
            if (skin.has("metadata")) {
                final JsonElement modelo = skin.getAsJsonObject("metadata").get("model");
                delgado = modelo != null && "slim".equalsIgnoreCase(modelo.getAsString());
            }

            final BufferedImage descargada = descargar(url);
            if (descargada == null) {
                FALLIDOS.add(clave);
                return null;
            }
            final Resultado resultado = new Resultado(aFormatoModerno(descargada), delgado);
            // Only a full success is cached, and each miss above is remembered in FALLIDOS.
            CACHE.put(clave, resultado);
            return resultado;
        } catch (final Throwable t) {
            ViaBedrock.getPlatform().getLogger()
                    .log(Level.WARNING, "No se pudo traer la skin de Java de " + nombre + ", se usa la de por defecto", t);
            return null;
        }
    }

    private static UUID uuidPorNombre(final String nombre) throws IOException {
        final HttpURLConnection conexion = abrir(POR_NOMBRE + URLEncoder.encode(nombre, StandardCharsets.UTF_8));
        // Any reply other than 200 is treated as no UUID.
        if (conexion.getResponseCode() != 200) {
            return null; // la cuenta no existe en Mojang
        }
        final String cuerpo;
        try (InputStream in = conexion.getInputStream()) {
            cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        final JsonElement id = JsonParser.parseString(cuerpo).getAsJsonObject().get("id");
        if (id == null) {
            return null;
        }
        final String crudo = id.getAsString();
        // The id arrives as 32 characters without dashes, and the regex splits it 8-4-4-4-12 so
        // UUID.fromString accepts it. For example, aaaaaaaabbbbccccddddeeeeeeeeeeee becomes
        // aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.
        if (crudo.length() != 32) {
            return null;
        }
        return UUID.fromString(crudo.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
    }

    private static String leerPropiedadTexturas(final UUID uuid) throws IOException {
        final HttpURLConnection conexion = abrir(PERFIL + uuid.toString().replace("-", ""));
        if (conexion.getResponseCode() != 200) {
            return null; // el UUID no pertenece a ninguna cuenta premium
        }
        final String cuerpo;
        try (InputStream in = conexion.getInputStream()) {
            cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        final JsonObject perfil = JsonParser.parseString(cuerpo).getAsJsonObject();
        // The first property named textures wins, and a profile without one yields null.
        for (final JsonElement propiedad : perfil.getAsJsonArray("properties")) {
            final JsonObject p = propiedad.getAsJsonObject();
            if ("textures".equals(p.get("name").getAsString())) {
                return p.get("value").getAsString();
            }
        }
        return null;
    }

    private static BufferedImage descargar(final String url) throws IOException {
        final HttpURLConnection conexion = abrir(url);
        if (conexion.getResponseCode() != 200) {
            return null;
        }
        // The whole body is read into memory before decoding, and ImageIO.read can give null for a
        // reply that isn't an image.
        try (InputStream in = conexion.getInputStream()) {
            return ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    private static HttpURLConnection abrir(final String url) throws IOException {
        final HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setConnectTimeout(TIMEOUT_MS);
        conexion.setReadTimeout(TIMEOUT_MS);
        conexion.setRequestProperty("User-Agent", "ViaBedrock");
        return conexion;
    }

    /**
     * Las skins viejas miden 64x32 y no traen las partes izquierdas de los brazos y las piernas.
     * Se copian las derechas reflejadas.
     */
    private static BufferedImage aFormatoModerno(final BufferedImage original) {
        // Images 64 pixels tall or more are returned unchanged. Shorter ones are drawn at the top
        // of a transparent 64x64 canvas, and the empty lower half is then filled.
        if (original.getHeight() >= 64) {
            return original;
        }
        final BufferedImage moderna = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = moderna.createGraphics();
        g.drawImage(original, 0, 0, null);
        // For example, the leg area at (0,16), 16 wide, lands flipped at x 16-32, y 48-64; the arm
        // area at (40,16) lands at x 32-48, y 48-64.
        espejar(g, original, 0, 16, 16, 16, 48);   // pierna derecha -> izquierda
        espejar(g, original, 40, 16, 16, 32, 48);  // brazo derecho -> izquierdo
        g.dispose();
        return moderna;
    }

    private static void espejar(final Graphics2D g, final BufferedImage origen, final int origenX, final int origenY, final int ancho, final int destinoX, final int destinoY) {
        // Giving the destination x pair in reverse, right edge first, is what mirrors the copy
        // horizontally; the height is 16 rows in every call.
        g.drawImage(origen, destinoX + ancho, destinoY, destinoX, destinoY + 16, origenX, origenY, origenX + ancho, origenY + 16, null);
    }

}
