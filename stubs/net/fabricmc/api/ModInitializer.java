// Stand-in for Fabric Loader's ModInitializer (the mod loader, not served by a registry we reach).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
