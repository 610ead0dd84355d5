// Stand-in for the Fabric loader's Mixin service (not the real loader): serves classes and their
// bytecode from the application class path, global properties from a map, and Mixin's log to the
// server log.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Classes and their bytes come from the system class loader, where Fabric's service loads them
 * through its own Knot class loader.
 */
public final class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {

    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    private IConsumer<Phase> phaseConsumer;

    record Key(String name) implements IPropertyKey {}

    @Override public String getName() { return "StandInFabricLoader"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return ClassLoader.getSystemResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Slf4jLogger(name);
    }

    private static final class Slf4jLogger extends LoggerAdapterAbstract {

        private final org.slf4j.Logger logger;

        Slf4jLogger(String name) {
            super(name);
            this.logger = LoggerFactory.getLogger(name);
        }

        @Override public String getType() { return "SLF4J"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }

        @Override
        public <T extends Throwable> T throwing(T t) {
            log(Level.ERROR, "Throwing", t);
            return t;
        }

        @Override
        public void log(Level level, String message, Object... params) {
            // SLF4J has no FATAL level, so Mixin's FATAL messages are logged at ERROR.
            logger.atLevel(org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name())).log(message, params);
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            logger.atLevel(org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name())).setCause(t).log(message);
        }
    }

    @Override
    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    /**
     * Fabric's loader moves Mixin to the DEFAULT phase by reflection at the end of its bootstrap;
     * here the phase consumer handed over in wire is used, so wire must have run first.
     */
    void enterDefaultPhase() {
        phaseConsumer.accept(Phase.DEFAULT);
    }

    IMixinTransformer createTransformer() {
        return getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    // ---- IClassProvider ----

    @Override public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    // ---- IClassBytecodeProvider ----

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * runTransformers is ignored: the node is always built from the untransformed class file,
     * where Fabric's service can return bytes its other transformers have changed.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    // ---- IGlobalPropertyService ----

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(IPropertyKey key) {
        return (T) PROPERTIES.get(((Key) key).name());
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        if (value == null) PROPERTIES.remove(((Key) key).name());
        else PROPERTIES.put(((Key) key).name(), value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(((Key) key).name(), defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = PROPERTIES.get(((Key) key).name());
        return value == null ? defaultValue : value.toString();
    }
}
