// Server stand-in (Minecraft's dedicated server with Fabric, the host, not rebuilt here): it does
// the host's part for this mod and no more. It starts each "main" entrypoint of fabric.mod.json,
// hands one command dispatcher to CommandRegistrationCallback, then runs typed lines until the
// input ends: "/cmd args" as the console, "Name: /cmd args" as the online player Name.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public class Main {

    public static CommandDispatcher<CommandSourceStack> start() throws Exception {
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(),
                Commands.CommandSelection.DEDICATED);
        return dispatcher;
    }

    public static void main(String[] args) throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        CommandSourceStack console = new CommandSourceStack(null);
        Map<String, CommandSourceStack> players = new HashMap<>();
        System.out.println("Server ready: type /command as the console, or Name: /command as a player.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            int colon = line.indexOf(": /");
            CommandSourceStack source = colon < 0 ? console : players.computeIfAbsent(line.substring(0, colon).trim(),
                    name -> new CommandSourceStack(new ServerPlayer(name)));
            String command = line.substring(colon < 0 ? 0 : colon + 2).trim();
            if (command.isEmpty()) continue;
            try {
                dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
            } catch (CommandSyntaxException e) {
                System.out.println("[error] " + e.getMessage());
            }
        }
    }
}
