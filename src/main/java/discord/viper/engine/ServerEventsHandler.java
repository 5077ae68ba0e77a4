package discord.viper.engine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerEventsHandler {

    /** The player's name, or null where the player has none. */
    public static String playerName(ServerPlayer player) {
        Component name = player.getName();
        return name == null ? null : name.getString();
    }
}
