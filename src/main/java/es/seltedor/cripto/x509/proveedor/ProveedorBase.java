/*
 * Gives providers a shared Proveedor implementation in which a subclass only supplies its key
 * stores, keyed by name, through internalGetKeystores. Each listing or signing call fetches the
 * stores and hands them with its arguments to ProveedorGenerico. A KeyStoreException from fetching
 * them is logged while a logger remains, and rethrown as ProveedorException with the cause kept.
 * Verification needs no stores and goes straight to ProveedorGenerico.
 */
package es.seltedor.cripto.x509.proveedor;

import es.seltedor.applets.operations.AppletsOperations;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;

public abstract class ProveedorBase implements Proveedor {
    /**
     * Used until inicializaProveedor supplies another; liberaProveedor sets it to null, which is
     * why every use in this class checks for null first.
     */
    protected AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
    protected ResourceBundle resourceBundle =  new AppletsOperations.DummyResourceBundle();

    @Override
    public void inicializaProveedor(ConfiguradorProveedores cp) {
        // Logger and bundle are each replaced only when both the configurator and that value are
        // non-null, so a null configurator keeps the current ones.
        if (cp!=null&&cp.getLogger()!=null)
        log = cp.getLogger();
        if (cp!=null&&cp.getBundle()!=null)
        resourceBundle = cp.getBundle();
    }

     @Override
    public void liberaProveedor() {
        // Only the logger is dropped and the bundle stays; store failures are then still thrown as
        // ProveedorException but no longer logged here.
        log = null;
    }

       /**
        * Package-private, so only subclasses in this package can supply stores, and
        * ProveedorChrome can call it on its delegate.
        */
       abstract Hashtable <String , KeyStore> internalGetKeystores() throws KeyStoreException ;

    @Override
    public ArrayList getCertificados() throws ProveedorException {
        return getCertificados(null);
    }
        
    @Override
    public  ArrayList getCertificados(FiltroCertificados filtroCertificados) throws ProveedorException {
        try{
            // The stores are fetched afresh on every call and nothing is cached in this class, so
            // whether repeated calls see the same stores is up to the subclass.
            Hashtable <String , KeyStore> keyStores = internalGetKeystores();
            return ProveedorGenerico.getCertificados(keyStores,filtroCertificados);
        }catch (KeyStoreException ex) {
            if (log != null) {
                log.error(".getCertificados() No se ha podido acceder al almacén de certificados. Detalles: "
                        + ex.getMessage(), ex);
            }
            // Callers get a fixed message; the store's own message goes only to the log and stays
            // reachable through the cause.
            throw new ProveedorException("No se ha podido acceder al almacén de certificados.", ex);
        }
    }
        
    @Override
    public byte[] firmaTextoCMS(String texto) throws ProveedorException {
        // Both shorter overloads end at the three-argument form, so firmaTextoCMS(texto) runs as
        // firmaTextoCMS(texto, null, null).
        return firmaTextoCMS(texto, null);
    }

    @Override
    public  byte[] coFirmaTextoCMS(String texto,  byte[] firmaOriginal) throws ProveedorException {
        // Co-signing has no filter form, so only the alias is filled in, as null.
        return coFirmaTextoCMS(texto, firmaOriginal, null);
    }
    
    @Override
    public byte[] firmaTextoCMS(String texto, String aliasCertificado) throws ProveedorException {
        return firmaTextoCMS(texto, aliasCertificado, null);
    }
    
    @Override
    public byte[] firmaTextoCMS(String texto, String aliasCertificado, FiltroCertificados filtroCertificados) throws ProveedorException {
        // The filter goes on with the stores and text, and chooses the certificates offered.
        try{
            Hashtable <String , KeyStore> keyStores = internalGetKeystores();
            return ProveedorGenerico.firmaTextoCMS(keyStores,texto, aliasCertificado, filtroCertificados);
        }catch (KeyStoreException ex) {
            if (log != null) {
                log.error(".firmaTextoCMS() No se ha podido acceder al almacén de certificados. Detalles: "
                        + ex.getMessage(), ex);
            }
            throw new ProveedorException("No se ha podido acceder al almacén de certificados.", ex);
        }
    }
    
    @Override
    public  byte[] coFirmaTextoCMS(String texto,  byte[] firmaOriginal, String aliasCertificado) throws ProveedorException {
        try{
            Hashtable <String , KeyStore> keyStores = internalGetKeystores();
            return ProveedorGenerico.coFirmaTextoCMS(keyStores,texto, firmaOriginal, aliasCertificado);
        }catch (KeyStoreException ex) {
            if (log != null) {
                log.error(".coFirmaTextoCMS() No se ha podido acceder al almacén de certificados. Detalles: "
                        + ex.getMessage(), ex);
            }
            throw new ProveedorException("No se ha podido acceder al almacén de certificados.", ex);
        }
    }

    @Override
    public byte[] firmaFicheroCMS(File fichero) throws ProveedorException {
        try{
            Hashtable <String , KeyStore> keyStores = internalGetKeystores();
            // File signing takes neither alias nor filter at this level, unlike text signing.
            return ProveedorGenerico.firmaFicheroCMS(keyStores,fichero);
        }catch (KeyStoreException ex) {
            if (log != null) {
                log.error(".firmaFicheroCMS() No se ha podido acceder al almacén de certificados. Detalles: "
                        + ex.getMessage(), ex);
            }
            throw new ProveedorException("No se ha podido acceder al almacén de certificados.", ex);
        }
    }

    @Override
    public byte[] coFirmaFicheroCMS(File fichero, byte[] firmaOriginal) throws ProveedorException {
        try{
            Hashtable <String , KeyStore> keyStores = internalGetKeystores();
            return ProveedorGenerico.coFirmaFicheroCMS(keyStores,fichero, firmaOriginal);
        }catch (KeyStoreException ex) {
            if (log != null) {
                log.error(".coFirmaFicheroCMS() No se ha podido acceder al almacén de certificados. Detalles: "
                        + ex.getMessage(), ex);
            }
            throw new ProveedorException("No se ha podido acceder al almacén de certificados.", ex);
        }
    }

    @Override
    public boolean verificaFirmaTextoCMS(String texto, byte[] firmaCMS) throws ProveedorException {
        // Since no store is fetched, neither liberaProveedor nor a failing store affects
        // verification here.
        return ProveedorGenerico.verificaFirmaTextoCMS(texto, firmaCMS);
    }

    @Override
    public boolean verificaFirmaFicheroCMS(File fichero, byte[] firmaCMS) throws ProveedorException {
        return ProveedorGenerico.verificaFirmaFicheroCMS(fichero, firmaCMS);
    }
}
