/*
 * Supplies a provider's setup: the NSS home directory, configuration file and library directory,
 * plus the logger and resource bundle it should use.
 */
package es.seltedor.cripto.x509.proveedor;

import es.seltedor.applets.operations.AppletsOperations;

import java.util.ResourceBundle;

public interface ConfiguradorProveedores {
    public String getNSSDirectorioHome();
    public String getNSSFicheroConfiguracion();
    public String getNSSDirectorioLibrerias();
    public AppletsOperations.SimpleLogger getLogger();
    public ResourceBundle getBundle();
}
