// Stand-in for the Fabric launcher: boots Mixin with the mod's configs and starts the game host through the transforming loader.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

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
            // Only the first fabric.mod.json on the application class path is read, and each
            // mixins entry must be a string; Fabric loader gathers configs from every mod and also
            // accepts object entries with a config and environment.
            for (JsonElement config : modJson().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            gotoPhase(MixinEnvironment.Phase.INIT);
            gotoPhase(MixinEnvironment.Phase.DEFAULT);
            loader = new TransformingClassLoader(HostMixinService.transformerFactory.createTransformer());
        }
        return loader;
    }

    public static void main(String[] args) throws Exception {
        ClassLoader game = gameLoader();
        Thread.currentThread().setContextClassLoader(game);
        Method main = Class.forName("host.game.GameHost", true, game).getMethod("main", String[].class);
        main.invoke(null, (Object) args);
    }

    /** The mod's fabric.mod.json: its mixin configs here, its client entrypoints for the game host. */
    public static JsonObject modJson() {
        try (InputStream in = HostMixinService.appLoader().getResourceAsStream("fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
