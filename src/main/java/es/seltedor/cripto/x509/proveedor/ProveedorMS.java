/*
 * Prepares the Windows certificate store for the generic CMS code: initialization registers the
 * BouncyCastle provider that is looked up as "BC", release removes it, and the keystore table
 * holds only the unloaded "Windows-MY" store.
 */
package es.seltedor.cripto.x509.proveedor;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProveedorMS extends ProveedorBase {
    
    Provider mscapi = null;
    public void inicializaProveedor(ConfiguradorProveedores cp) {
        super.inicializaProveedor(cp);
        // Registration runs as a privileged action; Security.getProvider returns null when
        // SunMSCAPI is not installed, leaving mscapi null.
        mscapi = (Provider)AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
                Provider x=Security.getProvider("SunMSCAPI");
                Security.addProvider(new BouncyCastleProvider());
                return x;
            }
        });
    }
    
        public void liberaProveedor() {
        Security.removeProvider("BC");
        mscapi=null;
        super.liberaProveedor();
        
    }
    
    Hashtable<String, KeyStore> internalGetKeystores() throws KeyStoreException {
        KeyStore ks = null;
        Hashtable<String, KeyStore> keyStores = new Hashtable();
        ks = KeyStore.getInstance("Windows-MY");
        keyStores.put("Windows-MY", ks);
        
        return keyStores;
    }
    
    
    
    
}
