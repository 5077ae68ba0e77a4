/*
 * Registers four chat commands with Brigadier: /link, /discord, /discord help and /viperbridge
 * link <code>. /link asks the shared LINKED_ACCOUNTS manager for a link code for the calling
 * player, while /viperbridge link hands a code back to that manager to redeem for the caller's
 * UUID and name. Each handler returns 1 on success and 0 on failure, which becomes the command's
 * result.
 */
package discord.viper.engine;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import discord.viper.ViperBridge;
import discord.viper.accounts.LinkedAccountsManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandRegister {

    /**
     * Each literal becomes a root command; word() accepts only an unquoted run of characters, so a
     * code with spaces fails to parse. Bare /viperbridge has no executes and so only fails with a
     * usage error.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("link")
                .executes(CommandRegister::executeLink));

        dispatcher.register(Commands.literal("discord")
                .executes(CommandRegister::executeDiscord)
                .then(Commands.literal("help")
                        .executes(CommandRegister::executeDiscordHelp)));

        dispatcher.register(Commands.literal("viperbridge")
                .then(Commands.literal("link")
                        .then(Commands.argument("code", StringArgumentType.word())
                                .executes(CommandRegister::executeViperBridgeLink))));
    }

    private static int executeLink(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Console and other non-player sources fall through to the failure message and return 0.
        if (src.getEntity() instanceof ServerPlayer player) {
            String code = ViperBridge.LINKED_ACCOUNTS.generateLinkCode(player);
            // The § prefixes are Minecraft formatting codes that colour the text.
            player.sendSystemMessage(Component.literal("§aYour link code: §e" + code));
            player.sendSystemMessage(Component.literal("§7Send this code to the Discord bot to link your account."));
            return 1;
        }
        src.sendFailure(Component.literal("Only players can use this command"));
        return 0;
    }

    private static int executeDiscord(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The false flag keeps this feedback from being broadcast to operators.
        src.sendSuccess(() -> Component.literal("§bViperBridge Discord Integration"), false);
        src.sendSuccess(() -> Component.literal("§7Use §f/discord help §7for available commands"), false);
        return 1;
    }

    private static int executeDiscordHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§6--- ViperBridge Discord Help ---"), false);
        src.sendSuccess(() -> Component.literal("§e/link §7- Generate an account linking code"), false);
        src.sendSuccess(() -> Component.literal("§e/discord §7- Show Discord integration info"), false);
        src.sendSuccess(() -> Component.literal("§e/discord help §7- Show this help"), false);
        return 1;
    }

    private static int executeViperBridgeLink(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player;
        try {
            // getPlayerOrException throws when the source is not a player, and the handler catches
            // it to send its own message.
            player = ctx.getSource().getPlayerOrException();
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§cOnly players can use this command."));
            return 0;
        }

        String code = StringArgumentType.getString(ctx, "code");
        String name = ServerEventsHandler.playerName(player);
        // The player's profile name is used when ServerEventsHandler.playerName returns null.
        if (name == null) {
            name = player.getName().getString();
        }

        LinkedAccountsManager.RedeemResult result = ViperBridge.LINKED_ACCOUNTS.redeemLinkCode(
                code,
                player.getUUID(),
                name
        );

        // The manager's message is shown either way; only the colour and the success or failure
        // channel depend on ok.
        if (result.ok) {
            ctx.getSource().sendSuccess(() -> Component.literal("§a" + result.message), false);
        } else {
            ctx.getSource().sendFailure(Component.literal("§c" + result.message));
        }

        return result.ok ? 1 : 0;
    }
}
