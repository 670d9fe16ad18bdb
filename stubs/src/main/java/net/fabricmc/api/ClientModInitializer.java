// Stand-in for Fabric Loader's client entrypoint interface; see stubs/README.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
