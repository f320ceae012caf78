/*
 * Classifies the running platform by uppercasing the os.name property, read through
 * AppletsOperations, and supplies the user.home directory the same way.
 */
package es.seltedor.applets.instaladores.util.detector;

import es.seltedor.applets.operations.AppletsOperations;

public class SistemaOperativo {

	public enum SO_NOMBRE {
		NO_SOPORTADO,
		WINDOWS, 
		LINUX
	}
	
	public static SO_NOMBRE getSO(){
		
		String nombre = AppletsOperations.getPrivilegedSystemProperty("os.name");
		// A missing property becomes an empty string, so the checks below yield NO_SOPORTADO
		// instead of throwing.
		nombre = ((nombre != null) ? nombre.toUpperCase() : "");
		
		if (nombre.contains("LINUX")){
			return SO_NOMBRE.LINUX;
		}else {
			if (nombre.contains("WINDOWS")){
				return SO_NOMBRE.WINDOWS;
			} else{
				return SO_NOMBRE.NO_SOPORTADO;
			}
		}
	}
	
	public static String getHomeDir (){
		return AppletsOperations.getPrivilegedSystemProperty("user.home");
	}
	
}
