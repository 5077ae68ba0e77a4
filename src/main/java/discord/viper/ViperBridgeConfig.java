/*
 * Holds the bridge's settings as public fields with initializer defaults, and reads and writes
 * them as pretty-printed JSON under the game directory with Gson. load() parses the file into a
 * second instance and copies each field across, substituting a default wherever the file holds
 * null; when the file is absent it writes the current defaults instead. Command permissions are
 * rebuilt from defaultCommandPermissions(), which makes one CommandPerm per name in allCommands(),
 * and the entries read from the file are laid over that map. Until load() runs, every field keeps
 * its initializer value.
 */
package discord.viper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * ViperBridgeConfig — configuration for ViperBridge.
 * Stored at: &lt;game dir&gt;/world/viperbridge/viperbridge.json
 */
public class ViperBridgeConfig {

    // ── Discord Bot ───────────────────────────────────────────────────────────
    public String discordBotToken = "";

    // ── Channels ──────────────────────────────────────────────────────────────
    public Channels channels = new Channels();
    /**
     * Three Discord channel IDs kept as strings, each empty by default; load() swaps in a fresh
     * Channels when the file holds null for the whole object.
     */
    public static class Channels {
        /** Chat relay channel between Discord and Minecraft */
        public String chatRelayChannelId = "";
        /** Console output channel */
        public String consoleForwardChannelId = "";
        /** Channel for live server status */
        public String liveStatusChannelId = "";
    }

    // ── Web API ───────────────────────────────────────────────────────────────
    public WebApi webApi = new WebApi();
    /**
     * Disabled by default on port 8080 with an empty secret; a null webApi in the file is replaced
     * by a fresh instance with these values.
     */
    public static class WebApi {
        public boolean enabled = false;
        public int port = 8080;
        /** Secret token for API requests */
        public String apiSecretToken = "";
    }

    // ── Direct Role Sync ──────────────────────────────────────────────────────
    public DirectRoleSync directRoleSync = new DirectRoleSync();
    /**
     * Off by default with an empty guild ID and an empty mapping; load() takes the parsed map
     * object as it stands.
     */
    public static class DirectRoleSync {
        public boolean syncEnabled = false;
        public String discordGuildId = "";
        /** Map of Minecraft group → Discord Role ID */
        public java.util.Map<String, String> mappings = new java.util.HashMap<>();
    }

    // ── Discord Commands ──────────────────────────────────────────────────────
    public String commandPrefix = "!";
    /**
     * Because this is a primitive, load() copies it without a null check; when the key is absent,
     * Gson leaves the true set by the no-arg constructor.
     */
    public boolean enableDiscordCommands = true;
    /**
     * Both lists start empty, and load() replaces a null list from the file with a new empty one.
     */
    public java.util.List<String> allowedRoles = new java.util.ArrayList<>();
    public java.util.List<String> allowedUsers = new java.util.ArrayList<>();

    // ── Bot Presence ──────────────────────────────────────────────────────────
    public String botActivityText = "online players";

    // ─── Per-command enable/disable and access control ────────────────────────
    /**
     * Per-command enable/disable and access control.
     * Key = command name (no prefix).
     */
    public java.util.Map<String, CommandPerm> commandPermissions = defaultCommandPermissions();

    /**
     * One entry per command name; a fresh instance is enabled, has empty role, user and player
     * lists, minPermission "NONE" and open false.
     */
    public static class CommandPerm {
        public boolean enabled = true;
        /** If non-empty, caller must have one of these Discord role names/IDs */
        public java.util.List<String> roles = new java.util.ArrayList<>();
        /** If non-empty, caller must be one of these Discord user IDs */
        public java.util.List<String> users = new java.util.ArrayList<>();
        /** If non-empty, target player must be one of these MC usernames */
        public java.util.List<String> players = new java.util.ArrayList<>();
        /** Min Minecraft permission level required */
        public String minPermission = "NONE";
        /**
         * False for every command except link, which defaultCommandPermissions sets to true; a
         * loaded entry always overrides it, so "link": {"enabled": true} without an open key ends
         * up with open false.
         */
        public boolean open = false;
    }

    /**
     * Builds a new mutable list of 44 names on each call; these names are the only keys
     * commandPermissions can hold after load().
     */
    public static java.util.List<String> allCommands() {
        java.util.List<String> cmds = new java.util.ArrayList<>();
        // Info
        cmds.add("help"); cmds.add("players"); cmds.add("player"); cmds.add("coords");
        cmds.add("inventory"); cmds.add("profile"); cmds.add("skin");
        // Discord
        cmds.add("link"); cmds.add("unlink");
        // Moderation
        cmds.add("kick"); cmds.add("ban"); cmds.add("ipban"); cmds.add("say");
        // Admin
        cmds.add("command"); cmds.add("stop"); cmds.add("uptime"); cmds.add("tps");
        cmds.add("memory"); cmds.add("seed");
        // Whitelist
        cmds.add("whitelist");
        // Staff exclusive
        cmds.add("op"); cmds.add("deop"); cmds.add("pardon"); cmds.add("pardonip");
        cmds.add("gamemode"); cmds.add("give"); cmds.add("tp"); cmds.add("kill");
        cmds.add("heal"); cmds.add("feed"); cmds.add("time"); cmds.add("weather");
        cmds.add("save"); cmds.add("seen"); cmds.add("status");
        // Moderation extras
        cmds.add("tempban"); cmds.add("mute"); cmds.add("unmute"); cmds.add("mutes");
        cmds.add("warn"); cmds.add("warnings"); cmds.add("clearwarns"); cmds.add("kickall");
        cmds.add("banlist");
        return cmds;
    }

    /**
     * Returns a new map with a separate CommandPerm per name, so callers can mutate it without
     * affecting other maps; the link assignment depends on "link" being in allCommands(), since
     * otherwise get returns null and the assignment throws NullPointerException.
     */
    public static java.util.Map<String, CommandPerm> defaultCommandPermissions() {
        java.util.Map<String, CommandPerm> map = new java.util.HashMap<>();
        for (String cmd : allCommands()) {
            map.put(cmd, new CommandPerm());
        }
        // link defaults to open
        map.get("link").open = true;
        return map;
    }

    // ─── Discord Link ─────────────────────────────────────────────────────
    /** Minutes a pending link code is valid before it expires. */
    public int linkCodeExpiryMinutes = 10;

    // ── Paths ─────────────────────────────────────────────────────────────────
    private Path getConfigPath() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("world/viperbridge/viperbridge.json");
    }

    // ── Load / Save ───────────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaces this object's fields from the file in place, so other holders of this instance see
     * the new values.
     */
    public void load() {
        Path path = getConfigPath();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Gson builds the object through the no-arg constructor, so keys missing from the
                // JSON keep their initializer values and the null checks only cover keys written
                // as null; an empty file gives null, and then every field keeps its current value.
                ViperBridgeConfig loaded = GSON.fromJson(reader, ViperBridgeConfig.class);
                if (loaded != null) {
                    this.discordBotToken         = loaded.discordBotToken        != null ? loaded.discordBotToken : "";
                    this.channels                = loaded.channels                != null ? loaded.channels : new Channels();
                    this.webApi                  = loaded.webApi                  != null ? loaded.webApi : new WebApi();
                    this.directRoleSync          = loaded.directRoleSync          != null ? loaded.directRoleSync : new DirectRoleSync();
                    this.commandPrefix           = loaded.commandPrefix           != null ? loaded.commandPrefix : "!";
                    this.enableDiscordCommands   = loaded.enableDiscordCommands;
                    this.allowedRoles            = loaded.allowedRoles            != null ? loaded.allowedRoles : new java.util.ArrayList<>();
                    this.allowedUsers            = loaded.allowedUsers            != null ? loaded.allowedUsers : new java.util.ArrayList<>();
                    this.botActivityText         = loaded.botActivityText          != null ? loaded.botActivityText : "online players";
                    // commandPermissions: merge over fresh defaults so any new commands get their default entry
                    java.util.Map<String, CommandPerm> merged = defaultCommandPermissions();
                    // Entries with a null value or a key outside allCommands() are skipped. For
                    // example, {"kick": {"enabled": false}, "fly": {}} disables kick, drops fly,
                    // and leaves every other command at its default.
                    if (loaded.commandPermissions != null) {
                        for (java.util.Map.Entry<String, CommandPerm> e : loaded.commandPermissions.entrySet()) {
                            if (e.getValue() != null && merged.containsKey(e.getKey())) {
                                // overlay loaded fields; null ones fall back to defaults
                                CommandPerm target = merged.get(e.getKey());
                                CommandPerm src = e.getValue();
                                // enabled and open are primitives, so they are copied even when
                                // the file omitted them, taking the false or true from the parsed
                                // CommandPerm's own defaults.
                                target.enabled       = src.enabled;
                                target.roles         = src.roles   != null ? src.roles   : new java.util.ArrayList<>();
                                target.users         = src.users   != null ? src.users   : new java.util.ArrayList<>();
                                target.players       = src.players != null ? src.players : new java.util.ArrayList<>();
                                target.minPermission = src.minPermission != null ? src.minPermission : "NONE";
                                target.open          = src.open;
                            }
                        }
                    }
                    this.commandPermissions = merged;
                    // Only a positive value is taken; 0 or a negative number leaves the current
                    // value, which is 10 on a fresh instance.
                    if (loaded.linkCodeExpiryMinutes > 0) this.linkCodeExpiryMinutes = loaded.linkCodeExpiryMinutes;
                }
            } catch (IOException e) {
                // On a read error the fields keep whatever values they had before this call, and
                // the info line after this block is still logged.
                ViperBridge.LOGGER.error("Failed to load config from {}", path, e);
            }
        } else {
            save(); // write defaults on first boot
        }
        ViperBridge.LOGGER.info("Config loaded from {}", path);
    }

    /**
     * Serializes every instance field, nested objects and token strings included, while the static
     * Gson is left out; an IOException is logged rather than thrown.
     */
    public void save() {
        try {
            // Creates the viperbridge folder on first save and does nothing if it already exists.
            Files.createDirectories(getConfigPath().getParent());
            try (Writer writer = Files.newBufferedWriter(getConfigPath())) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to save config", e);
        }
    }
}
