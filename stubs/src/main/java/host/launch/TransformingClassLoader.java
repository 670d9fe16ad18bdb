// Stand-in for the Fabric loader's class loader (Knot): loads game and mod classes through the Mixin transformer.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends ClassLoader {
    /** Packages always taken from the application loader: Mixin, ASM, this launcher, tests, plain libraries. */
    private static final String[] SHARED = {
        "org.spongepowered.", "org.objectweb.asm.", "host.launch.",
        "org.junit.", "org.opentest4j.", "org.apiguardian.",
        "com.google.gson.", "org.slf4j.", "org.joml.", "org.lwjgl.", "org.cef.",
    };

    static {
        registerAsParallelCapable();
    }

    private final ClassLoader app = HostMixinService.appLoader();
    private final IMixinTransformer transformer;

    TransformingClassLoader(IMixinTransformer transformer) {
        super("valtetec-game", ClassLoader.getPlatformClassLoader());
        this.transformer = transformer;
    }

    static byte[] rawBytes(String name) throws IOException {
        try (InputStream in = HostMixinService.appLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = loadNew(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> loadNew(String name) throws ClassNotFoundException {
        try {
            return getParent().loadClass(name);
        } catch (ClassNotFoundException notPlatform) {
            // not a platform class
        }
        if (shared(name)) {
            try {
                return app.loadClass(name);
            } catch (ClassNotFoundException notThere) {
                // may be a class Mixin generates: fall through
            }
        }
        byte[] bytes;
        try {
            bytes = rawBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Only Mixin transforms the bytes here; Fabric's Knot loader also runs its own
        // transformer, which strips members marked @Environment for the other side and applies
        // access wideners.
        byte[] out = transformer.transformClassBytes(name, name, bytes);
        if (out == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, out, 0, out.length);
    }

    private static boolean shared(String name) {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public URL getResource(String name) {
        return app.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return app.getResources(name);
    }
}
