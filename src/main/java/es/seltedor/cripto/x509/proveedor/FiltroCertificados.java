/*
 * Gathers the criteria that listing and signing pass on to narrow the certificates offered: valid
 * ones only, issuing CAs, a serial number, a subject substring, and whether to skip asking when a
 * single certificate remains.
 */
package es.seltedor.cripto.x509.proveedor;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Certificate selection criteria. All start unset, as false or null. A copy made with clone()
 * can be changed without changing the original.
 */
public class FiltroCertificados implements Cloneable {
    private boolean filtroSoloVigentes = false;
    private Set<String> filtroCAs = null;
    private BigInteger filtroSerial = null;
    private String filtroAsuntoContiene = null;
    private boolean noPreguntarSiSoloHayUnCert = false;
    
    public FiltroCertificados() {
    }

    public boolean getNoPreguntarSiSoloHayUnCert() {
        return noPreguntarSiSoloHayUnCert;
    }

    public void setNoPreguntarSiSoloHayUnCert(boolean noPreguntarSiSoloHayUnCert) {
        this.noPreguntarSiSoloHayUnCert = noPreguntarSiSoloHayUnCert;
    }

    public boolean getFiltroSoloVigentes() {
        return filtroSoloVigentes;
    }

    public Set<String> getFiltroCAs() {
        return filtroCAs;
    }

    public BigInteger getFiltroSerial() {
        return filtroSerial;
    }

    public String getFiltroAsuntoContiene() {
        return filtroAsuntoContiene;
    }

    public void setFiltroAsuntoContiene(String filtroAsuntoContiene) {
        this.filtroAsuntoContiene = filtroAsuntoContiene;
    }

    public void setFiltroSoloVigentes(boolean filtroSoloVigentes) {
        this.filtroSoloVigentes = filtroSoloVigentes;
    }

    public void setFiltroCAs(String[] filtroCAs) {
        // A null array leaves any earlier CA set in place instead of clearing it; duplicates
        // collapse, so {"A","A","B"} holds two names.
        if (filtroCAs != null) this.filtroCAs = new HashSet<String>(Arrays.asList(filtroCAs));
    }

    public void setFiltroSerial(String filtroSerial) {
        // Unlike setFiltroCAs, a null serial clears this filter.
        if (filtroSerial != null) {
            try {
                // The string is read as decimal, so "255" is kept as 255 while "ff" fails and
                // becomes -1.
                this.filtroSerial = new BigInteger(filtroSerial);
            } catch (Exception e) {
                // An unparseable serial lets no certificate through: -1 is no certificate's serial,
                // as serial numbers are positive.
                this.filtroSerial = BigInteger.ONE.negate();
            }
        } else this.filtroSerial = null;
    }

    @Override
    public FiltroCertificados clone() {
        try {
            // super.clone copies field values, so the copy refers to the same CA set and
            // BigInteger; the setters replace these fields rather than change them.
            return (FiltroCertificados) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

}
