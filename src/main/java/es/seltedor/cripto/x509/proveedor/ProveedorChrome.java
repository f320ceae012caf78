/*
 * Acts for Chrome by delegating to ProveedorMS when os.name contains Windows, in any letter case,
 * and to ProveedorMozilla otherwise. The choice is made on first need and remembered, and the
 * delegate is created lazily and kept, so setup, store lookup and release reach the same instance
 * until liberaProveedor clears them.
 */
package es.seltedor.cripto.x509.proveedor;

import es.seltedor.applets.operations.AppletsOperations;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Hashtable;

public class ProveedorChrome extends ProveedorBase{
    private Boolean useMS = null;
    private ProveedorMozilla provMozilla = null;
    private ProveedorMS provMS= null;

    @Override
    public void inicializaProveedor(ConfiguradorProveedores cp) {
        super.inicializaProveedor(cp);
        if (log!=null&&log.isDebugEnabled())
            log.debug(".inicializaProveedor() ");
        // The delegate receives the same configurator as this wrapper.
        getDelegado().inicializaProveedor(cp);
    }

    @Override
    public void liberaProveedor() {
        super.liberaProveedor();
        if (log!=null&&log.isDebugEnabled())
            log.debug(".liberaProveedor() ");
        // The delegate is released before the remembered choice and instances are cleared; if none
        // was made yet, getDelegado creates one just to release it.
        getDelegado().liberaProveedor();
        useMS = null;
        provMozilla = null;
        provMS = null;
    }

    @Override
    Hashtable<String, KeyStore> internalGetKeystores() throws KeyStoreException {
        if (log!=null&&log.isDebugEnabled())
            log.debug(".internalGetKeystores() ");
        // The cast needs the delegate to be a ProveedorBase, because internalGetKeystores is not
        // part of Proveedor.
        return ((ProveedorBase)getDelegado()).internalGetKeystores();
    }


    /**
     * La idea es detectar mediante la propiedad os.name y ver si lanzamos en Windows MS o cualquier otro un mozilla
     */
    private boolean usarMY(){
        if (useMS==null){
            String nombre = AppletsOperations.getPrivilegedSystemProperty("os.name");
            if (nombre!=null)
                nombre = nombre.toUpperCase();
            else nombre = "";
            // The check runs on the upper-cased name, so "Windows 10" becomes "WINDOWS 10" and
            // matches, while a missing property becomes empty and selects Mozilla.
            useMS = nombre.contains("Windows".toUpperCase());
        }
        return useMS;
    }
    private Proveedor getDelegado(){
        Proveedor result = null;
        if(usarMY()){
            if(provMS==null) provMS = new ProveedorMS();
            result = provMS;
        }else{
            if(provMozilla==null) provMozilla = new ProveedorMozilla();
            result = provMozilla;
        }
        return result;
    }
}
