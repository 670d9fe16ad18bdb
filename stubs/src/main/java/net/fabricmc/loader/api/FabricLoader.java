// Stand-in for Fabric Loader's main API: only the game directory (`run/` under the working directory, or the system property valtetec.gameDir); see README.md.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Paths.get(System.getProperty("valtetec.gameDir", "run"));
    }
}
