/*
 * Tests AppJetty's command-line entry and the layered AppConfig behind it. Each test writes
 * property files under target/test-config and checks which layer wins for each key. After each
 * test the default file list is restored and the configuration rebuilt. Context params, additional
 * file locations and system properties set here stay for the rest of the run.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    private static final String[] DEFAULT_FILES = { "config/application.properties" };

    @AfterEach
    void restoreDefaultFiles() {
        AppConfig.setConfigFileLocation(DEFAULT_FILES);
        AppConfig.reload();
    }

    /**
     * Overwrites any earlier file of that name and returns its path as text, relative to the
     * working directory.
     */
    private static String file(String name, String content) throws Exception {
        Path path = Path.of("target", "test-config", name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content).toString();
    }

    /**
     * Swaps System.out for a buffer around run, always restores it and returns what was printed.
     */
    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void commandLineLayersTheConfigurationAndPrintsTheBanner() throws Exception {
        // Each key is defined in every layer it could come from, so the value read shows
        // precedence. Among files, base loses to legacy and legacy to extra; system properties
        // beat all files, and context params beat system properties.
        String base = file("base.properties", "layer.file=base\nlayer.additional=base\nlayer.system=base\nlayer.context=base\n");
        String legacy = file("legacy.properties", "layer.legacy=legacy\nlayer.additional=legacy\n");
        String extra = file("extra.properties", "layer.additional=extra\nlayer.system=extra\nlayer.context=extra\n");
        String banner = file("banner.txt", "TEST BANNER");
        System.setProperty("layer.system", "system");
        System.setProperty("layer.context", "system");

        // --context, --pid and --stat_port are expected to show up as plain configuration keys,
        // and --context_param may be given more than once.
        String out = printed(() -> AppJetty.parseCmdLineAndPrintBanner(new String[] { "--config_location", base,
                "--spring.config.additional-location", legacy, "--config_additional_location", extra,
                "--context_param", "layer.context=context", "--context_param", "second=2",
                "--context", "dev", "--pid", "42", "--stat_port", "3000", "--banner", banner }));

        assertTrue(out.contains("TEST BANNER"), out);
        assertEquals("base", AppJetty.cfg().getString("layer.file"));
        assertEquals("legacy", AppJetty.cfg().getString("layer.legacy"));
        assertEquals("extra", AppJetty.cfg().getString("layer.additional"));
        assertEquals("system", AppJetty.cfg().getString("layer.system"));
        assertEquals("context", AppJetty.cfg().getString("layer.context"));
        assertEquals("2", AppJetty.cfg().getString("second"));
        assertEquals("dev", AppJetty.cfg().getString("context"));
        assertEquals("42", AppJetty.cfg().getString("pid"));
        assertEquals("3000", AppJetty.cfg().getString("stat_port"));

        // Rewriting the file has no effect until reload, because the instance read the file when
        // it was built.
        file("base.properties", "layer.file=changed\n");
        assertEquals("base", AppJetty.cfg().getString("layer.file"));
        AppConfig.reload();
        assertEquals("changed", AppJetty.cfg().getString("layer.file"));

        String classpathBanner = printed(() -> AppJetty.parseCmdLineAndPrintBanner(new String[] { "--banner", "classpath:/config/banner.txt" }));
        assertTrue(classpathBanner.contains("AppJetty service"), classpathBanner);
        // A banner missing from the class path must not throw.
        AppJetty.parseCmdLineAndPrintBanner(new String[] { "--banner", "classpath:/config/missing.txt" });
    }

    @Test
    void helpUnknownOptionsAndUnreadableFilesStopTheStart() {
        // --help must print the usage that lists the options and then abort with a
        // RuntimeException, so the service does not go on starting.
        String usage = printed(() -> assertThrows(RuntimeException.class, () -> AppJetty.parseCmdLineAndPrintBanner(new String[] { "--help" })));
        assertTrue(usage.contains("--config_location"), usage);

        RuntimeException unknown = assertThrows(RuntimeException.class, () -> AppJetty.parseCmdLineAndPrintBanner(new String[] { "--bogus" }));
        // An unknown option must surface as a RuntimeException wrapping the commons-cli
        // ParseException.
        assertInstanceOf(ParseException.class, unknown.getCause());

        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> AppJetty.parseCmdLineAndPrintBanner(new String[] { "--config_location", "missing.properties" }));
        // A missing configuration file must be named in the message, as AppConfig.load does when
        // it cannot read a location.
        assertTrue(missing.getMessage().contains("missing.properties"), missing.getMessage());
    }

    @Test
    void developmentCredentialsAreGeneratedOnceThenKept() {
        // Clears both keys and reloads, so no value left by earlier tests is in place before the
        // first call.
        System.clearProperty("security.user.name");
        System.clearProperty("security.user.password");
        AppConfig.reload();

        AppJetty.generateUserNameAndPassword();
        String password = AppJetty.cfg().getString("security.user.password");
        assertEquals("user", AppJetty.cfg().getString("security.user.name"));
        assertNotNull(password);

        // A second call must keep the first password rather than make a new one.
        AppJetty.generateUserNameAndPassword();
        assertEquals(password, AppJetty.cfg().getString("security.user.password"));
    }
}
