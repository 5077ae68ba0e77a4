/*
 * Starts the mod. It loads the config and the linked-accounts store into static fields that other
 * code shares. It then registers a callback, and that callback adds the mod's commands to each
 * dispatcher the host hands to the event.
 */
package discord.viper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import discord.viper.accounts.LinkedAccountsManager;
import discord.viper.engine.CommandRegister;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

/**
 * ViperBridge — the mod's initializer, the "main" entrypoint named in fabric.mod.json.
 */
public class ViperBridge implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("viperbridge");
    public static final ViperBridgeConfig CONFIG = new ViperBridgeConfig();
    public static final LinkedAccountsManager LINKED_ACCOUNTS = new LinkedAccountsManager();

    @Override
    public void onInitialize() {
        CONFIG.load();
        LINKED_ACCOUNTS.load();
        // Commands are not added here. They are added when the host fires the event with its
        // dispatcher, and each firing registers them again on that dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                CommandRegister.register(dispatcher));
    }
}
