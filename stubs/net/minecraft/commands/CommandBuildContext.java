// Stand-in for Minecraft's CommandBuildContext (the host game, not rebuilt here): only named by
// the command registration callback's signature.
package net.minecraft.commands;

public class CommandBuildContext {
}
