// Stand-in for Minecraft 1.20.1's TranslatableTextContent (net.minecraft.class_2588), not the real game code.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class class_2588 implements class_7417 {
    // Every assets/<namespace>/lang/en_us.json on the classpath, read once.
    private static final Map<String, String> LANG = load();

    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    @Override
    public String getString() {
        // LANG holds only en_us entries, whereas Minecraft looks keys up in the selected language
        // before falling back to en_us.
        String template = LANG.getOrDefault(key, key);
        Object[] values = Arrays.stream(args).map(arg -> arg instanceof class_2561 text ? text.getString() : arg).toArray();
        try {
            // String.format accepts any Java conversion, such as %d; Minecraft's own parser
            // supports only %s, %n$s and %%, and shows the plain template for any other.
            return String.format(Locale.ROOT, template, values);
        } catch (IllegalFormatException e) {
            return template;
        }
    }

    private static Map<String, String> load() {
        Map<String, String> lang = new HashMap<>();
        try {
            for (URL url : Collections.list(class_2588.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                    }
                }
                try (Stream<Path> namespaces = Files.list(Path.of(uri))) {
                    for (Path file : (Iterable<Path>) namespaces.map(dir -> dir.resolve("lang/en_us.json"))::iterator) {
                        if (Files.isRegularFile(file)) {
                            try (Reader reader = Files.newBufferedReader(file)) {
                                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                        .forEach(entry -> lang.put(entry.getKey(), entry.getValue().getAsString()));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
        return lang;
    }
}
