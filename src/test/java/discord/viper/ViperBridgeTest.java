/*
 * Drives the mod end to end through the stub server. Each test sets the game directory to a
 * temporary folder and boots the entrypoints with Main.start. It then runs commands through the
 * returned dispatcher, or calls the static LinkedAccountsManager directly. Persistence is checked
 * by reading the files under world/viperbridge back, either as text or through a new manager or
 * config instance. Because ViperBridge.CONFIG and LINKED_ACCOUNTS are static and outlive each
 * test, state can carry over between tests.
 */
package discord.viper;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import discord.viper.accounts.LinkedAccountsManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

/** Each test starts the mod as the server does, in its own game directory; names differ between tests. */
class ViperBridgeTest {

    /**
     * JUnit gives each test method a new empty directory, so files written by one test are not in
     * the next test's folder.
     */
    @TempDir
    Path gameDir;

    /**
     * The property is JVM-wide, so it must be set before Main.start runs the entrypoints.
     * FabricLoader.getGameDir reads it to place the mod's files.
     */
    private CommandDispatcher<CommandSourceStack> start() throws Exception {
        System.setProperty("fabric.gameDir", gameDir.toString());
        return Main.start();
    }

    /**
     * With an empty name this yields the folder itself, which the first test creates before start.
     */
    private Path file(String name) {
        return gameDir.resolve("world/viperbridge/" + name);
    }

    @Test
    void startWritesDefaultConfigReadsLinkedAccountsAndRegistersCommands() throws Exception {
        // An accounts file is seeded before start so the load inside onInitialize has an entry to
        // read. The config file is left absent, and the checks below expect start to have written
        // it with defaults.
        Files.createDirectories(file(""));
        Files.writeString(file("linked_accounts.json"),
                "{\"accounts\":{\"uuid-start\":{\"minecraftUuid\":\"uuid-start\",\"discordUserId\":\"d-start\"}}}");
        CommandDispatcher<CommandSourceStack> dispatcher = start();

        // The file is parsed as raw JSON, so these checks see the keys actually written rather
        // than a loaded object.
        JsonObject config = JsonParser.parseString(Files.readString(file("viperbridge.json"))).getAsJsonObject();
        assertEquals("!", config.get("commandPrefix").getAsString());
        assertEquals(10, config.get("linkCodeExpiryMinutes").getAsInt());
        // The file holds one permission entry per command in ViperBridgeConfig.allCommands.
        assertEquals(ViperBridgeConfig.allCommands().size(), config.getAsJsonObject("commandPermissions").size());
        assertEquals("d-start", ViperBridge.LINKED_ACCOUNTS.getByMinecraftUuid("uuid-start").discordUserId);

        // A source with no entity acts as the console.
        CommandSourceStack console = new CommandSourceStack(null);
        assertEquals(0, dispatcher.execute("link", console));
        assertEquals(1, dispatcher.execute("discord", console));
        assertEquals(0, dispatcher.execute("viperbridge link abc", console));
        // nosuch matches no registered root word, so the dispatcher throws rather than returning a
        // result.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("nosuch", console));
    }

    @Test
    void configKeepsFileValuesDefaultsNullsMergesPermissionsAndRoundTrips() throws Exception {
        // Start runs first so the folder exists before the config file is replaced with
        // hand-written values.
        start();
        // The JSON mixes values to keep (the token, a false flag, kick's enabled and roles) with
        // nulls that must fall back to defaults (commandPrefix, channels, minPermission). It also
        // has a zero expiry and a command name, nosuch, that is not a known command.
        Files.writeString(file("viperbridge.json"), "{\"discordBotToken\":\"tok\",\"commandPrefix\":null,"
                + "\"channels\":null,\"enableDiscordCommands\":false,\"linkCodeExpiryMinutes\":0,"
                + "\"commandPermissions\":{\"kick\":{\"enabled\":false,\"roles\":[\"Mod\"],\"minPermission\":null},"
                + "\"nosuch\":{}}}");
        // A new instance, not the static CONFIG, so the loaded values come only from this file.
        ViperBridgeConfig config = new ViperBridgeConfig();
        config.load();
        assertEquals("tok", config.discordBotToken);
        assertFalse(config.enableDiscordCommands);
        assertEquals("!", config.commandPrefix);
        assertEquals("", config.channels.chatRelayChannelId);
        // The stored 0 is not kept; load gives back 10.
        assertEquals(10, config.linkCodeExpiryMinutes);
        ViperBridgeConfig.CommandPerm kick = config.commandPermissions.get("kick");
        assertFalse(kick.enabled);
        assertEquals(List.of("Mod"), kick.roles);
        assertEquals("NONE", kick.minPermission);
        // The unknown entry is dropped, and commands missing from the file, such as link, are
        // filled in. The map therefore ends with exactly one entry per known command.
        assertFalse(config.commandPermissions.containsKey("nosuch"));
        assertTrue(config.commandPermissions.get("link").open);
        assertEquals(ViperBridgeConfig.allCommands().size(), config.commandPermissions.size());

        // Edits are saved and then reloaded into a second instance. Both the edited fields and
        // values from the hand-written file must survive.
        config.linkCodeExpiryMinutes = 5;
        config.channels.chatRelayChannelId = "123";
        config.save();
        ViperBridgeConfig reloaded = new ViperBridgeConfig();
        reloaded.load();
        assertEquals(5, reloaded.linkCodeExpiryMinutes);
        assertEquals("123", reloaded.channels.chatRelayChannelId);
        assertEquals("tok", reloaded.discordBotToken);
        assertEquals(List.of("Mod"), reloaded.commandPermissions.get("kick").roles);
    }

    @Test
    void inGameLinkCodeIsVerifiedOnceFromDiscord() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        ServerPlayer alex = new ServerPlayer("Alex");
        assertEquals(1, dispatcher.execute("link", new CommandSourceStack(alex)));
        // The code is the text after the last section sign plus one character. For a message
        // ending "§6AB12CD34", lastIndexOf finds the §, and +2 skips it and the colour letter,
        // leaving AB12CD34.
        String code = alex.messages.get(0).substring(alex.messages.get(0).lastIndexOf('§') + 2);
        assertTrue(code.matches("[A-Z0-9]{8}"), code);

        // Verifying from the Discord side links the player's UUID string and writes the file. It
        // also uses up the code, so the same call a second time returns false.
        assertTrue(ViperBridge.LINKED_ACCOUNTS.verifyLink(code, "d-alex"));
        assertEquals("d-alex", ViperBridge.LINKED_ACCOUNTS.getByMinecraftUuid(alex.getUUID().toString()).discordUserId);
        assertTrue(Files.readString(file("linked_accounts.json")).contains("d-alex"));
        assertFalse(ViperBridge.LINKED_ACCOUNTS.verifyLink(code, "d-alex"));

        CommandSourceStack console = new CommandSourceStack(null);
        // The console gets 0 and a plain reply instead of a code.
        assertEquals(0, dispatcher.execute("link", console));
        assertEquals(List.of("Only players can use this command"), console.messages);
    }

    @Test
    void discordAndDiscordHelpSendTheirLines() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        CommandSourceStack console = new CommandSourceStack(null);
        assertEquals(1, dispatcher.execute("discord", console));
        // Both calls reply to one console source, so messages holds discord's two lines followed
        // by the four help lines.
        assertEquals(1, dispatcher.execute("discord help", console));
        assertEquals(List.of("§bViperBridge Discord Integration",
                "§7Use §f/discord help §7for available commands",
                "§6--- ViperBridge Discord Help ---",
                "§e/link §7- Generate an account linking code",
                "§e/discord §7- Show Discord integration info",
                "§e/discord help §7- Show this help"), console.messages);
    }

    @Test
    void discordCodeIsRedeemedInGameByTheNamedPlayerOnly() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        LinkedAccountsManager accounts = ViperBridge.LINKED_ACCOUNTS;
        ServerPlayer steve = new ServerPlayer("Steve");
        CommandSourceStack source = new CommandSourceStack(steve);

        // Two codes for the same name and Discord user. The test expects the first one to stop
        // working once the second exists.
        String voided = accounts.createLinkCode("steve", "d-steve", "steveD", 10);
        String code = accounts.createLinkCode("steve", "d-steve", "steveD", 10);
        // The same lower-casing works for the live code below, so this failure comes from the code
        // being voided, not from its case.
        assertEquals(0, dispatcher.execute("viperbridge link " + voided.toLowerCase(), source));
        assertEquals("§cUnknown or expired code. Make a new one with /link in Discord.", steve.messages.get(0));
        // The console is refused, and this attempt leaves the code usable, since Steve redeems it
        // next.
        assertEquals(0, dispatcher.execute("viperbridge link " + code, new CommandSourceStack(null)));
        assertEquals(1, dispatcher.execute("viperbridge link " + code.toLowerCase(), source));
        assertEquals("§aLinked to Discord @steveD.", steve.messages.get(1));
        assertEquals("d-steve", accounts.getByMinecraft(steve.getUUID()).discordUserId);
        assertTrue(Files.readString(file("linked_accounts.json")).contains("d-steve"));

        // A code made for another Minecraft name is refused for Steve, and the reply names the
        // intended player.
        String other = accounts.createLinkCode("Herobrine", "d-hero", "hero", 10);
        assertEquals(0, dispatcher.execute("viperbridge link " + other, source));
        assertTrue(steve.messages.get(2).startsWith("§cThat code was made for MC name 'Herobrine'"), steve.messages.get(2));
        ServerPlayer herobrine = new ServerPlayer("Herobrine");
        // Even the named player then gets 0 and stays unlinked. After Steve's mismatched attempt,
        // the code links nobody.
        assertEquals(0, dispatcher.execute("viperbridge link " + other, new CommandSourceStack(herobrine)));
        assertFalse(accounts.isLinked(herobrine.getUUID().toString()));

        CommandSourceStack console = new CommandSourceStack(null);
        // The console reply here is red and ends with a period, unlike the plain text /link gives
        // the console.
        assertEquals(0, dispatcher.execute("viperbridge link " + other, console));
        assertEquals(List.of("§cOnly players can use this command."), console.messages);
    }

    @Test
    void commandLayerLinksLooksUpAndUnlinksAndPersists() throws Exception {
        start();
        LinkedAccountsManager accounts = ViperBridge.LINKED_ACCOUNTS;
        UUID uuid = LinkedAccountsManager.getOfflineUuid("Notch");
        // The arguments are the Discord ID, the Discord name, the UUID and the Minecraft name.
        accounts.link("d-notch", "notchD", uuid, "Notch");
        assertEquals("Notch", accounts.getByDiscord("d-notch").minecraftUsername);
        assertEquals("d-notch", accounts.getByMinecraft(uuid).discordUserId);
        assertTrue(accounts.isLinked(uuid.toString()));
        // A new manager loading from disk shows that link saved at once, without an explicit save
        // call.
        LinkedAccountsManager fresh = new LinkedAccountsManager();
        fresh.load();
        assertEquals("notchD", fresh.getByMinecraft(uuid).discordUsername);

        // Unlinking by Discord ID clears both lookups, and the file no longer has the entry.
        accounts.unlink("d-notch");
        assertNull(accounts.getByDiscord("d-notch"));
        assertFalse(accounts.isLinked(uuid.toString()));
        LinkedAccountsManager afterUnlink = new LinkedAccountsManager();
        afterUnlink.load();
        assertFalse(afterUnlink.isLinked(uuid.toString()));

        // Two links saved at the same moment both reach the file intact.
        for (int round = 0; round < 100; round++) {
            // Each of the 100 rounds releases two threads together through a barrier, so their
            // link calls, each of which saves the file, overlap. A fresh load must then find both
            // entries, so a save written from a stale copy would drop one of them.
            java.util.concurrent.CyclicBarrier barrier = new java.util.concurrent.CyclicBarrier(2);
            Thread[] threads = new Thread[2];
            for (int t = 0; t < 2; t++) {
                // Names are unique per round and thread, so each round checks entries no earlier
                // round wrote.
                String name = "P" + round + "_" + t;
                threads[t] = new Thread(() -> {
                    // Checked barrier exceptions are wrapped because a Runnable cannot throw them.
                    try { barrier.await(); } catch (Exception e) { throw new RuntimeException(e); }
                    accounts.link("d-" + name, name, LinkedAccountsManager.getOfflineUuid(name), name);
                });
                threads[t].start();
            }
            // Both threads are joined before the file is read, so both saves have finished.
            for (Thread thread : threads) thread.join();
            LinkedAccountsManager afterThreads = new LinkedAccountsManager();
            afterThreads.load();
            assertTrue(afterThreads.isLinked(LinkedAccountsManager.getOfflineUuid("P" + round + "_0").toString()));
            assertTrue(afterThreads.isLinked(LinkedAccountsManager.getOfflineUuid("P" + round + "_1").toString()));
        }
    }

    @Test
    void offlineUuidIsNameBasedAndCaseSensitive() {
        UUID steve = LinkedAccountsManager.getOfflineUuid("Steve");
        // A fixed UUID pins the derivation. The same name gives the same UUID on every call, and a
        // change of letter case alone gives another.
        assertEquals(UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641"), steve);
        assertEquals(steve, LinkedAccountsManager.getOfflineUuid("Steve"));
        assertNotEquals(steve, LinkedAccountsManager.getOfflineUuid("steve"));
    }
}
