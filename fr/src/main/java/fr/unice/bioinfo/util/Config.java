package fr.unice.bioinfo.util;

import org.apache.commons.configuration.Configuration;

/**
 * <code>Config</code> permet la gestion de fichiers de configuration
 */
public interface Config {

    /**
     * Retourne un object implemente via <code>Configuration</code> afin
     * de recuperer les differents couples (cle,valeur) contenus dans le fichier
     * de configuration
     *
     * @return un object implemente via <code>Configuration</code>
     */
    Configuration getConfiguration();

}
