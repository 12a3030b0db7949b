/*
 * Holds one process-wide layered configuration, built lazily from static inputs: context params,
 * JVM system properties, then the property files, with the main and additional file lists merged.
 * The static setters only change the inputs, and an existing instance keeps what it read until
 * reload builds a new one. Setters therefore take effect only before the first getInstance or
 * after a reload. Context params are the exception: every instance shares the same
 * BaseConfiguration object and reads it live.
 */
package app.utils.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * The application's configuration, highest precedence first: context params, system properties,
 * the additional configuration files, the configuration files. Among files, a later one wins.
 */
public class AppConfig {
    private static final BaseConfiguration contextParams = new BaseConfiguration();
    private static List<String> configFileLocations = List.of("config/application.properties");
    private static final List<String> additionalConfigFileLocations = new ArrayList<>();
    private static AppConfig instance;

    /**
     * CompositeConfiguration answers from the first added configuration that has the key, so the
     * order of the addConfiguration calls is the precedence.
     */
    private final CompositeConfiguration configs = new CompositeConfiguration();

    private AppConfig() {
        configs.addConfiguration(contextParams);
        configs.addConfiguration(new SystemConfiguration());
        List<String> files = new ArrayList<>(configFileLocations);
        files.addAll(additionalConfigFileLocations);
        // Files are added last to first so that a later file takes precedence; with the default
        // file plus one additional file, the additional one is added first and wins for keys both
        // define.
        for (int i = files.size() - 1; i >= 0; i--) {
            configs.addConfiguration(load(files.get(i)));
        }
    }

    /**
     * Any unreadable location fails construction, so a single bad path in either list makes
     * getInstance or reload throw.
     */
    private static PropertiesConfiguration load(String location) {
        PropertiesConfiguration config = new PropertiesConfiguration();
        try {
            // found in the working directory, else on the class path
            new FileHandler(config).load(location);
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read configuration file " + location, e);
        }
        return config;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public static synchronized void reload() {
        instance = new AppConfig();
    }

    public static synchronized void setConfigFileLocation(String[] locations) {
        configFileLocations = Arrays.asList(locations);
    }

    public static synchronized void addConfigFileLocation(String[] locations) {
        // Additional locations accumulate across calls and nothing here clears them, so every
        // earlier location stays in the next build.
        additionalConfigFileLocations.addAll(Arrays.asList(locations));
    }

    public static synchronized void addContextParamProperty(String key, String value) {
        contextParams.setProperty(key, value);
    }

    public CompositeConfiguration getConfigs() {
        return configs;
    }

    public String getConfig(String key) {
        return configs.getString(key);
    }
}
