/*
 * Stand-in for the IntelliJ Platform's application implementation. invokeLater posts to the Swing
 * event thread; getService makes each service once and, for a PersistentStateComponent with
 * @State and @Storage, loads its State from that file in the config folder (public fields, plain
 * XML). dispose is the host's exit: it disposes the application's children, writes every such
 * State back and clears the application so that the next request starts a new one.
 */
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.messages.MessageBus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The host's application. */
public final class ApplicationImpl implements Application {

    private final MessageBus bus = new MessageBus();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    /**
     * The config folder: the system property idea.config.path, else a folder under the user's
     * home.
     */
    public static @NotNull Path configDir() {
        String p = System.getProperty("idea.config.path");
        return p != null ? Path.of(p) : Path.of(System.getProperty("user.home"), ".hexgrain-standin", "config");
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public @NotNull MessageBus getMessageBus() {
        return bus;
    }

    @Override
    public synchronized <T> T getService(@NotNull Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                var constructor = serviceClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                service = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
            }
            if (service instanceof PersistentStateComponent<?> c && storage(c) != null) {
                load(c);
            }
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** The host exits: children go, every stored State is written, the application is cleared. */
    @Override
    public void dispose() {
        Disposer.dispose(this);
    }

    /** Called by the Disposer after the children have gone. */
    private synchronized void exit() {
        for (Object service : services.values()) {
            if (service instanceof PersistentStateComponent<?> c && storage(c) != null) {
                save(c);
            }
        }
        ApplicationManager.setApplication(null);
    }

    {
        // The exit runs as a child registered first, so it is disposed after every later child.
        Disposer.register(this, this::exit);
    }

    private static State storage(PersistentStateComponent<?> c) {
        State st = c.getClass().getAnnotation(State.class);
        return st != null && st.storages().length > 0 ? st : null;
    }

    private static Path file(State st) {
        return configDir().resolve(st.storages()[0].value());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void load(PersistentStateComponent c) {
        State st = storage(c);
        Path file = file(st);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            Object state = c.getState().getClass().getDeclaredConstructor().newInstance();
            var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
            NodeList components = doc.getElementsByTagName("component");
            for (int i = 0; i < components.getLength(); i++) {
                Element component = (Element) components.item(i);
                if (!st.name().equals(component.getAttribute("name"))) {
                    continue;
                }
                NodeList options = component.getElementsByTagName("option");
                for (int k = 0; k < options.getLength(); k++) {
                    Element option = (Element) options.item(k);
                    set(state, option.getAttribute("name"), option.getAttribute("value"));
                }
                c.loadState(state);
            }
        } catch (Exception e) {
            System.err.println("Cannot read " + file + ": " + e);
        }
    }

    private static void set(Object state, String name, String value) {
        try {
            Field f = state.getClass().getField(name);
            Class<?> t = f.getType();
            f.set(state, t == int.class ? Integer.valueOf(value) : t == long.class ? Long.valueOf(value)
                    : t == boolean.class ? Boolean.valueOf(value) : value);
        } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException e) {
            // An unknown option or an unreadable value keeps the field's default.
        }
    }

    private static void save(PersistentStateComponent<?> c) {
        State st = storage(c);
        Object state = c.getState();
        StringBuilder xml = new StringBuilder("<application>\n  <component name=\"")
                .append(StringUtil.escapeXmlEntities(st.name())).append("\">\n");
        for (Field f : state.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object v = f.get(state);
                if (v != null) {
                    xml.append("    <option name=\"").append(f.getName()).append("\" value=\"")
                            .append(StringUtil.escapeXmlEntities(v.toString())).append("\" />\n");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        xml.append("  </component>\n</application>\n");
        try {
            Files.createDirectories(file(st).getParent());
            Files.writeString(file(st), xml, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Cannot write " + file(st) + ": " + e);
        }
    }
}
