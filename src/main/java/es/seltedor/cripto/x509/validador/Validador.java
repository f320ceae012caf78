package es.seltedor.cripto.x509.validador;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.cripto.x509.proveedor.FiltroCertificados;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * <p>
 * Clase que se encarga de validar los certificados a partir de una lista de las
 * Autoridades de Certificación que están registradas. El verificador de cada
 * autoridad se instancia a partir del nombre de su clase.
 * </p>
 */
public class Validador {

    // Log de la aplicación
    private static AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
    private static Validador instancia = null;
    // Lista de autoridades de certificacion
    private InfoCA[] listaCA = {
        new InfoCA("es.seltedor.cripto.x509.validador.ValidadorDNIE",
        "es/seltedor/cripto/x509/validador/dnie_001.pem"),
        new InfoCA("es.seltedor.cripto.x509.validador.ValidadorDNIE",
        "es/seltedor/cripto/x509/validador/dnie_002.pem"),
        new InfoCA("es.seltedor.cripto.x509.validador.ValidadorDNIE",
        "es/seltedor/cripto/x509/validador/dnie_003.pem"),
    };
    private FiltroCertificados filtroCertificados = null;

    /**
     * Asigna el log de la aplicación
     * @param _log Log de la aplicacion
     */
    public static void setLogger(AppletsOperations.SimpleLogger _log) {
        log = _log;
    }

    /**
     * <p>
     * Obtiene un validador que aplica el filtro indicado. Si no se indica filtro
     * se devuelve la instancia compartida.
     * </p>
     * @param filtro Filtro de certificados de búsqueda
     * @return Validador con el filtro indicado
     */
    public static Validador getInstance(FiltroCertificados filtro) {
        if (instancia == null) {
            instancia = new Validador();
            instancia.cargarListaCA();
        }

        if (filtro == null) {
            return instancia;
        } else {
            Validador result = new Validador();
            result.listaCA = instancia.listaCA;
            result.filtroCertificados = filtro;
            return result;
        }
    }

    /**
     *  Constructor privado; la lista de autoridades se carga desde getInstance.
     */
    private Validador() {
    }

    private void cargarListaCA() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            /* Cargar cada uno del los certificados de la lista */
            for (int i = 0; i < listaCA.length; i++) {
                if (log != null) {
                    log.debug(".cargarListaCA() Recurso: " + listaCA[i].getRecurso());
                }
                URL urlRecurso = getClass().getClassLoader().getResource(listaCA[i].getRecurso());
                if (urlRecurso != null) {
                    try (InputStream is = urlRecurso.openStream()) {
                        X509Certificate certCA = (X509Certificate) cf.generateCertificate(is);
                        if (log != null) {
                            log.debug(".cargarListaCA() Cargando certificado:" + certCA.getIssuerX500Principal().toString());
                        }
                        listaCA[i].setCertificado(certCA);
                    }
                } else if (log != null) {
                    log.warn(".cargarListaCA() Recurso no cargado " + listaCA[i].getRecurso());
                }
            }
        } catch (CertificateException e) {
            if (log != null) {
                log.error(".cargarListaCA() No se ha podido crear la factoria de certificados", e);
            }
        } catch (IOException e) {
            if (log != null) {
                log.error(".cargarListaCA() Error en la lectura del recurso", e);
            }
        } catch (Exception error) {
            if (log != null) {
                log.error(".cargarListaCA() Error recuperando registro", error);
            }
        }
    }

    public boolean isValid(X509Certificate certificado) {
        for (int x = 0; x < listaCA.length; x++) {
            if (listaCA[x].getCertificado() != null) {
                try {
                    if (log != null) {
                        log.debug(".isValid() Validando CA " + x);
                    }
                    PublicKey PubCA = listaCA[x].getCertificado().getPublicKey();
                    certificado.verify(PubCA);
                    // Si se ha llegado a este punto es que se ha verificado correctamente
                    ValidadorCA verificador = (ValidadorCA) Class.forName(listaCA[x].getValidador()).newInstance();
                    verificador.setFiltro(filtroCertificados);
                    return verificador.isValid(certificado);
                } catch (Exception error) {
                    if (log != null) {
                        log.debug(".isValid() El proveedor no es valido.");
                    }
                }
            } else {
                if (log != null) {
                    log.warn(".isValid() Lista CA, pos " + x + " Certifiado vacio");
                }
            }
        }
        // Si ninguno ha validado aplicamos el validador basico
        ValidadorBasico verif = new ValidadorBasico();
        verif.setFiltro(filtroCertificados);
        return verif.isValid(certificado);
    }
}
