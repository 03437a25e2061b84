package net.draberia.viabedrock.protocol.model;

/**
 * A position or vector as Bedrock sends it: three single-precision floats.
 */
public record Position3f(float x, float y, float z) {
}
