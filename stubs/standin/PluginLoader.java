/*
 * Stand-in for the IDE's plug-in loader. It starts from the real META-INF/plugin.xml on the
 * classpath and the product modules the host has (IDEA: com.intellij.java; Rider:
 * com.intellij.modules.rider): it declares the extension points and registers their extensions,
 * follows each optional <depends config-file> only for a module the host has, creates the actions
 * into their groups, subscribes the application listeners to their topics and keeps the
 * configurables for the Settings dialog.
 */
package standin;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.util.messages.Topic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Loads the plug-in into the stand-in host. */
public final class PluginLoader {

    /** The product module of IntelliJ IDEA's Java support. */
    public static final String JAVA = "com.intellij.java";
    /** The product module of Rider. */
    public static final String RIDER = "com.intellij.modules.rider";

    private final Set<String> modules = new HashSet<>(Set.of("com.intellij.modules.platform",
            "com.intellij.modules.xdebugger"));
    private final Map<String, List<AnAction>> groups = new LinkedHashMap<>();
    private final List<Configurable> configurables = new ArrayList<>();

    private PluginLoader(String product) {
        modules.add(product);
    }

    /** Loads META-INF/plugin.xml for a host with the {@code product} module. */
    public static @NotNull PluginLoader load(@NotNull String product) throws Exception {
        PluginLoader loader = new PluginLoader(product);
        loader.read("META-INF/plugin.xml");
        return loader;
    }

    /** The actions added to {@code groupId}, in order. */
    public @NotNull List<AnAction> group(@NotNull String groupId) {
        return groups.getOrDefault(groupId, List.of());
    }

    /** The settings pages, in order. */
    public @NotNull List<Configurable> configurables() {
        return configurables;
    }

    private void read(String resource) throws Exception {
        Element root;
        try (InputStream in = PluginLoader.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No " + resource + " on the classpath");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        List<String> optional = new ArrayList<>();
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "depends" -> {
                    String module = e.getTextContent().trim();
                    if (e.hasAttribute("config-file")) {
                        if (modules.contains(module)) {
                            optional.add("META-INF/" + e.getAttribute("config-file"));
                        }
                    } else if (!modules.contains(module)) {
                        throw new IllegalStateException("The plug-in needs the module " + module);
                    }
                }
                case "extensionPoints" -> {
                    for (Element ep : children(e)) {
                        ExtensionPointName.registerPoint(ep.getAttribute("qualifiedName"));
                    }
                }
                case "extensions" -> extensions(e);
                case "applicationListeners" -> {
                    for (Element l : children(e)) {
                        subscribe(Class.forName(l.getAttribute("topic")), create(l.getAttribute("class")));
                    }
                }
                case "actions" -> {
                    for (Element a : children(e)) {
                        AnAction action = (AnAction) create(a.getAttribute("class"));
                        action.getTemplatePresentation().setText(a.getAttribute("text"));
                        for (Element add : children(a)) {
                            groups.computeIfAbsent(add.getAttribute("group-id"), g -> new ArrayList<>()).add(action);
                        }
                    }
                }
                default -> {
                    // id, name, vendor and description describe the plug-in; nothing to load.
                }
            }
        }
        // Optional parts come after the main file, whose extension points they extend.
        for (String file : optional) {
            read(file);
        }
    }

    private void extensions(Element extensions) throws Exception {
        String ns = extensions.getAttribute("defaultExtensionNs");
        for (Element x : children(extensions)) {
            String point = ns + "." + x.getTagName();
            if (point.equals("com.intellij.applicationConfigurable")) {
                configurables.add((Configurable) create(x.getAttribute("instance")));
            } else {
                ExtensionPointName.registerExtension(point, create(x.getAttribute("implementation")));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> listenerClass, Object listener) throws ReflectiveOperationException {
        Topic topic = (Topic) listenerClass.getField("TOPIC").get(null);
        Application app = ApplicationManager.getApplication();
        app.getMessageBus().connect(app).subscribe(topic, listener);
    }

    private static Object create(String className) throws ReflectiveOperationException {
        var constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                out.add(e);
            }
        }
        return out;
    }
}
