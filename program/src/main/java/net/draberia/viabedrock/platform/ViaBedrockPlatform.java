package net.draberia.viabedrock.platform;

import java.util.logging.Logger;

/**
 * What the program that loads the translator provides to it.
 */
public interface ViaBedrockPlatform {

    Logger getLogger();

}
