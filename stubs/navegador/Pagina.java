/*
 * Sustituto de la página web y del Java Plug-in del navegador, que en producción alojan el applet.
 * Ningún navegador actual ejecuta applets: esta clase hace su papel. Recibe los <param> de la
 * página como argumentos NOMBRE=VALOR, crea el applet, le da un AppletStub que responde con ellos
 * y llama a init() y start(). Después lee de la entrada estándar las llamadas que haría el script
 * de la página, una por línea (método|arg1|arg2...), e imprime lo que devuelve cada una. Los
 * elementos de un argumento String[] se separan con ';', porque un DN lleva comas. Al acabar la
 * entrada llama a stop() y destroy().
 */
package navegador;

import es.seltedor.applets.firma.Applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import mscapi.AlmacenWindows;

public class Pagina implements AppletStub {

    private final Map<String, String> parametros = new HashMap<String, String>();

    private Pagina(String[] args) {
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (i > 0) {
                parametros.put(arg.substring(0, i), arg.substring(i + 1));
            }
        }
    }

    /**
     * Carga el applet como lo hace el Java Plug-in: parámetros, init() y start().
     */
    public static Applet abre(String[] args) {
        // Un JRE de Windows trae instalado SunMSCAPI; aquí lo sustituye AlmacenWindows.
        Security.addProvider(new AlmacenWindows());
        Applet applet = new Applet();
        applet.setStub(new Pagina(args));
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Applet applet = abre(args);
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = entrada.readLine()) != null) {
            if (linea.trim().length() > 0) {
                System.out.println(llama(applet, linea.split("\\|", -1)));
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    /**
     * Llama al método público del applet con ese nombre y ese número de argumentos, como el
     * script de la página, y devuelve "nombre: resultado".
     */
    private static String llama(Applet applet, String[] llamada) throws IllegalAccessException {
        String nombre = llamada[0].trim();
        for (Method metodo : applet.getClass().getMethods()) {
            Class<?>[] tipos = metodo.getParameterTypes();
            if (!metodo.getName().equals(nombre) || tipos.length != llamada.length - 1) {
                continue;
            }
            Object[] argumentos = new Object[tipos.length];
            for (int i = 0; i < tipos.length; i++) {
                argumentos[i] = convierte(llamada[i + 1], tipos[i]);
            }
            try {
                return nombre + ": " + metodo.invoke(applet, argumentos);
            } catch (InvocationTargetException e) {
                return nombre + ": excepción " + e.getCause();
            }
        }
        return nombre + ": no existe ese método con " + (llamada.length - 1) + " argumentos";
    }

    private static Object convierte(String valor, Class<?> tipo) {
        if (tipo == boolean.class) {
            return Boolean.valueOf(valor);
        }
        if (valor.length() == 0) {
            return null;
        }
        if (tipo == Boolean.class) {
            return Boolean.valueOf(valor);
        }
        if (tipo == String[].class) {
            return valor.split(";");
        }
        return valor;
    }

    @Override
    public String getParameter(String nombre) {
        return parametros.get(nombre);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return null;
    }

    @Override
    public URL getCodeBase() {
        return null;
    }

    @Override
    public AppletContext getAppletContext() {
        return null;
    }

    @Override
    public void appletResize(int ancho, int alto) {
    }
}
