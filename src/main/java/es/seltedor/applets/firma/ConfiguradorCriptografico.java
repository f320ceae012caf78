package es.seltedor.applets.firma;

import es.seltedor.applets.instaladores.util.detector.SistemaOperativo;
import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.cripto.x509.proveedor.ConfiguradorProveedores;

import java.io.File;
import java.util.ResourceBundle;

/**
 * 
 * CONFIGURACION APLICABLE A:
 * 		- WINDOWS
 * 		- LINUX
 * 
 * 
 * Para Windows el directorio de las librerias nativas es: 
 * DIRECTORIO DE TRABAJO + .SLE\Windows\jss
 * 
 * Para Linux el directorio de las librerias nativas es:
 * DIRECTORIO DE TRABAJO + .SLE/Linux/jss
 * 
 * 
 * DIRECTORIO DE TRABAJO vendra indicado por la propiedad "user.home" 
 * que es el directorio home del usuario
*/

public class ConfiguradorCriptografico implements ConfiguradorProveedores {
   
	/**
	 * Default used when the constructor receives a null logger; it writes to standard output.
	 */
	private AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
	
	/**
	 * RecursoBundle para la internacionalizacion de los mensajes de LOG que se imprimen desde esta clase
	 */
	protected ResourceBundle resourceBundle = new AppletsOperations.DummyResourceBundle();
	
	/**
	 * Constructor para permitir rebibir caulqueir logger para poder imprimir mensajes tanto por
	 * el puntero al outputstream del navegador como el resto de salidas posibles (consola, fichero, etc...)
	 * ademas tambien para permitir imprimir mensajes en el idioma en el que se haya definido para la 
	 * firma electronica a traves del ResoruceBundle correspondiente
	 * @param log Logger a traves del cual poder imprimir mensajes de log tanto en modo de depuracion como en modo normal
	 * @param bundle Objeto ResourceBundle donde se encuentran los mensajes de LOG en formato texto para los diferentes locales/idiomas
	 * con los que se puede configurar el applet, se recibe para poder asignar el ResuourceBundle solamente si es diferente de null
	 */
	public ConfiguradorCriptografico (AppletsOperations.SimpleLogger log, ResourceBundle bundle){
		
		// Null arguments keep the defaults declared above, so getLogger and getBundle never return
		// null.
		if (log != null){
			this.log = log;
		}
		if (bundle != null){
			this.resourceBundle = bundle;
		}
	
	}	
	
	@Override
	public AppletsOperations.SimpleLogger getLogger (){
		return this.log;
	}

	@Override
	public ResourceBundle getBundle (){
		return this.resourceBundle;
	}	
	
	@Override
	public String getNSSDirectorioHome (){
		
		StringBuilder sb = new StringBuilder();
		
		// The result always ends with a separator, e.g. a home of "/home/u" gives "/home/u/.SLE/".
		// A null home directory is appended as the text "null".
		sb.append(SistemaOperativo.getHomeDir()).append(File.separator).append(".SLE").append(File.separator);
		
		return sb.toString();
	}
	
	@Override
	public String getNSSFicheroConfiguracion (){

		//El nombre del fichero siempre sera el mismo  y en minusculas
		return "nss.cfg";
	}
	
	@Override
	public String getNSSDirectorioLibrerias (){
		
		StringBuilder sb = new StringBuilder();
		
		switch(SistemaOperativo.getSO()){
			
			case WINDOWS:
				sb.append(getNSSDirectorioHome()).append(File.separator).append("Windows").append(File.separator).append("jss");
				break;
				
			case LINUX:
				sb.append(getNSSDirectorioHome()).append(File.separator).append("Linux").append(File.separator).append("jss");
				break;
			
			// Any system other than Windows or Linux has no library directory, so callers receive
			// null.
			default:
				sb=null;
				break;
		}
		
		return ((sb!=null) ? sb.toString() : null);
	}
}
