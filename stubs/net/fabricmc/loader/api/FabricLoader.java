// Stand-in for Fabric Loader's FabricLoader (the mod loader, not served by a registry we reach):
// the game directory is the working directory, or the one named by -Dfabric.gameDir.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }
}
