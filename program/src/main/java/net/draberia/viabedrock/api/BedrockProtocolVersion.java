package net.draberia.viabedrock.api;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

/**
 * The Bedrock versions the translator offers as a target.
 */
public final class BedrockProtocolVersion {

    public static final ProtocolVersion BEDROCK_LATEST = new ProtocolVersion("Bedrock latest");

    private BedrockProtocolVersion() {
    }
}
