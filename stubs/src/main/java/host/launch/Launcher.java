// Stand-in for the Fabric launcher: boots Mixin with the mod's configs and starts the game host through the transforming loader.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    static volatile ClassLoader loader;

    private Launcher() {
    }

    /** Boots Mixin once and returns the loader that applies the mod's mixins. */
    public static synchronized ClassLoader gameLoader() {
        if (loader == null) {
            System.setProperty("mixin.service", HostMixinService.class.getName());
            MixinBootstrap.init();
            for (String config : mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
            gotoPhase(MixinEnvironment.Phase.INIT);
            gotoPhase(MixinEnvironment.Phase.DEFAULT);
            if (HostMixinService.transformerFactory == null) {
                throw new IllegalStateException("Mixin offered no transformer factory");
            }
            loader = new TransformingClassLoader(HostMixinService.transformerFactory.createTransformer());
        }
        return loader;
    }

    public static void main(String[] args) throws Exception {
        ClassLoader game = gameLoader();
        Thread.currentThread().setContextClassLoader(game);
        String mainClass = System.getProperty("valtetec.host.main", "host.game.GameHost");
        Method main = Class.forName(mainClass, true, game).getMethod("main", String[].class);
        main.invoke(null, (Object) args);
    }

    private static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try (InputStream in = HostMixinService.appLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the class path");
            }
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (mod.has("mixins")) {
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return configs;
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move Mixin to phase " + phase, e);
        }
    }
}
