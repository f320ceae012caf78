/*
 * Sustituto del almacén de certificados de Windows que el proveedor SunMSCAPI del JDK sirve en
 * Windows. Estas máquinas no tienen Windows: este proveedor, con el mismo nombre "SunMSCAPI",
 * sirve el KeyStore "Windows-MY" leyendo un fichero PKCS#12 indicado por las propiedades del
 * sistema mscapi.almacen (ruta) y mscapi.clave (contraseña), y la firma "SHA256withRSA" con sus
 * claves, que hace el proveedor SunRsaSign del JDK. Como Windows, entrega la clave privada sin
 * pedir contraseña. Solo funcionan los miembros que usa el applet; el resto lanza
 * UnsupportedOperationException.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class AlmacenWindows extends Provider {

    public AlmacenWindows() {
        super("SunMSCAPI", "1.0", "Sustituto del almacén de certificados de Windows sobre un PKCS#12");
        put("KeyStore.Windows-MY", Almacen.class.getName());
        put("Signature.SHA256withRSA", FirmaSHA256RSA.class.getName());
    }

    private static char[] clave() {
        return System.getProperty("mscapi.clave", "").toCharArray();
    }

    public static class Almacen extends KeyStoreSpi {

        private KeyStore pkcs12;

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            try (InputStream in = new FileInputStream(System.getProperty("mscapi.almacen"))) {
                pkcs12 = KeyStore.getInstance("PKCS12");
                pkcs12.load(in, clave());
            } catch (Exception e) {
                throw new IllegalStateException("No se ha podido leer el almacén " + System.getProperty("mscapi.almacen"), e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return pkcs12.aliases();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return pkcs12.getCertificate(alias);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                return pkcs12.getCertificateChain(alias);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException, NoSuchAlgorithmException {
            try {
                return pkcs12.getKey(alias, clave());
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            // Unlike SunMSCAPI, whose Windows-MY store answers alias lookups, counts and
            // entry-type queries, this stub throws UnsupportedOperationException for
            // engineContainsAlias, engineSize, engineIsKeyEntry and engineIsCertificateEntry.
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Firma SHA256withRSA con las claves del almacén; el cálculo lo hace SunRsaSign.
     */
    public static class FirmaSHA256RSA extends SignatureSpi {

        private Signature firma;

        @Override
        protected void engineInitSign(PrivateKey clave) throws InvalidKeyException {
            try {
                firma = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            firma.initSign(clave);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            firma.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            firma.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return firma.sign();
        }

        @Override
        protected void engineInitVerify(PublicKey clave) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            // Unlike SunMSCAPI, which also verifies SHA256withRSA signatures, this stub only
            // signs; engineInitVerify and engineVerify throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
