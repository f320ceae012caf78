/*
 * Finds the NSS configuration and installs NSS as a SunPKCS11 security provider, along with
 * BouncyCastle, then opens PKCS#11 keystores from it. inicializaProveedor must run first: it reads
 * the configdir directory from the NSS config file and stores the main provider in nss.
 * internalGetKeystores then builds the main keystore and calls getModulosAdicionales. That method
 * scans the binary secmod.db in that directory for module/library pairs, resolves each library on
 * disk, and loads one extra SunPKCS11 provider per module. Extra providers are cached by name in
 * additionalProviders so later calls reuse them, and liberaProveedor removes every registered
 * provider from java.security.Security.
 */
package es.seltedor.cripto.x509.proveedor;

import es.seltedor.applets.x509.pantallas.PasswordCallbackHandler;
import es.seltedor.util.detectores.Instalacion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.security.auth.callback.CallbackHandler;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>Proovedor de keystorage utilizando el proovedor de Mozilla
 * </p>
 */

public class ProveedorMozilla extends ProveedorBase {


    // Proveedor principal de mozilla (NSS)
    Provider nss = null;
    // Proveedores adicionales
    Hashtable<String, Provider> additionalProviders = null;
    /**
     * Directory holding secmod.db, taken from the configdir argument of the NSS config file. It
     * stays empty if no such argument is found, and getModulosAdicionales then refuses to scan.
     */
    private String secmodPath = "";


    /**
     * <p>Carga las librerias y el provider</p>
     */
    @Override
    public void inicializaProveedor(final ConfiguradorProveedores cp) {
        // The base class is initialised first, then the config file is parsed, then the native
        // provider is loaded. A missing or unreadable config file is only logged, so the provider
        // is still configured but extra modules will later be skipped.
        super.inicializaProveedor(cp);
        // Leemos el fichero de configuracion para obtener la ruta en la que se
        // encuentra el fichero secmod.db.
        try {
            if (log != null)
                log.debug(".inicializaProveedor() Leyendo el fichero de configuracion para recoger la ruta a secmod.db");
            FileReader fr = new FileReader(cp.getNSSDirectorioHome() + cp.getNSSFicheroConfiguracion());
            try (BufferedReader bf = new BufferedReader(fr)) {
                String strLinea = null;
                while ((strLinea = bf.readLine()) != null) {
                    // From a line starting with nssArgs, the text after configdir is taken up to
                    // the next quote, skipping 11 characters (the keyword plus two more). Example:
                    // nssArgs="configdir='/home/u/nss' certPrefix=''" gives /home/u/nss. If
                    // several lines match, the last one wins.
                    if (strLinea.startsWith("nssArgs")) {
                        int i = strLinea.indexOf("configdir");
                        if (i != -1) {
                            i += 11;
                            int x = strLinea.indexOf("'", i);
                            // Without a closing quote, secmodPath keeps its previous value.
                            if (x != -1)
                                secmodPath = strLinea.substring(i, x);
                        }
                    }
                }
            }
            if (log != null)
                log.debug(".inicializaProveedor() Ruta para localizar el fichero secmod.db="+secmodPath);
        }
        catch (FileNotFoundException e) {
            if (log != null)
                log.error("No se ha encontrado el fichero de configuracion", e);
        }
        catch (IOException e) {
            if (log != null)
                log.error("Error leyendo el fichero de configuracion", e);
        }
        // The configured provider is kept in nss, which internalGetKeystores uses to build the
        // main keystore and liberaProveedor uses to unregister it by name.
        nss = (Provider) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {

                if (log != null)
                    log.debug("Ruta configuración proveedor Mozilla: " + cp.getNSSDirectorioHome());
                // On Windows the three support libraries are loaded from the libraries directory
                // before configuring. A failed load only logs a warning, and configuration is
                // still attempted.
                if (Instalacion.getSO() == Instalacion.SO_NOMBRE.WINDOWS) {
                    try {
                        System.load(cp.getNSSDirectorioLibrerias() + File.separator + "libnspr4.dll");
                    }
                    catch (UnsatisfiedLinkError e) {
                        if (log != null)
                            log.warn(".inicializaProveedor() - No se pudo cargar la libreria libnspr4.dll debido a: " + e);
                    }
                    try {
                        System.load(cp.getNSSDirectorioLibrerias() + File.separator + "libplc4.dll");
                    }
                    catch (UnsatisfiedLinkError e) {
                        if (log != null)
                            log.warn(".inicializaProveedor() - No se pudo cargar la libreria libplc4.dll debido a: " + e);
                    }
                    try {
                        System.load(cp.getNSSDirectorioLibrerias() + File.separator + "libplds4.dll");
                    }
                    catch (UnsatisfiedLinkError e) {
                        if (log != null)
                            log.warn(".inicializaProveedor() - No se pudo cargar la libreria libplds4.dll debido a: " + e);
                    }
                }

                if (log != null)
                    log.debug("ruta:" + cp.getNSSDirectorioHome() + cp.getNSSFicheroConfiguracion());
                // Here configure receives the path of the config file, unlike loadProvider, which
                // passes inline text. BouncyCastle is registered next under the name "BC", the
                // name liberaProveedor removes.
                Provider x = Security.getProvider("SunPKCS11").configure(cp.getNSSDirectorioHome() + cp.getNSSFicheroConfiguracion());
                // Add the PKCS11 provider to the java security package.
                Security.addProvider(x);
                
                // Add a provider in case we want signature validation
                Security.addProvider(new BouncyCastleProvider());
                return x;
            }
        });
    }


    /////////////////////////////////////////////////////////////
    // Liberacion de recursos del proovedor SunPKCS11 (Mozilla)
    /////////////////////////////////////////////////////////////
    @Override
    public void liberaProveedor() {
        // This needs inicializaProveedor to have run, because it reads nss's name. After removal
        // both fields are reset, so a later getModulosAdicionales call loads modules again instead
        // of reusing cached providers.
        Security.removeProvider(nss.getName());
        Security.removeProvider("BC");
        if (additionalProviders != null) {
            Enumeration listaAdicional = additionalProviders.keys();
            while (listaAdicional.hasMoreElements()) {
                Provider x = additionalProviders.get(listaAdicional.nextElement());
                if (log != null)
                    log.debug(".liberaProveedor() Liberando proveedor: " + x.getName());
                Security.removeProvider(x.getName());
            }
            additionalProviders = null;
        }
        nss = null;
    }


    /////////////////////////////////////////////////////////////////////////////
    // Implementación del metodo de la clase base para devolver
    // los keystores
    /////////////////////////////////////////////////////////////////////////////
    @Override
    Hashtable<String, KeyStore> internalGetKeystores() throws KeyStoreException {
        // The main keystore is stored under the key "Mozilla", and its password handler gets a
        // null module name. A KeyStoreException here is not caught and reaches the caller.
        Hashtable<String, KeyStore> keyStores = new Hashtable<String, KeyStore>();
        CallbackHandler cbh = new PasswordCallbackHandler(null, log, resourceBundle);
        KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance("PKCS11", nss,
                new KeyStore.CallbackHandlerProtection(cbh));
        KeyStore ks = ksBuilder.getKeyStore();
        keyStores.put("Mozilla", ks);

        // Obtenemos los otros modulos de proveedores.
        try {
            // getModulosAdicionales adds entries to this same map, so entries added before a
            // failure stay in the result.
            getModulosAdicionales(keyStores);
        }
        catch (Exception error) {
            // A failure with the extra modules is logged at info level only, and the main keystore
            // is still returned.
            if (log != null)
                log.info(".internalGetKeystores() No se han cargado modulos adicionales... continuando con el principal...", error);
        }
        return keyStores;
    }


    ///////////////////////////////////////////////////////////////////
    // Busca otros modulos adicionales de mozilla mediante el
    // fichero secmod.db
    ///////////////////////////////////////////////////////////////////
    private void getModulosAdicionales(Hashtable<String, KeyStore> keyStores) throws ProveedorException {
        if (log != null)
            log.debug(".getModulosAdicionales() Buscando modulos adicionales...");
        // secmodPath must be non-empty, and the file must exist. Otherwise a ProveedorException is
        // thrown, which internalGetKeystores absorbs.
        if ((secmodPath == null) || (secmodPath.length() == 0)) {
            if (log != null)
                log.error("No se ha indicado ruta al fichero secmod.db");
            throw new ProveedorException("No se ha indicado ruta al fichero secmod.db");
        }
        if (log != null)
            log.debug(".getModulosAdicionales() URL:" + secmodPath + "/secmod.db");
        File fichero = new File(secmodPath + "/secmod.db");
        if (!fichero.exists()) {
            if (log != null)
                log.error(".getModulosAdicionales() No existe el fichero secmod.db");
            throw new ProveedorException("No existe el fichero secmod.db");
        }
        try {
            int i = 0;
            // The whole file is copied into memory in 1024-byte chunks before scanning.
            byte[] contenido = new byte[1024];
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            try (BufferedInputStream bf = new BufferedInputStream(new FileInputStream(new File(secmodPath + "/secmod.db")))) {
                while ((i = bf.read(contenido)) != -1)
                    salida.write(contenido, 0, i);
            }
            contenido = salida.toByteArray();
            // Recorremos el array en busca de las entradas del fichero secmod
            Hashtable<String, String> modulos = new Hashtable<String, String>();
            // Every byte offset is tried as the start of an entry, so matches may overlap.
            // Exceptions thrown by buscarModulo, including out-of-range reads at offsets that
            // don't hold a valid entry, are discarded. Each offset is therefore handled on its
            // own. A module name found twice keeps the last library path.
            for (i = 0; i < contenido.length; i++) {
                try {
                    buscarModulo(i, contenido, modulos);
                }
                catch (Exception e) {
                }
            }
            // Inicializamos los modulos
            if (log != null)
                log.debug(".getModulosAdicionales() Abriendo modulos adicionales de mozilla...");
            // Hashtable key order is unspecified, so modules load in no guaranteed order.
            Enumeration listaModulos = modulos.keys();
            if (additionalProviders == null)
                additionalProviders = new Hashtable<String, Provider>();

            while (listaModulos.hasMoreElements()) {
                String clave = (String) listaModulos.nextElement();
                String libreria = modulos.get(clave);
                // The provider name and keystore key are normalised. Example: " My Token " becomes
                // "My_Token".
                String nombre = clave.trim().replaceAll(" ", "_");
                Provider x = null;
                // Comprobar que no ha sido previamente cargado
                if ((additionalProviders != null) && (additionalProviders.containsKey(nombre))) {
                    if (log != null)
                        log.debug(".getModulosAdicionales() Proveedor " + nombre + " ya cargado en la lista");
                    x = additionalProviders.get(nombre);
                    if (log != null)
                        log.debug(".getModulosAdicionales() Proveedor:" + x.getInfo());
                    additionalProviders.put(nombre, x);
                    CallbackHandler cbh = new PasswordCallbackHandler(nombre, log, resourceBundle);
                    KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance("PKCS11", x,
                            new KeyStore.CallbackHandlerProtection(cbh));
                    KeyStore ks = ksBuilder.getKeyStore();
                    keyStores.put(nombre, ks);
                }
                else {
                    // The generated inline config looks like: library=/usr/lib/x.so, name=My_Token
                    // and showInfo=true, each line ended by CRLF.
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append("library=");
                    strBuilder.append(libreria);
                    strBuilder.append("\r\n").append("name=").append(nombre);
                    strBuilder.append("\r\n").append("showInfo=true" + "\r\n");

                    if (log != null)
                        log.debug(".getModulosAdicionales() Fichero configuracion: " + strBuilder.toString());

                    if (log != null)
                        log.debug(".getModulosAdicionales() Inicializando proovedor: " + nombre);
                    // Intentar cargar el proveedor (hasta dos intentos)
                    for (int z = 0; z < 2 && x == null; z++) {
                        try {
                            x = loadProvider(strBuilder.toString());
                        }
                        catch (Exception error) {
                            x = null;
                            if (log != null)
                                log.error(".getModulosAdicionales() Error en el intento " + (z + 1) + " del proovedor " + nombre);
                        }
                    }
                    if (x != null) {
                        if (log != null)
                            log.debug(".getModulosAdicionales() Proveedor:" + x.getInfo());
                        additionalProviders.put(nombre, x);
                        CallbackHandler cbh = new PasswordCallbackHandler(nombre, log, resourceBundle);
                        KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance("PKCS11", x,
                                new KeyStore.CallbackHandlerProtection(cbh));
                        KeyStore ks = ksBuilder.getKeyStore();
                        keyStores.put(nombre, ks);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            // Each caught type becomes a ProveedorException with a fixed message. The original
            // cause is only logged, not attached. The final catch covers any other exception, such
            // as one from getKeyStore.
            if (log != null)
                log.error(".getModulosAdicionales() Error fichero no encontrado: secmod.db", e);
            throw new ProveedorException("Error fichero no encontrado: secmod.db");
        }
        catch (IOException e) {
            if (log != null)
                log.error(".getModulosAdicionales() Error leyendo fichero secmod.db", e);
            throw new ProveedorException("Error leyendo fichero secmod.db");
        }
        catch (KeyStoreException e) {
            if (log != null)
                log.error(".getModulosAdicionales() Error al acceder a un keystore adicional", e);
            throw new ProveedorException("Error al acceder a un keystore adicional");
        } catch (Exception error) {
            if (log != null)
                log.error(".getModulosAdicionales() Error inicializando proovedor/keystore", error);
            throw new ProveedorException("Error inicializando proovedor/keystore");
        }
    }


    /////////////////////////////////////////////////////////////////////////////////
    // Carga un proveedor concreto para un modulo de mozilla
    /////////////////////////////////////////////////////////////////////////////////
    private Provider loadProvider(final String cfgFile) {
        // This runs in a privileged block. configure returns a new provider built from the inline
        // text, and that provider is registered globally before it is returned.
        return (Provider) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                if (ProveedorMozilla.this.log != null)
                    log.debug(".loadProvider() Fichero configuracion: " + cfgFile);
                // The "--" prefix tells SunPKCS11 that the configuration is inline text, not a path.
                Provider x = Security.getProvider("SunPKCS11").configure("--" + cfgFile);
                // Add the PKCS11 provider to the java security package.
                Security.addProvider(x);
                return x;
            }
        });
    }


    /////////////////////////////////////////////////////////////////////////////////
    // Retorna un entero a partir de 2 bytes
    /////////////////////////////////////////////////////////////////////////////////
    private int getShort(byte[] datos, int posicion) {
        // Two bytes are read as an unsigned big-endian value. Example: 0x01 0x02 gives 258, and
        // 0xFF 0xFF gives 65535, because masking prevents sign extension.
        return ((datos[posicion] & 0xFF) << 8 | (datos[posicion + 1] & 0xFF));
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Busca modulos y librerias en el fichero binario secmod
    /////////////////////////////////////////////////////////////////////////////////
    private void buscarModulo(int pos, byte[] contenido, Hashtable<String, String> modulos) {
        // The method returns quietly when fewer than three bytes remain from pos.
        if ((pos < 0) || ((pos + 2) >= contenido.length))
            return;
        int longitud = getShort(contenido, pos);
        // El modulo
        String nombreModulo = new String(contenido, pos + 2, longitud);
        pos += (longitud + 2);
        // La libreria
        longitud = getShort(contenido, pos);
        String nombreLibreria = new String(contenido, pos + 2, longitud);
        // Example: 00 05 "Token" 00 0A "pkcs11.dll" gives module Token and library pkcs11.dll,
        // because the library ends in .dll. Candidates with any other ending are not recorded.
        if ((nombreLibreria.endsWith(".DLL")) || (nombreLibreria.endsWith(".dll")) ||
                (nombreLibreria.endsWith(".so")) || (nombreLibreria.endsWith(".dylib"))) {
            pos += (longitud + 2);
            String ruta = searchPathForFile(nombreLibreria);
            if (ruta != null) {
                if (log != null)
                    log.debug(".buscarModulo() Localizado modulo :" + nombreModulo + " Libreria:" + ruta);
                modulos.put(nombreModulo, ruta);
            }
            else {
                if (log != null)
                    log.info(".buscarModulo() No localizada ruta para libreria:" + nombreLibreria);
            }
        }
        // Every call that reaches this point ends by throwing. Any module found has already been
        // put into modulos, and the scanning loop discards the exception.
        throw new NullPointerException("Intento fallido: " + nombreLibreria);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Busca un fichero en las rutas de java.library.path
    /////////////////////////////////////////////////////////////////////////////////
    private String searchPathForFile(String libreria) {
        // A null or empty name yields null.
        if ((libreria == null) || (libreria.length() == 0))
            return null;
        // The name is first tried as given, either absolute or relative to the working directory.
        if (new File(libreria).exists())
            return libreria;
        // Each directory in java.library.path is tried in order, and the first existing file wins.
        StringTokenizer tokenizer = new StringTokenizer(System.getProperty("java.library.path"), File.pathSeparator);
        while (tokenizer.hasMoreElements()) {
            String ruta = tokenizer.nextToken() + File.separator + libreria;
            if (new File(ruta).exists())
                return ruta;
        }
        // null tells buscarModulo to log the library and skip it.
        return null;
    }


}
