/*
 * Supplies shared ResourceFactory and Config instances, cached in static fields, and builds DBCP
 * connection pools on request. Each getter first checks its cache, then asks commons-discovery for
 * a registered singleton, then for an implementation class (falling back to DefaultResourceFactory
 * or ConfigImpl), and finally calls that class's static getInstance by reflection. The getters and
 * registerResourceFactory all synchronize on the class, so a factory registered before the first
 * getResourceFactory call means no discovery runs.
 */
package fr.unice.bioinfo.allonto.util;

import fr.unice.bioinfo.allonto.datamodel.DefaultResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.util.Config;
import fr.unice.bioinfo.util.ConfigImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

import org.apache.commons.discovery.DiscoveryException;
import org.apache.commons.discovery.tools.DiscoverClass;
import org.apache.commons.discovery.tools.DiscoverSingleton;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AllontoFactory {
    static Log log = LogFactory.getLog( AllontoFactory.class );

    /**
     * Null until found or registered; while it stays null, every getResourceFactory call runs the
     * whole discovery again.
     */
    static ResourceFactory resourceFactorySingleton = null;
    static Config configSingleton = null;

    public static synchronized ResourceFactory getResourceFactory() {
        if (resourceFactorySingleton != null) return resourceFactorySingleton;

        // A DiscoveryException is swallowed and leaves the field null, so the class-based lookup
        // below still runs.
        try {
            resourceFactorySingleton =
                    (ResourceFactory) DiscoverSingleton.find(ResourceFactory.class);
        } catch (DiscoveryException de) {
        }
        if (resourceFactorySingleton != null) return resourceFactorySingleton;

        Class resourceFactoryClass = null;
        try {
            resourceFactoryClass =
                    (new DiscoverClass()).find(ResourceFactory.class);
        } catch (DiscoveryException de) {
            // When no implementation class can be discovered, the built-in default class is used
            // instead.
            resourceFactoryClass =
                    DefaultResourceFactory.class;
        }
        log.info("Using ResourceFactory=" + resourceFactoryClass);

        Method getSingletonMethod = null;
        try {
            // The chosen class must declare a public static getInstance that takes no arguments;
            // invoke below passes a null target, which works only for a static method.
            getSingletonMethod = resourceFactoryClass.getMethod("getInstance", null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        resourceFactorySingleton = null;
        try {
            // On success the instance is cached and returned by every later call; if invoke
            // throws, the field stays null and the next call retries discovery.
            resourceFactorySingleton = (ResourceFactory) getSingletonMethod.invoke(null, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return resourceFactorySingleton;
    }

    /**
     * Makes the given factory the one that getResourceFactory returns from now on.
     */
    public static synchronized void registerResourceFactory(ResourceFactory resourceFactory) {
        resourceFactorySingleton = resourceFactory;
    }

    /**
     * A pool of connections to the database at url, for PersistentResourceFactory(DataSource).
     * The name only identifies the caller's choice of database.
     */
    public static DataSource createDataSource(String name, String driverClassName, String url,
                                              String user, String password) {
        // Each call builds a new, independent pool; no connection is opened here, since
        // BasicDataSource creates its pool on the first getConnection.
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driverClassName);
        ds.setUrl(url);
        ds.setUsername(user);
        ds.setPassword(password);
        return ds;
    }

    public static synchronized Config getConfig() {
        if (configSingleton != null) return configSingleton;

        try {
            configSingleton =
                    (Config) DiscoverSingleton.find(Config.class);
        } catch (DiscoveryException de) {
        }
        // Same lookup order as getResourceFactory: discovered singleton, then discovered class,
        // then ConfigImpl as the fallback.
        if (configSingleton != null) return configSingleton;

        Class configClass = null;
        try {
            configClass =
                    (new DiscoverClass()).find(Config.class);
        } catch (DiscoveryException de) {
            configClass =
                    ConfigImpl.class;
        }
        log.error("configClass=" + configClass);   // peut être même configImpl !

        Method getSingletonMethod = null;
        try {
            getSingletonMethod = configClass.getMethod("getInstance", null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        log.error("getSingletonMethod=" + getSingletonMethod);

        try {
            // A non-null result is cached, so later calls return it at the first check.
            configSingleton = (Config) getSingletonMethod.invoke(null, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        log.error("configSingleton=" + configSingleton);
        return configSingleton;
    }
}
