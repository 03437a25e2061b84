/*
 * Stand-in for the sign-in library's Xbox user profile: the signed-in user's Xbox user id. No sign-in
 * service is called; the profile is made from the id it is given.
 */
package net.draberia.minecraftauth.xbl.model;

public final class XblUserProfile {
    private final String id;

    public XblUserProfile(final String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
