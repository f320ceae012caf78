/*
 * Reports the operating system family and the user's home directory, reading both through
 * AppletsOperations.getPrivilegedSystemProperty.
 */
package es.seltedor.util.detectores;

import es.seltedor.applets.operations.AppletsOperations;

public class Instalacion {

    public enum SO_NOMBRE {NO_SOPORTADO, WINDOWS, LINUX};

    public static SO_NOMBRE getSO() {
        String nombre = AppletsOperations.getPrivilegedSystemProperty("os.name");
        // Upper-casing makes the match case-insensitive, and a null os.name becomes empty, which
        // yields NO_SOPORTADO instead of throwing.
        if (nombre!=null)
            nombre=nombre.toUpperCase();
        else
            nombre="";

        if (nombre.contains("LINUX"))
            return Instalacion.SO_NOMBRE.LINUX;
        else if (nombre.contains("WINDOWS"))
            return Instalacion.SO_NOMBRE.WINDOWS;
        else
            return Instalacion.SO_NOMBRE.NO_SOPORTADO;
    }

    public static String getHomeDir() {
        return AppletsOperations.getPrivilegedSystemProperty("user.home");
    }
}
