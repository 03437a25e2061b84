package net.draberia.viabedrock.api.model;

/**
 * Where sound is heard from while the server's camera is active, with the listener's angles in degrees.
 */
public record CameraAudioListener(CameraPose.Vector position, float pitch, float yaw) {

    /**
     * The player, rather than the camera, is the listener.
     */
    public static CameraAudioListener player(final CameraPose.Vector position, final float pitch, final float yaw) {
        return new CameraAudioListener(position, pitch, yaw);
    }
}
