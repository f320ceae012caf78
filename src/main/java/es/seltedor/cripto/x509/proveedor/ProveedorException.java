/*
 * Checked exception that provider operations throw, with an optional message and an optional
 * underlying cause.
 */
package es.seltedor.cripto.x509.proveedor;

public class ProveedorException extends Exception {
    public ProveedorException() {
    }

    public ProveedorException(String msg) {
        super(msg);
    }

    public ProveedorException(String msg, Throwable cause) {
        super(msg,cause);
    }

}
