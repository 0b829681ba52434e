// Stand-in for the platform's ExtensionFactory: finds named implementations of an extension type.
// The registry is every classpath resource "kd/extension/<type's fully qualified name>.properties"
// (lines name=implementation class name; '#' comments; the first definition of a name wins).
// getExtension creates one instance per name with the no-arg constructor and caches it.
package kd.bos.extension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionFactory<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ExtensionFactory.class);

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, String> classNames;
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        this.classNames = Collections.unmodifiableMap(readRegistry(type));
    }

    /** The factory of this extension type (one per type); the method name is spelled as callers use it. */
    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, t -> new ExtensionFactory<>(type));
    }

    /** The cached instance registered under this name, or null when the name is not registered. */
    public T getExtension(String name) {
        if (name == null || !classNames.containsKey(name)) {
            return null;
        }
        T instance = instances.get(name);
        if (instance == null) {
            // Not computeIfAbsent: an extension's constructor may itself look up extensions.
            T created = newInstance(name);
            instance = instances.putIfAbsent(name, created);
            if (instance == null) {
                instance = created;
            }
        }
        return instance;
    }

    /** Every registered name with its loaded class; names whose class cannot be loaded are logged and left out. */
    public Map<String, Class<?>> getExtensionClasses() {
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : classNames.entrySet()) {
            try {
                classes.put(entry.getKey(), loadClass(entry.getKey()));
            } catch (RuntimeException e) {
                LOG.warn("extension {} of {} skipped", entry.getKey(), type.getName(), e);
            }
        }
        return classes;
    }

    private T newInstance(String name) {
        Class<?> cls = loadClass(name);
        try {
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension " + name + " (" + cls.getName() + ")", e);
        }
    }

    private Class<?> loadClass(String name) {
        String className = classNames.get(name);
        Class<?> cls;
        try {
            cls = Class.forName(className, true, classLoader(type));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("extension " + name + " of " + type.getName()
                    + " names a missing class " + className, e);
        }
        if (!type.isAssignableFrom(cls)) {
            throw new IllegalStateException("extension " + name + ": " + className + " is not a " + type.getName());
        }
        return cls;
    }

    private static ClassLoader classLoader(Class<?> type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = type.getClassLoader();
        }
        return loader == null ? ClassLoader.getSystemClassLoader() : loader;
    }

    private static Map<String, String> readRegistry(Class<?> type) {
        Map<String, String> names = new LinkedHashMap<>();
        String resource = "kd/extension/" + type.getName() + ".properties";
        try {
            Enumeration<URL> urls = classLoader(type).getResources(resource);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        int eq = line.indexOf('=');
                        if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                            continue;
                        }
                        String name = line.substring(0, eq).trim();
                        String className = line.substring(eq + 1).trim();
                        String previous = names.putIfAbsent(name, className);
                        if (previous != null && !previous.equals(className)) {
                            LOG.warn("extension {} of {} defined again in {}, keeping {}", name, type.getName(), url,
                                    previous);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + resource, e);
        }
        return names;
    }
}
