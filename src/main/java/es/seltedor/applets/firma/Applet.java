/*
 * Java applet that signs, co-signs and verifies text or files through a cryptographic provider
 * chosen from applet parameters. init reads the language, browser, log level and
 * certificate-filter parameters, adds helper jars to the system class path, and either creates the
 * provider or locks the applet when the browser or operating system is unsupported. Each operation
 * method returns only a boolean and leaves its outcome in shared fields: the signature bytes in
 * firma and the result in estado and mensajeError. Callers read those fields afterwards through
 * getFirmaBase64, getEstado and getMensajeError. verificaFirmaFichero checks a file against
 * whatever firma currently holds, which comes from the last signing call or from setFirmaBase64.
 * destroy releases the provider and puts every field back to its starting value.
 */
package es.seltedor.applets.firma;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.cripto.x509.proveedor.FactoriaProveedor;
import es.seltedor.cripto.x509.proveedor.FiltroCertificados;
import es.seltedor.cripto.x509.proveedor.Proveedor;
import es.seltedor.cripto.x509.proveedor.ProveedorException;
import es.seltedor.cripto.x509.proveedor.ProveedorGenerico;
import es.seltedor.cripto.x509.validador.Validador;
import es.seltedor.util.detectores.Instalacion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.iharder.Base64;

/**
 * All operations share the instance fields below and none of the methods is synchronized, so each
 * call overwrites the previous outcome. A caller must read getEstado, getMensajeError and
 * getFirmaBase64 before starting the next operation.
 */
public class Applet extends JApplet {

    /**
     * Integer form of the version, compared numerically by checkAppletVersion: 131 accepts a
     * required "130" or "131" but rejects "132".
     */
    private static final int APPLET_VERSION_CHECK = 131;
    public static final String VERSION = "1.3.1";

    /**
     * Códigos de estado para el applet.
     */
    public static final int ESTADO_OK = 0;
    /**
     * Codes in the 1xx range mean the request was refused before any cryptographic work, because
     * of the browser, the operating system, a locked applet or a missing file. ESTADO_ERROR covers
     * decoding, signing and verification failures, including a signature that does not match its
     * file.
     */
    public static final int ESTADO_NAVEGADOR_NO_SOPORTADO = 100;
    public static final int ESTADO_SO_NO_SOPORTADO = 110;
    public static final int ESTADO_PETICION_BLOQUEADA = 120;
    public static final int ESTADO_FICHERO_NO_EXISTE = 130;
    public static final int ESTADO_ERROR = 200;

    /**
     * Languages offered to AppletsOperations.getBundle; init maps the LANG parameter onto one of
     * these three.
     */
    private static final Set SUPPORTED_LANGUAGES = new HashSet(Arrays.asList(new String[] { "es", "gl", "en" }));

    private Instalacion.SO_NOMBRE so = null;
    private FactoriaProveedor.PROVEEDOR proveedor = null;
    private Proveedor p = null;
    /**
     * Outcome of the last operation, exposed through getEstado; it starts at ESTADO_OK and destroy
     * sets it back to ESTADO_OK.
     */
    private int estado = ESTADO_OK;
    /**
     * Set by init when the browser or operating system is unsupported. Each sign, co-sign and
     * verify method tests it first and returns false with ESTADO_PETICION_BLOQUEADA, so those
     * methods never reach p, which stays null in that case.
     */
    private boolean bloqueado = false;
    /**
     * Raw bytes of the last signature produced, or of the one loaded by setFirmaBase64. Signing
     * methods set it to null before calling the provider, so a failed provider call leaves null
     * here rather than an older signature.
     */
    private byte[] firma = null;
    private String mensajeError = null;
    private boolean firmaAnexada = false;
    /**
     * Certificate filter built in init from the FILTRO_* parameters; firmaTextoFiltrada uses it as
     * the base whenever a call passes no filter arguments of its own.
     */
    private FiltroCertificados filtroGlobal = null;
    /**
     * Becomes true only when init has got through provider setup; either early return in init
     * leaves it false. isAppletAlive reports it.
     */
    private boolean appletInit = false;
    /**
     * Starts at LOGLEVEL_INFO and is used by the steps that run before init replaces it with the
     * level from the LogLevel parameter, namely the look-and-feel setup and actualizarPath.
     */
    private AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog("[AppletFirma]",
            AppletsOperations.LOGLEVEL_INFO, System.out);
    private ResourceBundle resourceBundle = null;

    @Override
    public void init() {
        super.init();
        printAppletInfo();
        // The look and feel is set up first, so any failure here is logged through the initial
        // INFO logger.
        inicializaLookAndFeel();

        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                System.setSecurityManager(null);
                return null;
            }
        });
        // actualizarPath reads user.home and changes the system class loader through reflection,
        // so it runs inside a privileged block.
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                actualizarPath();
                return null;
            }
        });

        // LogLevel is parsed with LOGLEVEL_DEBUG as the fallback. The new logger is registered
        // with AppletsOperations and Validador so that those classes log at the same level.
        Integer logLevel = AppletsOperations.toInteger(getParameter("LogLevel"), AppletsOperations.LOGLEVEL_DEBUG);
        log = new AppletsOperations.SimplePrintStreamLog("[AppletFirma]", logLevel.intValue(), System.out);
        AppletsOperations.setSimpleLogger(log);
        Validador.setLogger(log);

        String sIdioma = "es";
        if (getParameter("LANG") != null) {
            sIdioma = getParameter("LANG");
        }
        if (log != null && log.isDebugEnabled()) {
            log.debug("init() idioma = " + sIdioma);
        }

        Locale appletLocale = null;
        // Comparison ignores case. "en" gives en, while "gl" or "gl_ES" gives gl_ES. Any other
        // value gives es_ES, so "GL" becomes gl_ES and "fr" becomes es_ES.
        if ("en".equalsIgnoreCase(sIdioma)) {
            appletLocale = new Locale("en");
        } else if ("gl".equalsIgnoreCase(sIdioma) || "gl_ES".equalsIgnoreCase(sIdioma)) {
            appletLocale = new Locale("gl", "ES");
        } else {
            appletLocale = new Locale("es", "ES");
        }
        // Locale.setDefault changes the default locale of the whole JVM, not only of this applet.
        Locale.setDefault(appletLocale);

        ResourceBundle rBundle = AppletsOperations.getBundle("es.seltedor.applets.firma.messages", SUPPORTED_LANGUAGES,
                appletLocale);
        // A missing bundle is replaced by a dummy, so the later getString calls for error messages
        // do not dereference null.
        if (rBundle == null) {
             rBundle = new AppletsOperations.DummyResourceBundle();
        }
        resourceBundle = rBundle;

        // arranque del ProveedorCriptografico
        String paramBrowser = "IE";
        if (getParameter("BROWSER") != null) {
            paramBrowser = getParameter("BROWSER");
        }

        if (log != null && log.isDebugEnabled()) {
            log.debug(".init() browser = " + paramBrowser);
        }

        // Case-insensitive match: "chrome" selects CHROME, while a value such as "Firefox" becomes
        // NO_SOPORTADO because only "MOZILLA" maps to that provider.
        if (paramBrowser.toUpperCase().compareTo("IE") == 0) {
            proveedor = FactoriaProveedor.PROVEEDOR.MS;
        } else if (paramBrowser.toUpperCase().compareTo("MOZILLA") == 0) {
            proveedor = FactoriaProveedor.PROVEEDOR.MOZILLA;
        } else if (paramBrowser.toUpperCase().compareTo("CHROME") == 0) {
            proveedor = FactoriaProveedor.PROVEEDOR.CHROME;
        } else {
            proveedor = FactoriaProveedor.PROVEEDOR.NO_SOPORTADO;
        }

        if (log != null && log.isDebugEnabled()) {
            log.debug(".init() proveedor = " + proveedor);
        }

        // Returning here skips the operating-system check and provider creation, so p stays null
        // and appletInit stays false; bloqueado keeps later operations away from p.
        if (proveedor == FactoriaProveedor.PROVEEDOR.NO_SOPORTADO) {
            bloqueado = true;
            estado = ESTADO_NAVEGADOR_NO_SOPORTADO;
            mensajeError = resourceBundle.getString("error.navegadorNoSoportado") + " " + paramBrowser + ".";
            log.error(mensajeError);
            return;
        }

        // comprobación del SO
        so = Instalacion.getSO();

        if (log != null && log.isDebugEnabled()) {
            log.debug(".init() so = " + so);
        }
        // Same locking path as for an unsupported browser, but with ESTADO_SO_NO_SOPORTADO.
        if (so == Instalacion.SO_NOMBRE.NO_SOPORTADO) {
            bloqueado = true;
            estado = ESTADO_SO_NO_SOPORTADO;
            mensajeError = resourceBundle.getString("error.sistOperNoSoportado");
            log.error(mensajeError);
            return;
        }

        String tmp = getParameter("FILTRO_VIGENTES");
        // Only "S", in any case, gives true; a missing parameter or any other value gives false.
        Boolean blnFiltroSoloVigentes = tmp != null && tmp.equalsIgnoreCase("S");

        List<String> strFiltroCAs = new ArrayList<String>();
        tmp = null;
        int i = 0;
        // The formatter pads each index to exactly three digits with no grouping and no decimals,
        // so 0 gives "000" and 7 gives "007".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumIntegerDigits(3);
        nf.setMinimumIntegerDigits(3);
        // Reads FILTRO_CAS_000, FILTRO_CAS_001 and so on, stopping at the first missing index.
        // With 000 and 002 present but 001 absent, only the 000 value is collected.
        do {
            tmp = getParameter("FILTRO_CAS_" + nf.format(i));
            if (tmp != null) {
                strFiltroCAs.add(tmp);
                i++;
            }
        } while (tmp != null);

        String strFiltroSerialNumber = getParameter("FILTRO_SERIAL");
        String strFiltroAsuntoContiene = getParameter("FILTRO_ASUNTO");
        tmp = getParameter("FILTRO_NOPREGUNTARSIUNO");
        // Same "S" rule as FILTRO_VIGENTES.
        Boolean blnNoPreguntarSiSoloHayUno = tmp != null && tmp.equalsIgnoreCase("S");

        if (blnFiltroSoloVigentes != null //
                || strFiltroCAs != null //
                || strFiltroSerialNumber != null //
                || strFiltroAsuntoContiene != null //
                || blnNoPreguntarSiSoloHayUno != null) {
            // Each value read above goes into the filter through its setter, with the collected CA
            // list turned into a String array.
            filtroGlobal = new FiltroCertificados();
            if (blnFiltroSoloVigentes != null) {
                filtroGlobal.setFiltroSoloVigentes(blnFiltroSoloVigentes.booleanValue());
            }
            if (strFiltroAsuntoContiene != null) {
                filtroGlobal.setFiltroAsuntoContiene(strFiltroAsuntoContiene);
            }
            if (strFiltroCAs != null) {
                filtroGlobal.setFiltroCAs(strFiltroCAs.toArray(new String[0]));
            }
            if (strFiltroSerialNumber != null) {
                filtroGlobal.setFiltroSerial(strFiltroSerialNumber);
            }
            if (blnNoPreguntarSiSoloHayUno != null) {
                filtroGlobal.setNoPreguntarSiSoloHayUnCert(blnNoPreguntarSiSoloHayUno.booleanValue());
            }
        } else {
            filtroGlobal = null; // por defecto si no recibo algun filtro no hago nada
        }

        if (log != null && log.isDebugEnabled()) {
            log.debug(".init() filtroGlobal =" + filtroGlobal);
        }
        
        // Configuración de la clase ProveedorGenerico
        ProveedorGenerico.setLogger(log);
        ProveedorGenerico.setBundle(resourceBundle);
        
        // The provider matches the browser chosen above and is configured with the same logger and
        // bundle.
        p = FactoriaProveedor.getProveedor(proveedor);
        p.inicializaProveedor(new ConfiguradorCriptografico(log, resourceBundle));
        
        // Reached only when every earlier step of init has returned normally.
        appletInit = true;

        if (log != null && log.isInfoEnabled()) {
            log.info(".init() END" +" returning "+appletInit);
        }
    }
   
    private void printAppletInfo() {
        // Printed straight to System.out rather than through log, so the banner appears whatever
        // the LogLevel.
        StringBuffer buff = new StringBuffer();
        buff.append("\n");
        buff.append(" ---------------------------------------------- \n");
        buff.append("AppletFirmaSLE " + Applet.VERSION + " Ejemplo Software \n");
        buff.append(" ---------------------------------------------- \n");
        System.out.println(buff.toString());
    }

    @Override
    public void start() {
        if (log != null && log.isInfoEnabled()) {
            log.info(".start()");
        }
        // Reapplies the system look and feel and refreshes the existing component tree so the
        // components pick it up.
        inicializaLookAndFeel();
        SwingUtilities.updateComponentTreeUI(this);
    }
    
    @Override
    public void stop() {
        if (log != null && log.isInfoEnabled()) {
            log.info(".stop()");
        }
    }
    
    @Override
    public void destroy() {
        if (log != null && log.isInfoEnabled()) {
            log.info(".destroy()");
        }
        // El proveedor no existe si init() terminó antes de crearlo.
        if (p != null) {
            p.liberaProveedor();
        }
        p = null;
        so = null;
        proveedor = null;
        estado = ESTADO_OK;
        firma = null;
        mensajeError = null;
        firmaAnexada = false;
        filtroGlobal = null;
        log = null;
        resourceBundle = null;
        appletInit = false;
        bloqueado = false;
        // Forzamos al colector de basura.
        System.gc();
        System.runFinalization();
        super.destroy();
    }
    
    public boolean isAppletAlive(){
    	// True between a completed init and destroy.
    	return this.appletInit;
    }
    
    private final void inicializaLookAndFeel() {
        // Failures are logged and swallowed, so init and start carry on with the default look and
        // feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    //------------------------------------------------------------------------------------------
    public boolean firmaTexto(String texto) {
        // Delegates with a null format.
        return firmaTextoFormato(texto, null);
    }
    
    //------------------------------------------------------------------------------------------
    public boolean firmaTextoFormato(String texto, String formato) {
          // Passing null for all five filter arguments makes inicializarFiltroCertificados return
          // filtroGlobal unchanged.
          return firmaTextoFiltrada(texto, formato, null, null, null, null, null);
    }

    
    //------------------------------------------------------------------------------------------
    public boolean firmaTextoFiltrada(String texto, String formato, Boolean blnFiltroSoloVigentes, 
    											                          String[] strFiltroCAs, 
                                                                          String strFiltroSerialNumber, 
                                                                          String strFiltroAsuntoContiene, 
                                                                          Boolean blnNoPreguntarSiSoloHayUno) {
        
          // On success the signature from p.firmaTextoCMS goes into firma with ESTADO_OK. A
          // ProveedorException gives ESTADO_ERROR and the generic bundle message, not the
          // provider's own text, and firma stays null.
          log.debug(".firmaTextoFiltrada()");
          if (bloqueado) {
              estado = Applet.ESTADO_PETICION_BLOQUEADA;
              mensajeError = resourceBundle.getString("error.operacionAppletBloqueado");
              log.error(mensajeError);
              return false;
          }

          log.debug(".firmaTextoFiltrada() Iniciada petición de firma.");

          try {
              // Built before firma is cleared, combining the filter from init with any per-call
              // arguments.
              FiltroCertificados filtro = inicializarFiltroCertificados(blnFiltroSoloVigentes, strFiltroCAs,
            		                                                    strFiltroSerialNumber, strFiltroAsuntoContiene, blnNoPreguntarSiSoloHayUno);
              // Clearing first means a failing provider call leaves getFirmaBase64 returning ""
              // instead of an earlier signature.
              firma = null;
              firma = p.firmaTextoCMS(texto, formato, filtro);
              estado = Applet.ESTADO_OK;
          } catch (ProveedorException e) {
              // Se inicializa el mensaje de error.
              log.error(e.getLocalizedMessage(), e);
              estado = Applet.ESTADO_ERROR;
              mensajeError = resourceBundle.getString("error.firmaNoRealizada");
              return false;
          }

          log.debug(".firmaTextoFiltrada() Finalizada petición de firma.");
          return true;
    }
    /**
     * When every argument is null, the result is filtroGlobal itself, which may be null. Otherwise
     * the method starts from a copy of filtroGlobal, or from an empty filter, and overrides only
     * the non-null arguments. For example, a global filter with serial X and soloVigentes true,
     * called with strFiltroCAs {"A"}, yields serial X, soloVigentes true and CAs {"A"}.
     */
    private FiltroCertificados inicializarFiltroCertificados(Boolean blnFiltroSoloVigentes, 
    		                                                 String[] strFiltroCAs, 
                                                             String strFiltroSerialNumber, String strFiltroAsuntoContiene, Boolean blnNoPreguntarSiSoloHayUno) {
        if (blnFiltroSoloVigentes == null //
                && strFiltroCAs == null //
                && strFiltroSerialNumber == null //
                && strFiltroAsuntoContiene == null //
                && blnNoPreguntarSiSoloHayUno == null)
            return filtroGlobal;
        FiltroCertificados result;
        if (filtroGlobal != null) {
            // Una copia: los filtros de esta llamada no cambian el filtro global.
            result = filtroGlobal.clone();
        } else {
            result = new FiltroCertificados();
        }
        if (blnFiltroSoloVigentes != null) {
            result.setFiltroSoloVigentes(blnFiltroSoloVigentes.booleanValue());
        }
        if (strFiltroAsuntoContiene != null) {
            result.setFiltroAsuntoContiene(strFiltroAsuntoContiene);
        }
        if (strFiltroCAs != null) {
            result.setFiltroCAs(strFiltroCAs);
        }
        if (strFiltroSerialNumber != null) {
            result.setFiltroSerial(strFiltroSerialNumber);
        }
        if (blnNoPreguntarSiSoloHayUno != null) {
            result.setNoPreguntarSiSoloHayUnCert(blnNoPreguntarSiSoloHayUno.booleanValue());
        }
        return result;
    }
    
    public int getAppletVersionCheck(){
        // Exposes the integer version that checkAppletVersion compares against.
        return APPLET_VERSION_CHECK;
    }
    
    public boolean checkAppletVersion(String strRequiredVersion){
    	//versionRequerida <= versionApplet
    	try{
    		// Parsed as a decimal integer. Text such as "1.3.1", or a null argument, throws here
    		// and makes the method return false.
    		int requiredVersion = Integer.valueOf(strRequiredVersion).intValue();
    		if (APPLET_VERSION_CHECK >= requiredVersion)
    				return true;
    			else
    				return false;	
    	} catch (Exception ex){
    		return false;
    	}
    }

    public boolean coFirmaTexto(String texto, String firmaBase64) {
    	// Delegates with a null format.
    	return coFirmaTextoFormato(texto, firmaBase64, null);
    }

    //------------------------------------------------------------------------------------------
    public boolean coFirmaTextoFormato(String texto, String firmaBase64, String formato) {
        // Goes through the lock check, then the Base64 decode, then the provider. A decode failure
        // returns before firma is touched. Unlike the other operations, a provider failure stores
        // the provider's own localized message in mensajeError.
        log.debug(".coFirmaTextoFormato()");
        if (bloqueado) {
            estado = Applet.ESTADO_PETICION_BLOQUEADA;
            mensajeError = resourceBundle.getString("error.operacionAppletBloqueado");
            log.error(mensajeError);
            return false;
        }
        byte[] firmaOriginal;
        try {
            firmaOriginal = Base64.decode(firmaBase64);
        } catch (IOException ex) {
            log.error(ex.getLocalizedMessage(), ex);
            estado = Applet.ESTADO_ERROR;
            mensajeError = resourceBundle.getString("error.firmaNoBase64");
            return false;
        }
        log.debug(".coFirmaTextoFormato() Iniciada petición de firma.");
        try {
            // Cleared before the call, as in the other signing methods.
            firma = null;
            firma = p.coFirmaTextoCMS(texto, firmaOriginal, formato);
            estado = Applet.ESTADO_OK;
        } catch (ProveedorException e) {
            log.error(e.getLocalizedMessage(), e);
            mensajeError = e.getLocalizedMessage();
            estado = Applet.ESTADO_ERROR;
            return false;
        }
        log.debug(".coFirmaTextoFormato() Finalizada petición de firma.");
        return true;
    }
    
    //------------------------------------------------------------------------------------------
    public boolean firmaFichero(String pathFichero) {
        // The existence check runs before firma is cleared, so a missing file keeps the previous
        // signature and reports ESTADO_FICHERO_NO_EXISTE with the path added to the message.
        log.debug(".firmaFichero()");
        if (bloqueado) {
            estado = Applet.ESTADO_PETICION_BLOQUEADA;
            mensajeError = resourceBundle.getString("error.operacionAppletBloqueado");
            log.error(mensajeError);
            return false;
        }
        log.debug(".firmaFichero() Iniciada petición de firma para " + pathFichero);
        try {
            File f = new File(pathFichero);
            // Only existence is checked; a relative path resolves against the JVM's working
            // directory.
            if (!f.exists()) {
                estado = Applet.ESTADO_FICHERO_NO_EXISTE;
                mensajeError = resourceBundle.getString("error.ficheroFirmaNoExiste") + " " + pathFichero + ".";
                log.error(mensajeError);
                return false;
            }
            // Para invalidar la posible firma anterior.
            firma = null;
            firma = p.firmaFicheroCMS(f);
            estado = Applet.ESTADO_OK;
        } catch (ProveedorException e) {
            log.error(e.getLocalizedMessage(), e);
            estado = Applet.ESTADO_ERROR;
            mensajeError = resourceBundle.getString("error.firmaNoRealizada");
            return false;
        }
        log.debug(".firmaFichero() Finalizada petición de firma");
        return true;
    }

    //------------------------------------------------------------------------------------------
    public boolean coFirmaFichero(String pathFichero, String firmaBase64) {
        // Order of checks: lock, Base64 decode of the original signature, file existence, provider
        // call. A provider failure reports error.cofirmaNoRealizada.
        log.debug(".coFirmaFichero()");
        if (bloqueado) {
            estado = Applet.ESTADO_PETICION_BLOQUEADA;
            mensajeError = resourceBundle.getString("error.operacionAppletBloqueado");
            log.error(mensajeError);
            return false;
        }
        byte[] firmaOriginal;
        try {
            firmaOriginal = Base64.decode(firmaBase64);
        } catch (IOException ex) {
            log.error(ex.getLocalizedMessage(), ex);
            estado = Applet.ESTADO_ERROR;
            mensajeError = resourceBundle.getString("error.firmaNoBase64");
            return false;
        }
        log.debug(".coFirmaFichero() Iniciada petición de firma para " + pathFichero);
        try {
            File f = new File(pathFichero);
            if (!f.exists()) {
                estado = Applet.ESTADO_FICHERO_NO_EXISTE;
                mensajeError = resourceBundle.getString("error.ficheroFirmaNoExiste") + " " + pathFichero + ".";
                log.error(mensajeError);
                return false;
            }
            // Para invalidar la posible firma anterior.
            firma = null;
            firma = p.coFirmaFicheroCMS(f, firmaOriginal);
            estado = Applet.ESTADO_OK;
        } catch (ProveedorException e) {
            log.error(e.getLocalizedMessage(), e);
            estado = Applet.ESTADO_ERROR;
            mensajeError = resourceBundle.getString("error.cofirmaNoRealizada");
            return false;
        }
        log.debug(".coFirmaFichero() Finalizada petición de firma");
        return true;
    }

    //------------------------------------------------------------------------------------------
    public boolean verificaFirmaFichero(String pathFichero) {
        // The return value says whether the check ran, not whether it matched. A mismatch returns
        // true with ESTADO_ERROR and error.mensajeNoCorrespFirma, while a match gives ESTADO_OK
        // and an empty message, so callers must read getEstado.
        log.debug(".verificaFirmaFichero()");
        if (bloqueado) {
            estado = Applet.ESTADO_PETICION_BLOQUEADA;
            mensajeError = resourceBundle.getString("error.operacionAppletBloqueado");
            log.error(mensajeError);
            return false;
        }
        log.debug(".verificaFirmaFichero() Iniciada petición de verificación para " + pathFichero);
        try {
            File f = new File(pathFichero);
            if (!f.exists()) {
                estado = Applet.ESTADO_FICHERO_NO_EXISTE;
                mensajeError = resourceBundle.getString("error.ficheroVerifNoExiste") + " " + pathFichero + ".";
                log.error(mensajeError);
                return false;
            }
            // The signature checked here is whatever firma holds from the last signing call or
            // setFirmaBase64; verification reads it but never clears it.
            if (firma == null) {
                estado = Applet.ESTADO_ERROR;
                mensajeError = resourceBundle.getString("error.firmaVerifNoIndicada");
                log.error(mensajeError);
                return false;
            }
            if (p.verificaFirmaFicheroCMS(f, firma)) {
                estado = Applet.ESTADO_OK;
                mensajeError = "";
            } else {
                estado = Applet.ESTADO_ERROR;
                mensajeError = resourceBundle.getString("error.mensajeNoCorrespFirma");
                log.error(mensajeError);
            }
            log.debug(".verificaFirmaFichero() Finalizada petición de verificación.");
            return true;
        } catch (ProveedorException e) {
            log.error(e.getLocalizedMessage(), e);
            estado = Applet.ESTADO_ERROR;
            mensajeError = resourceBundle.getString("error.firmaNoVerificada");
            return false;
        }
    }

    //------------------------------------------------------------------------------------------
    public boolean setFirmaBase64(String firma) {
        try {
            // Does not test bloqueado, so a signature can be loaded while the applet is locked.
            this.firma = Base64.decode(firma);
            estado = Applet.ESTADO_OK;
            return true;
        } catch (IOException e) {
            log.error(e.getLocalizedMessage(), e);
            estado = Applet.ESTADO_ERROR;
            mensajeError = resourceBundle.getString("error.firmaNoBase64");
            // On a decode failure any earlier signature is dropped, so a later verification
            // reports error.firmaVerifNoIndicada.
            this.firma = null;
            return false;
        }
    }

    //------------------------------------------------------------------------------------------
    public String getFirmaBase64() {
        if (firma == null) {
            // An empty string also marks a failed or missing signature, for example after a
            // provider failure.
            return "";
        }
        return Base64.encodeBytes(firma);
    }

    
    //------------------------------------------------------------------------------------------
    public int getEstado() {
        // Holds the code set by the most recent operation or setFirmaBase64.
        return estado;
    }

    //------------------------------------------------------------------------------------------
    public String getMensajeError() {
        // Successful signing calls do not reset mensajeError, so a message from an earlier failure
        // can still be returned; check getEstado before trusting it.
        if (mensajeError == null) {
            return "";
        }
        return mensajeError;
    }

    //------------------------------------------------------------------------------------------
    public boolean isFirmaAnexada() {
        return this.firmaAnexada;
    }

    //------------------------------------------------------------------------------------------
    public void setFirmaAnexada(boolean firmaAnexada) {
        this.firmaAnexada = firmaAnexada;
    }

    /**
     * Adds four jars from the .SLE/comunes folder under user.home to the system class loader
     * through its addURL method, and logs the class path before and after.
     */
    public void actualizarPath() {
        URL[] cjto;
        Class claseJVM;
        URLClassLoader cargadorJVM;
        Method metodo;

        // Desde Java 9 el cargador del sistema no es un URLClassLoader; las librerías ya están en el classpath.
        if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
            return;
        }
        cargadorJVM = (URLClassLoader) ClassLoader.getSystemClassLoader();
        cjto = cargadorJVM.getURLs();

        if (log != null && log.isDebugEnabled()) {
            log.debug(".actualizarPath() Actualizando classpath.");
        }

        // RECORREMOS EL CLASSPATH ACTUAL
        if (log != null && log.isDebugEnabled()) {
            log.debug(".actualizarPath() Classpath original: ");
        }

        // Lists the starting class path, one URL per debug line with its index.
        for (int i = 0; i < cjto.length; i++) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(".actualizarPath() " + i + " " + cjto[i].toString());
            }
        }

        claseJVM = URLClassLoader.class;
        // Parameter signature used to find addURL(URL) through reflection.
        Class[] params = new Class[] { java.net.URL.class };
        
        if (log != null && log.isDebugEnabled()) {
            log.debug(".actualizarPath() Añadiendo: ");
        }

        // File.toURL does not check that the file exists, so each path is added whether or not the
        // jar is present. Any Throwable stops the remaining additions and is logged as a warning;
        // if addURL cannot be found, none of the four jars is added.
        try {
            // AHORA AÑADIMOS LOS FICHEROS NECESARIOS AL CLASSPATH
            String home = System.getProperty("user.home");

            if (log != null && log.isDebugEnabled()) {
                log.debug(".actualizarPath() Ruta:" + home + "/.SLE/comunes/commons-logging-1.1.1.jar");
            }
            File objFile = new File(home + "/.SLE/comunes/commons-logging-1.1.1.jar");
            // El metodo "addURL" es protegido y no es accesible directamente.
            metodo = claseJVM.getDeclaredMethod("addURL", params);
            metodo.setAccessible(true);

            URL objUrl = objFile.toURL();
            metodo.invoke(cargadorJVM, objUrl);

            objFile = new File(home + "/.SLE/comunes/log4j-1.2.15.jar");
            objUrl = objFile.toURL();
            metodo.invoke(cargadorJVM, objUrl);

            objFile = new File(home + "/.SLE/comunes/bcprov-jdk16-142.jar");
            objUrl = objFile.toURL();
            metodo.invoke(cargadorJVM, objUrl);

            objFile = new File(home + "/.SLE/comunes/bcmail-jdk16-142.jar");
            objUrl = objFile.toURL();
            metodo.invoke(cargadorJVM, objUrl);
        } catch (Throwable th) {
            if (log != null && log.isWarnEnabled()) {
                log.warn(".actualizarPath() No se ha podido completar la operación" + th.getMessage(), th);
            }
        }

        // Reads the URLs again so the debug output shows the count and entries after the
        // additions.
        cjto = cargadorJVM.getURLs();

        if (log != null && log.isDebugEnabled()) {
            log.debug(".actualizarPath() Classpath modificado:" + cjto.length);
        }

        for (int i = 0; i < cjto.length; i++) {
            if (log != null && log.isDebugEnabled()) {
                log.debug(".actualizarPath() " + i + " " + cjto[i].toString());
            }
        }
    }

}
