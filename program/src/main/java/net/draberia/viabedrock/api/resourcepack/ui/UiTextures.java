package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.Map;

/**
 * Picks the UI's texture files out of a pack layer: images and the .json metadata beside them.
 */
final class UiTextures {

    private UiTextures() {
    }

    /**
     * Later layers replace the same path. Files outside textures/ and unsafe paths are skipped.
     */
    static void load(final Map<String, byte[]> files, final Map<String, byte[]> textures) {
        files.forEach((path, bytes) -> {
            if (path.startsWith("textures/") && JsonUiProgram.safePath(path) && path.matches(".*\\.(png|jpg|tga|json)")) {
                textures.put(path, bytes);
            }
        });
    }
}
