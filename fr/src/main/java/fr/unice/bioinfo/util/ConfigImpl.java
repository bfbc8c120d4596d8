package fr.unice.bioinfo.util;

import java.net.URL;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ConfigImpl</code> permet la gestion de fichiers de configuration <br>
 * <p/>
 * <p/>
 * In this class the file of property can be specified via the property
 * <code>property</code> which indicate the path of the .cfg.xml file.
 * <p/>
 * <p/>
 * The method <code>getConfiguration()</code> return the configuration
 */
public class ConfigImpl implements Config {
    /**
     * le logger
     */
    private static Log log = LogFactory.getLog(ConfigImpl.class);

    /**
     * l'instance du singleton
     */
    private static ConfigImpl instance = null;

    /**
     * la configuration
     */
    private Configuration config = null;

    /**
     * le constructeur
     */
    private ConfigImpl() {
        //
        // load the property file
        //
        String propFile = System.getProperty("property", "/thea.cfg.xml");
        // A path starting with "/" is resolved from the classpath root. Without it, the path is
        // resolved relative to this class's package. The path can be overridden with the
        // "property" system property.
        URL configURL = getClass().getResource(propFile);

        // Both failure paths fall back to an empty BaseConfiguration, so config is never null and
        // callers can read keys without a null check.
        if (configURL != null) {
            try {
                ConfigurationFactory factory = new ConfigurationFactory();
                factory.setConfigurationURL(configURL);
                config = factory.getConfiguration();
            }
            catch (ConfigurationException ce) {
                // The file was found but could not be parsed, so its settings are ignored
                // entirely.
                log.warn("unable to read configuration file=" + configURL);
                config = new BaseConfiguration();
            }
        }
        else {
            log.warn("unable to find configuration file=" + propFile);
            config = new BaseConfiguration();
        }
    }

    //
    ////  méthodes associés à l'interface du singleton ///
    //

    /**
     * retourn la configuration
     */
    public Configuration getConfiguration() {
        // This returns the shared instance's config, built lazily on first use, as getInstance
        // does.
        if (instance == null)
            instance = new ConfigImpl();
        return instance.config;
    }

    /**
     * obtient l'instance du singleton
     */
    public static Config getInstance() {
        if (instance == null)
            instance = new ConfigImpl();
        return instance;
    }
}
