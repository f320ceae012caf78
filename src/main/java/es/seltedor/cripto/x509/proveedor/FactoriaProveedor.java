/*
 * Maps a browser kind to a new Proveedor on each call; NO_SOPORTADO gives null, so callers must
 * check the result.
 */
package es.seltedor.cripto.x509.proveedor;

public class FactoriaProveedor {
    public static enum PROVEEDOR {MS, MOZILLA, CHROME, NO_SOPORTADO};

    public static Proveedor getProveedor(PROVEEDOR navegador){
    Proveedor result = null;

    switch (navegador){
      case MS : result = new ProveedorMS(); break;
      case MOZILLA: result = new ProveedorMozilla(); break;
      case CHROME : result = new ProveedorChrome(); break;
      default: result = null;
    }
    return result;
    }

}
