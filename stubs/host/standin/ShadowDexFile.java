// Stand-in for dalvik.system.DexFile, which the JVM lacks: a Robolectric shadow, registered with
// shadows= in src/test/resources/robolectric.properties. Its entries() lists, at run time, every
// class in the class-path entry that holds the app's compiled classes (the entry holding the
// app's BuildConfig, target/classes in a Maven build), as a dex file lists the app's classes. So
// GalnofenDiscovery finds the plugin and module classes that are in the build, with no list.
package standin;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {

    /**
     * The file name is ignored and nothing is opened, unlike DexFile, whose constructor opens the
     * named file and throws IOException when it can't.
     */
    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        String buildConfig = RuntimeEnvironment.getApplication().getPackageName().replace('.', '/') + "/BuildConfig.class";
        URL url = ShadowDexFile.class.getClassLoader().getResource(buildConfig);
        try {
            Path root = Paths.get(url.toURI());
            for (int i = buildConfig.split("/").length; i > 0; i--) {
                root = root.getParent();
            }
            Path classes = root;
            try (Stream<Path> files = Files.walk(classes)) {
                List<String> names = files.map(path -> classes.relativize(path).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.').replace('\\', '.'))
                        .collect(Collectors.toList());
                return Collections.enumeration(names);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
