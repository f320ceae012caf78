/*
 * Signs, co-signs and verifies detached CMS (PKCS#7) signatures over UTF-8 text or files, using
 * certificates held in a table of named KeyStores. The public methods wrap their input in a
 * CMSProcessable and delegate to three private workers. firmaCMS and coFirmaCMS load every
 * keystore and collect the certificates that a Validador built from the filter accepts. They then
 * take the only candidate when the filter allows it, or else let the user choose in a
 * CertificadosDialog, and sign with SHA-256 through that keystore's own provider. verificaFirmaCMS
 * checks each signer of an existing signature. The logger and resource bundle are static state
 * shared by all calls, and failures are logged and rethrown as ProveedorException with the
 * original as cause.
 */
package es.seltedor.cripto.x509.proveedor;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.applets.x509.pantallas.CertificadosDialog;
import es.seltedor.applets.x509.vo.CertificadoVO;
import es.seltedor.cripto.x509.validador.Validador;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class ProveedorGenerico {
    
    
    /**
     * Shared by every static method; each use is guarded by a null check, so setLogger(null)
     * silences all logging instead of causing failures.
     */
    private static AppletsOperations.SimpleLogger log=new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
    /**
     * Handed to every CertificadosDialog; stays null until setBundle is called.
     */
    private static ResourceBundle rBundle = null;
    
    /**
     * Because the field is static, the new logger applies to all later calls from any caller.
     */
    public static void setLogger(AppletsOperations.SimpleLogger _log) {
        log = _log;
    }
    
    public static void setBundle(ResourceBundle _rBundle) {
        rBundle = _rBundle;
    }
    
    
    /**
     * Returns an untyped list of X509Certificate from all keystores in the table, keeping those
     * the filter's Validador accepts; order follows the Hashtable key enumeration and then each
     * store's aliases, so callers should not rely on it.
     */
    public static ArrayList getCertificados(Hashtable<String, KeyStore> keyStores, FiltroCertificados filtro) throws 
            ProveedorException {
        
        ArrayList lista = new ArrayList();
        try {
            Enumeration it = keyStores.keys();
            while(it.hasMoreElements()) {
                KeyStore ks = keyStores.get(it.nextElement());
                // Loading with a null stream and password initializes the store before its aliases
                // can be read; the signing paths repeat this call, so each access reloads the
                // store.
                ks.load(null, null);
                Enumeration aliases=ks.aliases();
                X509Certificate c;
                String aliasKey;
                // A validator is built per keystore from the same filter, and it alone decides
                // which certificates are listed.
                Validador objVerify = Validador.getInstance(filtro);
                while (aliases.hasMoreElements()) {
                    aliasKey = (String)aliases.nextElement();
                    // The cast assumes the alias holds an X.509 certificate; any other type throws
                    // ClassCastException, which the catch below turns into a ProveedorException
                    // for the whole call, discarding certificates already collected.
                    c=(X509Certificate)ks.getCertificate(aliasKey);
                    if (objVerify.isValid(c))
                        lista.add(c);
                }
            }
        } catch(Exception ex) {
            if(log!=null) log.error(".getCertificados() No se ha podido acceder al almacén de " +
                    "certificados. Detalles: " + ex.getMessage(), ex);
            // Loading, enumeration and validation failures all end here as one exception, so a
            // single unreadable store makes the whole listing fail.
            throw new ProveedorException("No se ha podido acceder al almacén de certificados.", ex);
        }
        return lista;
        
    }
    
    
    
    public static byte[] firmaTextoCMS(Hashtable<String, KeyStore> keyStores, String texto) 
        throws ProveedorException {
        
        return firmaTextoCMS(keyStores, texto, null);
    }
    
    
    public static byte[] firmaTextoCMS(Hashtable<String, KeyStore> keyStores, String texto, String formatoTexto) 
        throws ProveedorException {
        
        return firmaTextoCMS(keyStores, texto, formatoTexto, null);
    }
    
    
    
    /**
     * The text is encoded as UTF-8 before signing, so a verifier must encode the same string the
     * same way: "é" becomes two bytes, and a different charset yields different bytes and a failed
     * verification. The text and formatoTexto are also what the dialog displays.
     */
    public static byte[] firmaTextoCMS(Hashtable<String, KeyStore> keyStores, String texto, String formatoTexto, FiltroCertificados filtro) 
        throws ProveedorException {
        
        if(log!=null) log.debug(".firmaTextoCMS() Obteniendo texto a firmar.");
        byte[] data=texto.getBytes(StandardCharsets.UTF_8);
        CMSProcessableByteArray datos=new CMSProcessableByteArray(data);
        if(log!=null) log.debug(".firmaTextoCMS() Procedemos a la firma.");
        return firmaCMS(keyStores, datos, texto, formatoTexto, filtro);
        
    }
    
    
    
    /**
     * Passes a null filter, so the user is always asked through the dialog.
     */
    public static byte[] coFirmaTextoCMS(Hashtable<String, KeyStore> keyStores, String texto, byte[] firma) 
        throws ProveedorException {
        
        return coFirmaTextoCMS(keyStores, texto, firma, null);
    }
    
    
    
    public static byte[] coFirmaTextoCMS(Hashtable<String, KeyStore> keyStores, String texto, byte[] firma,
            String formatoTexto) throws ProveedorException {
        
        if(log!=null) log.debug(".coFirmaTextoCMS() Obteniendo texto a cofirmar.");
        // Must match the bytes the previous signature covered, because coFirmaCMS first verifies
        // firma against exactly these bytes.
        byte[] data=texto.getBytes(StandardCharsets.UTF_8);
        CMSProcessableByteArray datos=new CMSProcessableByteArray(data);
        if(log!=null) log.debug(".coFirmaTextoCMS() Procedemos a la cofirma del texto.");
        return coFirmaCMS(keyStores, datos, firma, texto, formatoTexto, null);
        
    }
    
    
    
    /**
     * Passes no filter and no format, so the dialog is always shown, with the file's absolute path
     * as the content it displays.
     */
    public static byte[] firmaFicheroCMS(Hashtable<String, KeyStore> keyStores, File f)
        throws ProveedorException {
        
        if(log!=null) log.debug(".firmaFicheroCMS() Obteniendo fichero a firmar.");
        // The file is read when the signature is generated, so a missing or unreadable file
        // surfaces as a ProveedorException from firmaCMS.
        CMSProcessableFile datos = new CMSProcessableFile(f);
        if(log!=null) log.debug(".firmaFicheroCMS() Procedemos a la firma del fichero "+f.getAbsolutePath());
        return firmaCMS(keyStores, datos, f.getAbsolutePath(), null, null);
        
    }
    
    
    
    /**
     * Same flow as coFirmaTextoCMS, but over the file's bytes; firma must be a detached signature
     * over that same file.
     */
    public static byte[] coFirmaFicheroCMS(Hashtable<String, KeyStore> keyStores, File f, byte[] firma)
        throws ProveedorException {
        
        if(log!=null) log.debug(".coFirmaFicheroCMS() Obteniendo fichero a cofirmar.");
        CMSProcessableFile datos = new CMSProcessableFile(f);
        if(log!=null) log.debug(".coFirmaFicheroCMS() Procedemos a la cofirma del fichero "+f.getAbsolutePath());
        return coFirmaCMS(keyStores, datos, firma, f.getAbsolutePath(), null, null);
        
    }
    
    
    
    /**
     * True only when the signature has at least one signer and each signer verifies against this
     * text's UTF-8 bytes; content that was not the signed content gives false rather than an
     * exception.
     */
    public static boolean verificaFirmaTextoCMS(String texto, byte[] firma)
        throws ProveedorException {
        
        if(log!=null) log.debug(".verificaFirmaTextoCMS() Obteniendo texto a verificar.");
        byte[] data=texto.getBytes(StandardCharsets.UTF_8);
        CMSProcessableByteArray datos=new CMSProcessableByteArray(data);
        if(log!=null) log.debug(".verificaFirmaTextoCMS() Procedemos a verificar la firma del texto. ");
        return verificaFirmaCMS(datos, firma);
        
    }
    
    
    
    /**
     * Same result rules as verificaFirmaTextoCMS, applied to the file's contents.
     */
    public static boolean verificaFirmaFicheroCMS(File f, byte[] firma)
        throws ProveedorException {
        
        if(log!=null) log.debug(".verificaFirmaFicheroCMS() Obteniendo fichero a verificar.");
        CMSProcessableFile datos = new CMSProcessableFile(f);
        if(log!=null) log.debug(".verificaFirmaFicheroCMS() Procedemos a verificar la firma del fichero " + f.getAbsolutePath());
        return verificaFirmaCMS(datos, firma);
        
    }
    
    
    
    /**
     * datos is what gets signed; contenido and formatoContenido only feed the dialog. Returns the
     * DER encoding of a SignedData with one SHA-256 signer and that signer's certificate chain,
     * without the content itself.
     */
    private static byte[] firmaCMS(Hashtable<String, KeyStore> keyStores, CMSProcessable datos, 
            String contenido, String formatoContenido, FiltroCertificados filtro)
        throws ProveedorException {
        
        try {
            
            if(log!=null) log.debug(".firmaCMS() Localizando certificados en el almacen... ");
            Enumeration it = keyStores.keys();
            ArrayList certificados = new ArrayList();
            CertificadoVO cvo;
            X509Certificate c;
            String aliasKey;
            // Holds the current table key so that each CertificadoVO records which keystore it
            // came from, which is needed later to reopen that store.
            String clave = null;
            while (it.hasMoreElements()) {
                clave = (String)it.nextElement();
                KeyStore ks = keyStores.get(clave);
                ks.load(null, null);
                Enumeration aliases=ks.aliases();
                cvo = null;
                Validador objVerify = Validador.getInstance(filtro);
                while (aliases.hasMoreElements()) {
                    aliasKey = (String)aliases.nextElement();
                    c=(X509Certificate)ks.getCertificate(aliasKey);
                    if(objVerify.isValid(c)) {
                        cvo = new CertificadoVO();
                        cvo.setAlias(aliasKey);
                        cvo.setCertificado(c);
                        cvo.setKeyStore(clave);
                        certificados.add(cvo);
                    }
                }
            }
            
            CertificadoVO certificadoSeleccionado = null;
            
            // Example: a filter with the flag set and exactly one accepted certificate across all
            // stores is picked silently; two certificates, none, or a null filter show the dialog,
            // which receives an empty list in the zero case.
            if (filtro!= null && filtro.getNoPreguntarSiSoloHayUnCert() && certificados.size() == 1) {
                
                certificadoSeleccionado = (CertificadoVO)certificados.get(0);
                
            } else {
                
                CertificadosDialog cd = new CertificadosDialog(null, true, log, rBundle);
                cd.setContenido(contenido, formatoContenido);
                cd.setCertificados(certificados);
                cd.setVisible(true);
                // Any action other than signing, such as closing or cancelling, aborts the
                // signature; dispose is called on both paths so the dialog is released either way.
                if(cd.getAccionSolicitada()!=CertificadosDialog.ACCION_FIRMAR){
                    cd.dispose();
                    throw new ProveedorException("Firma cancelada por el usuario");
                }
                certificadoSeleccionado = cd.getCertificadoSeleccionado();
                cd.dispose();
                
            }
            
            // The keystore is found again by the name stored in the selection, which is why the
            // collection loop recorded it.
            KeyStore ks = keyStores.get(certificadoSeleccionado.getKeyStore());
            
            if(log!=null) log.debug(".firmaCMS() Localizando clave privada del certificado " +
                    "seleccionado...");
            
            c = (X509Certificate) ks.getCertificate(
                    certificadoSeleccionado.getAlias());
            
            // The key is requested with a null password; if the alias holds something other than a
            // private key, the cast fails and the catch below reports it as a ProveedorException.
            PrivateKey privKey = (PrivateKey)ks.getKey(certificadoSeleccionado.getAlias(),null);
            
            if(log!=null) log.debug(".firmaCMS() \talias: "+certificadoSeleccionado.getAlias());
            
            // Generation below runs in this provider, so the private key is used by the provider
            // of the store it came from.
            Provider p = ks.getProvider();
            
            if(log!=null) log.debug(".firmaCMS() Generando firma CMS.");
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            
            generator.addSigner(privKey, c, CMSSignedDataGenerator.DIGEST_SHA256);
            
            ArrayList list = new ArrayList();
            
            Certificate[] certificates = ks.getCertificateChain(
                    certificadoSeleccionado.getAlias());
            
            if(log!=null) log.debug(".firmaCMS() \tCadena de certificados :"+((certificates == null)?0:certificates.length));
            
            // A null chain counts as zero, which leaves the store empty and the signature carries
            // no certificates; a chain of three (end entity, intermediate, root) embeds all three.
            int length = (certificates == null)?0:certificates.length;
            
            for (int i=0;i<length; i++) {
                list.add(certificates[i]);
            }
            
            CertStore StoreComplete = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list));

            if(log!=null) log.debug(".firmaCMS() \tComprobamos los certificados:");
            // The selector keeps only certificates valid right now, but that result is only
            // counted for the log; the generator receives the whole store, expired certificates
            // included.
            X509CertSelector cs=new X509CertSelector();
            cs.setCertificateValid(new Date());
            Collection certCollection = StoreComplete.getCertificates(cs);
            if(log!=null) log.debug(".firmaCMS() \tCertificados a incluir en el mensaje:"+certCollection.size());
            generator.addCertificatesAndCRLs(StoreComplete);
            
            // false means the content is not encapsulated: the result is a detached signature, so
            // verification and co-signing must be given the same data again.
            CMSSignedData signedContent = generator.generate(datos, false,p);
            
            // The encoding is parsed back into an ASN.1 object so it can be dumped to the debug
            // log, and that object's DER encoding is what the method returns.
            ASN1InputStream asn1InputStream=new ASN1InputStream(signedContent.getEncoded());
            DERObject dObj = asn1InputStream.readObject();
            if(log!=null) log.debug(".firmaCMS() Resultado firma: "+ASN1Dump.dumpAsString(dObj));
            return dObj.getDEREncoded();
            
        } catch(Exception e) {
            if(log!=null) log.error(".firmaCMS() No se ha podido añadir la firma al documento. " +
                    "Detalles:" + e.getMessage(), e);
            throw new ProveedorException("No se ha podido añadir la firma al documento.", e);
        }
    }
    
    
    
    /**
     * Adds one more signer to an existing detached signature over datos. Every previous signer is
     * verified first, and the co-signature is refused if there are none or any fails. Selection
     * and signing then follow firmaCMS, and the signers and certificates of both signatures are
     * merged into one SignedData.
     */
    private static byte[] coFirmaCMS(Hashtable<String, KeyStore> keyStores, CMSProcessable datos, 
            byte[] firma, String texto, String formatoContenido, FiltroCertificados filtro)
        throws ProveedorException{
        
        try {
            
            if(log!=null) log.debug(".coFirmaCMS() Verificando firma previa...");
            // firma is paired with datos as its detached content; if datos differs, verify below
            // throws a digest mismatch that reaches the generic catch, unlike verificaFirmaCMS,
            // where it yields false.
            CMSSignedData s = new CMSSignedData(datos, firma);
            if(log!=null) log.debug(".coFirmaCMS() \tObteniendo firmantes:");
            
            // "BC" names the BouncyCastle provider, which must already be registered, as
            // ProveedorMS.inicializaProveedor does, or this lookup throws.
            CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
            
            SignerInformationStore  signers = s.getSignerInfos();
            Collection col = signers.getSigners();
            Iterator it = col.iterator();
            // Una firma previa sin firmantes no se da por verificada.
            boolean todosVerificados = !col.isEmpty();
            
            while(it.hasNext()) {
                
                SignerInformation   signer = (SignerInformation)it.next();
                Collection certCollection = certs.getCertificates(signer.getSID());
                Iterator   certIt = certCollection.iterator();
                // The first certificate matching the signer's identifier is used; if the signature
                // lacks it, next() throws NoSuchElementException and the co-signature fails with
                // ProveedorException.
                X509Certificate cert = (X509Certificate)certIt.next();
                
                if(signer.verify(cert.getPublicKey(), "BC")) {
                    if(log!=null) log.debug(".coFirmaCMS() \t\tVerificado :"+cert.getSubjectDN());
                } else {
                    
                    if(log!=null) log.warn(".coFirmaCMS() \t\tNo verificado :"+cert.getSubjectDN());
                    todosVerificados = false;
                    
                }
            }
            
            if (todosVerificados) {
                
                if(log!=null) log.debug(".coFirmaCMS() Localizando certificados en el almacen... ");
                Enumeration itKeys = keyStores.keys();
                ArrayList certificados = new ArrayList();
                CertificadoVO cvo;
                X509Certificate c;
                String aliasKey;
                
                // Collects the candidates exactly as firmaCMS does; changes to the selection rules
                // need to be made in both places.
                while (itKeys.hasMoreElements()) {
                    
                    String clave = (String)itKeys.nextElement();
                    KeyStore ks = keyStores.get(clave);
                    ks.load(null, null);
                    Enumeration aliases=ks.aliases();
                    cvo = null;
                    Validador objVerify = Validador.getInstance(filtro);
                    while (aliases.hasMoreElements()) {
                        aliasKey = (String)aliases.nextElement();
                        c=(X509Certificate)ks.getCertificate(aliasKey);
                        if(objVerify.isValid(c)) {
                            cvo = new CertificadoVO();
                            cvo.setAlias(aliasKey);
                            cvo.setCertificado(c);
                            cvo.setKeyStore(clave);
                            certificados.add(cvo);
                        }
                    }
                    
                }
                
                if(log!=null) log.debug(".coFirmaCMS() Seleccionando certificados de la lista...");
                CertificadoVO certificadoSeleccionado = null;
                
                
                // Both public callers pass a null filter, so in practice the dialog is always
                // shown here.
                if (filtro != null && filtro.getNoPreguntarSiSoloHayUnCert() && certificados.size() == 1) {
                    
                    certificadoSeleccionado = (CertificadoVO)certificados.get(0);
                    
                } else {
                    
                    CertificadosDialog cd = new CertificadosDialog(null, true, log, rBundle);
                    cd.setContenido(texto, formatoContenido);
                    cd.setCertificados(certificados);
                    cd.setVisible(true);
                    if(cd.getAccionSolicitada()!=CertificadosDialog.ACCION_FIRMAR) {
                        cd.dispose();
                        throw new ProveedorException("Firma cancelada por el usuario");
                    }
                    certificadoSeleccionado = cd.getCertificadoSeleccionado();
                    cd.dispose();
                    
                }
                
                if(log!=null) log.debug(".coFirmaCMS() Localizando clave privada del certificado " +
                        "seleccionado...");

                KeyStore ks = keyStores.get(certificadoSeleccionado.getKeyStore());
                
                X509Certificate cert = (X509Certificate)ks.getCertificate(certificadoSeleccionado.getAlias());
                PrivateKey privKey = (PrivateKey)ks.getKey(certificadoSeleccionado.getAlias(),null);
                
                if(log!=null) log.debug(".coFirmaCMS() \talias: "+certificadoSeleccionado.getAlias());
                
                ArrayList list = new ArrayList();
                Certificate[] certificates = ks.getCertificateChain(certificadoSeleccionado.getAlias());
                if(log!=null) log.debug(".coFirmaCMS() \tCadena de certificados :"+((certificates == null)?0:certificates.length));
                int length = (certificates == null)?0:certificates.length;
                for (int i=0;i<length; i++) {
                    list.add(certificates[i]);
                }
                
                if(log!=null) log.debug(".coFirmaCMS() Generando nueva firma...");
                CertStore StoreComplete = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list));
                
                Provider p = ks.getProvider();
                
                CMSSignedDataGenerator g = new CMSSignedDataGenerator();
                g.addSigner(privKey, cert, CMSSignedDataGenerator.DIGEST_SHA256);
                g.addCertificatesAndCRLs(StoreComplete);
                
                
                // Also detached and over the same datos, so the new signer covers the same bytes
                // as the earlier signers.
                CMSSignedData signedContent = g.generate(datos, false, p);
                
                if(log!=null) log.debug(".coFirmaCMS() Añadiendo firmas previas...");
                // The new signer infos are appended to the collection taken from the previous
                // signature, which afterwards holds the earlier signers followed by the new one.
                Collection firmantes = signedContent.getSignerInfos().getSigners();
                Collection firmantesOriginales = s.getSignerInfos().getSigners();
                for (Iterator f = firmantes.iterator(); f.hasNext();) {
                    SignerInformation si = (SignerInformation) f.next();
                    firmantesOriginales.add(si);
                }
                
                // The signer set is first rebuilt from the new signer alone; the merged list that
                // includes the earlier signers is applied only after the certificates are
                // replaced.
                SignerInformationStore sis = new SignerInformationStore(firmantes);
                signedContent=CMSSignedData.replaceSigners(signedContent, sis);
                
                if(log!=null) log.debug(".coFirmaCMS() Añadiendo los certificados de las firmas anteriores...");
                List certList = new ArrayList();
                
                // The certificates of the new and the previous signature are concatenated as they
                // are, so a certificate present in both appears twice: a new chain of 2 and an old
                // set of 3 sharing a root gives a list of 5.
                CertStore cs = signedContent.getCertificatesAndCRLs("Collection", "BC");
                CertStore cso = s.getCertificatesAndCRLs("Collection", "BC");
                certList.addAll(cs.getCertificates(null));
                certList.addAll(cso.getCertificates(null));
                if(log!=null) log.debug(".coFirmaCMS() \tSe incluyen los siguientes certificados:");
                for (Iterator icl = certList.iterator(); icl.hasNext();) {
                    X509Certificate cicl = (X509Certificate) icl.next();
                    if(log!=null) log.debug("\t\t"+cicl.getSubjectDN());
                }
                CertStore ncs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
                
                signedContent=CMSSignedData.replaceCertificatesAndCRLs(signedContent, ncs);
                
                // Final signer set: the previous signers plus the new one, so verifying the result
                // checks every signer.
                sis = new SignerInformationStore(firmantesOriginales);
                signedContent=CMSSignedData.replaceSigners(signedContent, sis);
                
                ASN1InputStream asn1InputStream = new ASN1InputStream(signedContent.getEncoded());
                DERObject dObj = asn1InputStream.readObject();
                if(log!=null) log.debug(".coFirmaCMS() Resultado firma:"+ASN1Dump.dumpAsString(dObj));
                
                return dObj.getDEREncoded();
            } else {
                // Reached when the previous signature has no signers or a signer's verify returns
                // false; a content mismatch throws inside verify and goes to the catch instead.
                throw new ProveedorException("La firma previa presentada no se corresponde con el documento original");
            }
        } catch(Exception e) {
            if(log!=null) log.error(".coFirmaCMS() No se ha podido añadir la nueva firma al " +
                    "documento. Detalles:" + e.getMessage(), e);
            throw new ProveedorException("No se ha podido añadir la nueva firma al documento.", e);
        }
        
    }
    
    
    
    /**
     * Loops over every signer even after one fails, logging each outcome, and returns true only if
     * there was at least one signer and none failed.
     */
    private static boolean verificaFirmaCMS(CMSProcessable datos, byte[] firma)
        throws ProveedorException {
        
        try {
            
            CMSSignedData s = new CMSSignedData(datos, firma);
            
            CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
            
            if(log!=null) log.debug(".verificaFirmaCMS() Obteniendo firmantes:");
            
            SignerInformationStore  signers = s.getSignerInfos();
            
            Collection c = signers.getSigners();
            
            Iterator it = c.iterator();
            
            // Una firma sin firmantes no se da por verificada.
            boolean todosVerificados = !c.isEmpty();
            
            while(it.hasNext())
            {
                SignerInformation   signer = (SignerInformation)it.next();
                // The first matching certificate is used; if none is embedded, next() throws
                // NoSuchElementException and the method throws ProveedorException rather than
                // returning false.
                Collection certCollection = certs.getCertificates(signer.getSID());
                Iterator   certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate)certIt.next();
                
                // Only the certificate's public key reaches verify, so its validity dates and
                // chain play no part in this result.
                if (signer.verify(cert.getPublicKey(), "BC"))
                {
                    if(log!=null) log.debug(".verificaFirmaCMS() Verificado :"+cert.getSubjectDN());
                } else {
                    if(log!=null) log.info(".verificaFirmaCMS() No verificado :"+cert.getSubjectDN());
                    todosVerificados = false;
                }
            }
            
            return todosVerificados;
            
        } catch(CMSSignerDigestMismatchException e) {
            // BouncyCastle señala así que el contenido no es el firmado: la firma no se verifica.
            if(log!=null) log.info(".verificaFirmaCMS() El contenido no corresponde a la firma: " + e.getMessage());
            return false;
        } catch(Exception e) {
            // Malformed signature bytes, an unregistered "BC" provider or a signer without an
            // embedded certificate raise an exception here instead of returning false.
            if(log!=null) log.error(".verificaFirmaCMS() No se ha podido verificar la firma del " +
                    "documento. Detalles:" + e.getMessage(), e);
            throw new ProveedorException("No se ha podido verificar la firma del documento.", e);
        }
    }
    
}
