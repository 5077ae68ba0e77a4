/*
 * Keeps Minecraft-to-Discord account links in memory, keyed by the Minecraft UUID string, and
 * rewrites the whole set as one JSON object after every change. Links arrive three ways. In the
 * first, generateLinkCode makes a code for an in-game player and verifyLink claims it with a
 * Discord ID. In the second, createLinkCode makes an expiring code for a Discord user and a
 * Minecraft name, and redeemLinkCode lets that player claim it in game. In the third, link stores
 * a pairing directly. Lookups by Discord ID scan every account. The maps are concurrent, and save,
 * createLinkCode and redeemLinkCode also lock on the instance.
 */
package discord.viper.accounts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import discord.viper.ViperBridge;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * ViperBridge — LinkedAccountsManager.
 * Manages persistent Minecraft ↔ Discord account linking.
 * Stored at &lt;game dir&gt;/world/viperbridge/linked_accounts.json
 */
public class LinkedAccountsManager {

    /**
     * Persisted links; a put for a UUID that is already linked replaces the earlier link.
     */
    private final Map<String, LinkedAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Codes from generateLinkCode mapped to accounts that still lack a Discord ID; held in memory
     * only, and only verifyLink removes them.
     */
    private final Map<String, LinkedAccount> pendingLinks = new ConcurrentHashMap<>();

    /**
     * 36 symbols over 8 positions give 36^8 = 2,821,109,907,456 possible codes; only generateCode
     * uses this alphabet.
     */
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int CODE_LENGTH = 8;

    /**
     * Gson serializes every public field. On the verifyLink route discordUsername stays null and
     * linkedTimestamp records when the code was made; the other routes leave linkCode null.
     */
    public static class LinkedAccount {
        public String minecraftUuid;
        public String minecraftUsername;
        public String discordUserId;
        public String discordUsername;
        public String linkCode;
        public long linkedTimestamp;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 31 symbols, leaving out I, L, O, 0 and 1; six positions give 31^6 = 887,503,681 codes.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    /**
     * Records the player's UUID and name at the moment of the call; put replaces any pending entry
     * that happens to have the same code.
     */
    public String generateLinkCode(ServerPlayer player) {
        String code = generateCode();
        LinkedAccount acc = new LinkedAccount();
        acc.minecraftUuid = player.getUUID().toString();
        acc.minecraftUsername = player.getName().getString();
        acc.linkCode = code;
        acc.linkedTimestamp = System.currentTimeMillis();
        pendingLinks.put(code, acc);
        return code;
    }

    /**
     * remove is atomic, so a code succeeds at most once; the lookup is an exact, case-sensitive
     * match with no trimming.
     */
    public boolean verifyLink(String code, String discordUserId) {
        LinkedAccount pending = pendingLinks.remove(code);
        if (pending == null) return false;
        pending.discordUserId = discordUserId;
        accounts.put(pending.minecraftUuid, pending);
        save();
        return true;
    }

    public boolean isLinked(String minecraftUuid) {
        return accounts.containsKey(minecraftUuid);
    }

    public LinkedAccount getByMinecraftUuid(String uuid) {
        return accounts.get(uuid);
    }

    /**
     * Linear scan over all accounts; a null discordId throws from equals. If several accounts
     * share the ID, whichever the map iterates first is returned.
     */
    public LinkedAccount getByDiscordId(String discordId) {
        for (LinkedAccount acc : accounts.values()) {
            if (discordId.equals(acc.discordUserId)) return acc;
        }
        return null;
    }

    /**
     * Builds an MD5 name-based (version 3) UUID from the UTF-8 bytes of "OfflinePlayer:" plus the
     * name, so the same name always gives the same UUID and "Steve" differs from "steve".
     */
    public static UUID getOfflineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private String generateCode() {
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private Path getPath() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
                .resolve("world/viperbridge/linked_accounts.json");
    }

    /**
     * Expects {"accounts": {uuid: account}} and uses each JSON key as the map key; entries are
     * added on top of what is already in memory, and a missing file changes nothing.
     */
    public void load() {
        Path path = getPath();
        if (java.nio.file.Files.exists(path)) {
            try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(path)) {
                JsonObject obj = GSON.fromJson(reader, JsonObject.class);
                if (obj != null && obj.has("accounts")) {
                    JsonObject accs = obj.getAsJsonObject("accounts");
                    for (String key : accs.keySet()) {
                        LinkedAccount acc = GSON.fromJson(accs.get(key), LinkedAccount.class);
                        if (acc != null) accounts.put(key, acc);
                    }
                }
            } catch (java.io.IOException e) {
                ViperBridge.LOGGER.error("Failed to load linked accounts", e);
            }
        }
    }

    /**
     * Rebuilds the JSON from the current map and overwrites the file; the lock stops two saves
     * from writing at the same time.
     */
    public synchronized void save() {
        try {
            java.nio.file.Files.createDirectories(getPath().getParent());
            JsonObject root = new JsonObject();
            JsonObject accs = new JsonObject();
            for (Map.Entry<String, LinkedAccount> entry : accounts.entrySet()) {
                accs.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
            }
            root.add("accounts", accs);
            try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(getPath())) {
                GSON.toJson(root, writer);
            }
        } catch (java.io.IOException e) {
            ViperBridge.LOGGER.error("Failed to save linked accounts", e);
        }
    }

    // ── API for Command Layer ──────────────────────────────────────────────
    
    public void link(String discordId, String discordUsername, java.util.UUID minecraftUuid, String minecraftName) {
        // Stores a pairing without any code, replacing an existing link for this UUID; other
        // accounts that hold the same Discord ID are left in place.
        LinkedAccount acc = new LinkedAccount();
        acc.minecraftUuid = minecraftUuid.toString();
        acc.minecraftUsername = minecraftName;
        acc.discordUserId = discordId;
        acc.discordUsername = discordUsername;
        acc.linkedTimestamp = System.currentTimeMillis();
        accounts.put(acc.minecraftUuid, acc);
        save();
    }

    /**
     * Removes at most one account, the one getByDiscord finds, and writes the file only when
     * something was removed.
     */
    public void unlink(String discordId) {
        LinkedAccount existing = getByDiscord(discordId);
        if (existing != null) {
            accounts.remove(existing.minecraftUuid);
            save();
        }
    }

    public LinkedAccount getByDiscord(String discordId) {
        return getByDiscordId(discordId);
    }

    public LinkedAccount getByMinecraft(java.util.UUID minecraftUuid) {
        if (minecraftUuid == null) return null;
        return getByMinecraftUuid(minecraftUuid.toString());
    }

    /**
     * A pending link code created by a Discord user via /link.
     * We store the Discord identity alongside the code so we can create
     * the real LinkedAccount once the MC player redeems via /viperbridge link &lt;code&gt;.
     */
    public static class PendingLink {
        public String minecraftName;
        public String discordId;
        public String discordUsername;
        /**
         * Absolute deadline in epoch milliseconds, compared against the current time by
         * purgeExpiredCodes.
         */
        public long expiresAt;

        public PendingLink() {}

        public PendingLink(String minecraftName, String discordId, String discordUsername, long expiresAt) {
            this.minecraftName = minecraftName;
            this.discordId = discordId;
            this.discordUsername = discordUsername;
            this.expiresAt = expiresAt;
        }
    }

    /** Result of a /link redemption. */
    public static class RedeemResult {
        /**
         * When ok is false, account is null and message gives the reason to show the player.
         */
        public final boolean ok;
        public final String message;
        public final LinkedAccount account;
        public RedeemResult(boolean ok, String message, LinkedAccount account) {
            this.ok = ok;
            this.message = message;
            this.account = account;
        }
    }

    /** In-memory only — codes expire after the minutes given to {@link #createLinkCode}. */
    private final Map<String, PendingLink> pendingCodes = new ConcurrentHashMap<>();

    private void purgeExpiredCodes() {
        long now = System.currentTimeMillis();
        // The comparison is strict, so a code is still valid at exactly expiresAt.
        pendingCodes.entrySet().removeIf(e -> e.getValue().expiresAt < now);
    }

    /**
     * Create a one-time link code that a Minecraft player will type later via
     * {@code /viperbridge link <code>}.
     */
    public synchronized String createLinkCode(String minecraftName, String discordId,
                                              String discordUsername, int expiryMinutes) {
        // Expired codes are cleared first, so they neither take up code values in the collision
        // loop nor survive as the user's previous code.
        purgeExpiredCodes();
        // One active code per Discord user — wipe any previous pending code for them.
        pendingCodes.entrySet().removeIf(e -> e.getValue().discordId.equals(discordId));

        Random rng = new SecureRandom();
        String code;
        // Draws again until the code differs from every pending one, which keeps the map key
        // unique.
        do {
            StringBuilder sb = new StringBuilder(6);
            for (int i = 0; i < 6; i++) sb.append(CODE_ALPHABET.charAt(rng.nextInt(CODE_ALPHABET.length())));
            code = sb.toString();
        } while (pendingCodes.containsKey(code));

        // Converts minutes to milliseconds with a floor of one minute: 10 gives 600,000 ms, and 0
        // or -5 gives 60,000 ms.
        long ttl = Math.max(1, expiryMinutes) * 60_000L;
        pendingCodes.put(code, new PendingLink(minecraftName, discordId, discordUsername,
                System.currentTimeMillis() + ttl));
        return code;
    }

    /**
     * Redeem a link code from a Minecraft player. Persists the link.
     *
     * @param code          the 6-char code the player typed
     * @param minecraftUuid the player's UUID
     * @param minecraftName the player's name (must match the one stored with the code)
     */
    public synchronized RedeemResult redeemLinkCode(String code, java.util.UUID minecraftUuid, String minecraftName) {
        purgeExpiredCodes();
        if (code == null) return new RedeemResult(false, "Invalid code.", null);
        // Normalizes the typed code, so " ab3k9z " looks up "AB3K9Z". The entry is removed before
        // the name check, which means a name mismatch also uses up the code.
        PendingLink pending = pendingCodes.remove(code.trim().toUpperCase());
        if (pending == null) {
            return new RedeemResult(false, "Unknown or expired code. Make a new one with /link in Discord.", null);
        }
        // The comparison ignores case, so a code made for "Steve" is accepted from "steve", and
        // the stored username is the redeemer's spelling.
        if (!pending.minecraftName.equalsIgnoreCase(minecraftName)) {
            return new RedeemResult(false, "That code was made for MC name '" + pending.minecraftName + "'. " +
                    "Make a new one with /link " + minecraftName + ".", null);
        }

        // Builds the link from the redeeming player's UUID and the stored Discord identity,
        // replaces any earlier link for that UUID, and saves right away.
        LinkedAccount acc = new LinkedAccount();
        acc.minecraftUuid = minecraftUuid.toString();
        acc.minecraftUsername = minecraftName;
        acc.discordUserId = pending.discordId;
        acc.discordUsername = pending.discordUsername;
        acc.linkedTimestamp = System.currentTimeMillis();
        accounts.put(acc.minecraftUuid, acc);
        save();
        return new RedeemResult(true, "Linked to Discord @" + pending.discordUsername + ".", acc);
    }
}
