package net.draberia.viabedrock.protocol.data.enums.bedrock;

/**
 * The Bedrock actor flags that the native actor state reads from a snapshot's flag set.
 */
public enum ActorFlags {
    SADDLED,
    TAMED,
    CHARGING,
    BLOCKING
}
