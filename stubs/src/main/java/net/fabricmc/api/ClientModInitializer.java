// Stand-in for Fabric Loader's client entrypoint interface; see README.md.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
