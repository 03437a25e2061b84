package net.draberia.viabedrock.api.chunk;

/**
 * A Bedrock chunk column as the chunk tracker keeps it. Its only reader in the build counts the
 * tracked chunks, so it holds no data yet; the chunk handlers that fill it are not in the build.
 */
public final class BedrockChunk {
}
