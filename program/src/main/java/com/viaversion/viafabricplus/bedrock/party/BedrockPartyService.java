package com.viaversion.viafabricplus.bedrock.party;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The party each signed-in account is in, as last known. No party server is asked here: a party is
 * known once it is set for the account, and forgotten when it is set to null.
 */
public final class BedrockPartyService {
    private static final Map<BedrockAuthManager, Party> PARTIES = new ConcurrentHashMap<>();

    private BedrockPartyService() {}

    /**
     * The account's party, or null when the account is in none (or is null).
     */
    public static Party current(final BedrockAuthManager account) {
        return account == null ? null : PARTIES.get(account);
    }

    public static void set(final BedrockAuthManager account, final Party party) {
        if (party == null) {
            PARTIES.remove(account);
        } else {
            PARTIES.put(account, party);
        }
    }

    /**
     * @param leaderXuid the Xbox user id of the party's leader
     */
    public record Party(String id, String leaderXuid) {
    }
}
