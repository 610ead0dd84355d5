// Stand-in for the Fabric loader's launch (not the real loader): a java agent that has the real
// Mixin transformer apply the mixin configs named in each fabric.mod.json to classes as they load.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Mixins are applied by a java agent to classes of each non-bootstrap class loader, except the
 * JDK, ASM and Mixin packages and redefined classes; Fabric instead applies them inside its Knot
 * class loader.
 */
public final class MixinAgent {

    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "org/spongepowered/"};

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        for (String config : FabricLoader.getInstance().getMixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.enterDefaultPhase();
        IMixinTransformer transformer = service.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null || name == null || isSkipped(name)) return null;
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    // The JVM would swallow this and load the class unchanged: stop instead.
                    System.err.println("[Loader] Mixin failed to transform " + name + ", stopping.");
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean isSkipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
