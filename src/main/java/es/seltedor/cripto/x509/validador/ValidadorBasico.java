package es.seltedor.cripto.x509.validador;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.cripto.x509.proveedor.FiltroCertificados;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * <p>
 * Este es el validador por defecto, no comprueba que el certificado est&eacute;
 * asignado a ninguna autoridad. Aplica el filtro asignado (vigencia, n&uacute;mero
 * de serie, CAs y contenido del asunto) y comprueba el uso DigitalSignature.
 * </p>
 */
public class ValidadorBasico implements ValidadorCA {

    protected AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
    private FiltroCertificados filtro = null;

    @Override
    public void setFiltro(FiltroCertificados filtro) {
        this.filtro = filtro;
    }

    /** Crea un nuevo validador b&aacute;sico */
    public ValidadorBasico() {
    }

    /**
     * <p>Indica si se admite el certificado como v&aacute;lido.</p>
     *
     * <p>Si hay filtro asignado se aplican sus criterios. Adem&aacute;s, si el
     * certificado indica KeyUsage, debe tener activado DigitalSignature.</p>
     *
     * @param certificado Certificado a validar.
     * @return Si se considera v&aacute;lido, o no.
     */
    @Override
    public boolean isValid(X509Certificate certificado) {
        boolean result = true;
        if (certificado != null) {
            if (filtro != null) {
                if (filtro.getFiltroSoloVigentes()) {
                    try {
                        certificado.checkValidity();
                        result = true;
                    } catch (CertificateExpiredException e) {
                        result = false;
                    } catch (CertificateNotYetValidException e) {
                        result = false;
                    }
                }
                if (filtro.getFiltroSerial() != null) {
                    result = result && filtro.getFiltroSerial().equals(certificado.getSerialNumber());
                }
                if (filtro.getFiltroCAs() != null && !filtro.getFiltroCAs().isEmpty()) {
                    result = result && filtro.getFiltroCAs().contains(certificado.getIssuerDN().getName());
                }
                if (filtro.getFiltroAsuntoContiene() != null) {
                    result = result && certificado.getSubjectX500Principal().getName().toUpperCase().contains(filtro.getFiltroAsuntoContiene().toUpperCase());
                }
            }
            
            boolean[] flags = certificado.getKeyUsage();
            if (flags != null && !flags[0]) {
                // La parte que nos interesa para certificar es el uso [0], el DigitalSignature
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * <p>Asigna un nuevo objeto para registrar los eventos del verificador.
     * @param log Objeto para registrar.
     */
    @Override
    public void setLog(AppletsOperations.SimpleLogger log) {
        this.log = log;
    }
}
