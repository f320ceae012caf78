/*
 * Builds self-signed RSA certificates, stores them in PKCS#12 files or imports them into a
 * temporary NSS profile with the certutil and pk12util commands, operates the Swing certificate
 * dialog from the test thread, and checks detached CMS signatures with BouncyCastle. A typical
 * test first calls perfilNSS, which also points the JVM-wide user.home at the new temporary
 * directory. It then calls firma, which runs the call under test on its own thread while the test
 * thread waits for CertificadosDialog, selects the matching entry and clicks Firmar. Every PKCS#12
 * file and entry uses the password CLAVE.
 */
package es.seltedor.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import es.seltedor.applets.x509.pantallas.CertificadosDialog;

/**
 * Lo que comparten las pruebas: certificados, perfiles de NSS y el manejo de los diálogos.
 */
public class Entorno {

    /**
     * Password for each PKCS#12 store and each entry in it; pk12util also receives it with -W when
     * importing.
     */
    public static final String CLAVE = "clave";
    /**
     * Milliseconds in a day, as a long: 365 * DIA = 31,536,000,000, which would not fit in an int.
     */
    private static final long DIA = 24L * 3600 * 1000;

    /** Certificado autofirmado con su clave; usos null = sin extensión KeyUsage. */
    public static KeyStore.PrivateKeyEntry certificado(String dn, long serie, int diasVigencia, Integer usos)
            throws Exception {
        // Each call creates a new 2048-bit key pair, and the certificate is signed with its own
        // private key, so issuer and subject carry the same DN.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair claves = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serie));
        gen.setIssuerDN(new X500Principal(dn));
        gen.setSubjectDN(new X500Principal(dn));
        // Validity starts two days before now, so diasVigencia = 0 gives a certificate that ends
        // now and -1 gives one that ended a day ago.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 2 * DIA));
        gen.setNotAfter(new Date(System.currentTimeMillis() + diasVigencia * DIA));
        gen.setPublicKey(claves.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // usos is a bit mask of KeyUsage constants; when given, the extension is marked critical.
        if (usos != null) {
            gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usos.intValue()));
        }
        X509Certificate cert = gen.generate(claves.getPrivate());
        // The chain holds only the self-signed certificate.
        return new KeyStore.PrivateKeyEntry(claves.getPrivate(), new Certificate[] { cert });
    }

    public static KeyStore.PrivateKeyEntry certificado(String dn, long serie) throws Exception {
        // Defaults: one year of validity and the digitalSignature and nonRepudiation usages.
        return certificado(dn, serie, 365, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }

    public static X509Certificate x509(KeyStore.PrivateKeyEntry entrada) {
        return (X509Certificate) entrada.getCertificate();
    }

    public static File p12(File dir, String alias, KeyStore.PrivateKeyEntry... entradas) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Aliases are numbered by position: p12(dir, "nss", a, b) stores a as nss0 and b as nss1
        // in dir/nss.p12, overwriting any existing file.
        for (int i = 0; i < entradas.length; i++) {
            ks.setEntry(alias + i, entradas[i], new KeyStore.PasswordProtection(CLAVE.toCharArray()));
        }
        File f = new File(dir, alias + ".p12");
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, CLAVE.toCharArray());
        }
        return f;
    }

    public static void ejecuta(String... orden) throws Exception {
        // stderr is merged into stdout so that a failure message shows both, and closing stdin
        // makes a command that prompts read end of input.
        Process p = new ProcessBuilder(orden).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is read fully before waitFor, and the assertion message carries the command line
        // and its output when the exit code is not 0.
        assertEquals(String.join(" ", orden) + "\n" + salida, 0, p.waitFor());
    }

    /**
     * Crea un user.home temporal con un perfil de NSS (prefijo "" o "dbm:" para el formato
     * antiguo, el que tiene secmod.db) que guarda los certificados, y su .SLE/nss.cfg.
     */
    public static File perfilNSS(String prefijo, KeyStore.PrivateKeyEntry... entradas) throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File perfil = new File(home, "perfil");
        new File(home, ".SLE").mkdirs();
        perfil.mkdirs();
        // Creates empty NSS databases with no password; the prefix before the directory selects
        // the database format.
        ejecuta("certutil", "-N", "-d", prefijo + perfil, "--empty-password");
        // Imports every entry through a PKCS#12 file written to home/nss.p12.
        ejecuta("pk12util", "-i", p12(home, "nss", entradas).getPath(), "-d", prefijo + perfil, "-W", CLAVE);
        File libreria = null;
        // Scans each directory under /usr/lib; if several contain libsoftokn3.so, the last one
        // found wins, and if none does, the config reads library=null.
        for (File dir : new File("/usr/lib").listFiles()) {
            if (new File(dir, "libsoftokn3.so").exists()) {
                libreria = new File(dir, "libsoftokn3.so");
            }
        }
        Files.write(new File(home, ".SLE/nss.cfg").toPath(), ("name=NSS\nlibrary=" + libreria + "\nnssArgs=\"configdir='"
                + perfil + "' certPrefix='' keyPrefix='' secmod='secmod.db' flags=readOnly\"\nslot=2\n").getBytes());
        // Changes user.home for the whole JVM, so any code that reads it later in the same run
        // sees this temporary directory.
        System.setProperty("user.home", home.getPath());
        return home;
    }

    public static <T> Future<T> enSegundoPlano(Callable<T> llamada) {
        // Runs the call on a new thread so the test thread stays free to operate the dialog the
        // call opens.
        return Executors.newSingleThreadExecutor().submit(llamada);
    }

    public static void enEDT(Runnable r) throws Exception {
        // Blocks until r has run on the event dispatch thread; invokeAndWait must not be called
        // from that thread.
        SwingUtilities.invokeAndWait(r);
    }

    public static <T extends Window> T esperaVentana(Class<T> tipo) throws Exception {
        // Polls 300 times at 100 ms intervals, about 30 seconds, before failing.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (tipo.isInstance(w) && w.isShowing()) {
                    // El EDT termina antes lo que tenga pendiente de la ventana recién mostrada.
                    enEDT(() -> { });
                    return tipo.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No aparece " + tipo.getSimpleName());
    }

    /**
     * Walks the tree depth-first and includes nested components, but not c itself.
     */
    public static <T extends Component> List<T> componentes(Container c, Class<T> tipo) {
        List<T> lista = new ArrayList<T>();
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo)) {
                lista.add(tipo.cast(hijo));
            }
            if (hijo instanceof Container) {
                lista.addAll(componentes((Container) hijo, tipo));
            }
        }
        return lista;
    }

    public static AbstractButton boton(Container c, String texto) {
        for (AbstractButton b : componentes(c, AbstractButton.class)) {
            // Exact text match; the first button in depth-first order wins.
            if (texto.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("No hay botón " + texto);
    }

    public static void pulsa(Container c, String texto) throws Exception {
        enEDT(boton(c, texto)::doClick);
    }

    /** En el diálogo de certificados que aparece, elige el que contiene el texto y pulsa Firmar. */
    public static CertificadosDialog eligeYFirma(String certificado) throws Exception {
        CertificadosDialog d = esperaVentana(CertificadosDialog.class);
        // Uses the first JList found in the dialog.
        final JList lista = componentes(d, JList.class).get(0);
        // Every element whose text contains the string is selected in turn, so with several
        // matches the last stays selected, and with none the selection is left unchanged.
        for (int i = 0; i < lista.getModel().getSize(); i++) {
            if (lista.getModel().getElementAt(i).toString().contains(certificado)) {
                final int indice = i;
                enEDT(() -> lista.setSelectedIndex(indice));
            }
        }
        pulsa(d, "Firmar");
        return d;
    }

    /** Hace la llamada mientras, en el diálogo, se elige el certificado y se pulsa Firmar. */
    public static boolean firma(Callable<Boolean> llamada, String certificado) throws Exception {
        // The call must start before eligeYFirma, because it is the call that opens the dialog;
        // get throws TimeoutException after 60 seconds.
        Future<Boolean> resultado = enSegundoPlano(llamada);
        eligeYFirma(certificado);
        return resultado.get(60, TimeUnit.SECONDS);
    }

    /** Verifica con BouncyCastle la firma CMS separada sobre los datos y devuelve sus firmantes. */
    public static List<String> firmantes(byte[] firma, byte[] datos) throws Exception {
        // Parsed without the data, a detached signature has null signed content.
        assertNull("la firma no es separada", new CMSSignedData(firma).getSignedContent());
        // Parsed again with the data attached so that verify can hash it.
        CMSSignedData s = new CMSSignedData(new CMSProcessableByteArray(datos), firma);
        CertStore certs = s.getCertificatesAndCRLs("Collection", new BouncyCastleProvider());
        List<String> lista = new ArrayList<String>();
        for (Object o : s.getSignerInfos().getSigners()) {
            SignerInformation si = (SignerInformation) o;
            assertEquals("SHA-256", CMSSignedDataGenerator.DIGEST_SHA256, si.getDigestAlgOID());
            // Takes the first certificate in the signature that matches the signer ID;
            // iterator().next() throws if none matches.
            X509Certificate c = (X509Certificate) certs.getCertificates(si.getSID()).iterator().next();
            // Only signers whose signature verifies are listed, by their RFC 2253 name; with two
            // signers and one bad signature, the list holds one name.
            if (si.verify(c.getPublicKey(), new BouncyCastleProvider())) {
                lista.add(c.getSubjectX500Principal().getName());
            }
        }
        return lista;
    }
}
