/*
 * Answers password requests by asking the user through a PasswordDialog, one dialog per callback,
 * passing the module name when one was given. The logger and resource bundle start as an
 * info-level console log and a placeholder bundle, are replaced only by non-null constructor
 * arguments, and are handed to every dialog.
 */
package es.seltedor.applets.x509.pantallas;

import es.seltedor.applets.operations.AppletsOperations;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class PasswordCallbackHandler implements CallbackHandler {

  private AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
  protected ResourceBundle resourceBundle =  new AppletsOperations.DummyResourceBundle();
  private String nombreModulo = null;

  public PasswordCallbackHandler(String nombre, AppletsOperations.SimpleLogger log, ResourceBundle bundle) {
    this.nombreModulo = nombre;
    if (log != null) this.log = log;
    if (bundle != null) this.resourceBundle = bundle;
  }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // Solo soporta password callbacks
      for (int i = 0; i < callbacks.length; i++) {
        // Each callback is checked only when its turn comes, so an unsupported callback that
        // follows a password callback throws after the earlier dialogs were shown and the earlier
        // callbacks already filled.
        if (!(callbacks[i] instanceof PasswordCallback)) {
          throw new UnsupportedCallbackException(callbacks[i],"Callback no reconocido solo se soporta password");
        }
        PasswordDialog jd = null;
        if (nombreModulo==null)
          jd = new PasswordDialog(null, true, null, log, resourceBundle);
        else
          jd = new PasswordDialog(null, true, nombreModulo, log, resourceBundle);

        jd.show();
        // The password is read after show() returns, and the dialog is disposed before the
        // callback receives it.
        char password[] = jd.getPassword();
        jd.dispose();
        ((PasswordCallback)callbacks[i]).setPassword(password);
      }
    }
  }
