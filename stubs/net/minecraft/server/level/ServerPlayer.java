// Stand-in for Minecraft's ServerPlayer (the host game, not rebuilt here): an online player of an
// offline-mode server. Each message it receives is printed and kept in messages.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {

    public final List<String> messages = new ArrayList<>();

    public ServerPlayer(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), Component.literal(name));
    }

    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[to " + getName().getString() + "] " + message.getString());
    }
}
