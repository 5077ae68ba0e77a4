// Stand-in for Minecraft's Entity (the host game, not rebuilt here).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Entity {

    private final UUID uuid;
    private final Component name;

    public Entity(UUID uuid, Component name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return name;
    }
}
