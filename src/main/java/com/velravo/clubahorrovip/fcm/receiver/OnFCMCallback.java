package com.velravo.clubahorrovip.fcm.receiver;

import android.content.Context;
import android.os.Bundle;

import com.velravo.clubahorrovip.tools.PreferenceTool;

/**
 * Define la clase abstracta usada para  implementar los callbacks de acuse de entregar y
 * apertura de notificación Firebase.
 */
public abstract class OnFCMCallback extends Thread implements Runnable {
    // Contexto para acceder a atributos del sistema.
    public Context context;

    // Extras recibidos.
    private Bundle notificationBundle;

    /**
     * Constructor de la clase.
     * @param context Contexto de la app. Permite acceder a atributos del sistema.
     */
    protected OnFCMCallback(Context context) {
        // The context is kept as given. The receivers pass the application context or the
        // broadcast context.
        this.context = context;
    }

    /**
     * Se instancian los métodos a ejecutarse en el hilo de proceso.
     */
    @Override
    public void run() {
        // The steps always run in this order on one thread. An exception in one step skips the
        // steps after it.
        pre_task();
        task();
        post_task();
    }

    /**
     * Permite obtener el registration token asignado por Firebase.
     * @return String con el token correspondiente al cliente registrado.
     */
    protected String getFirebaseRegistrationToken() {
        // Returns null when no context was given. Otherwise it returns the value last saved by
        // PreferenceTool.
        if(getContext() != null)
            return PreferenceTool.getFirebaseRegistrationToken(getContext());
        else
            return null;
    }

    /**
     * Establece los Extras de la notificación recibida.
     * @param notificationBundle Extras de la notificación.
     */
    public void setNotificationBundle(Bundle notificationBundle) {
        // Call this before the thread starts. With null, getExtras() returns null.
        this.notificationBundle = notificationBundle;
    }

    /**
     * Permite obtener los extras de la notificación.
     * @return Extras de la notificación.
     */
    protected Bundle getExtras() {
        return this.notificationBundle;
    }

    /**
     * Permite consultar los atributos del contexto.
     * @return El contexto.
     */
    protected Context getContext() {
        return this.context;
    }

    /**
     * Método que debe contener la definición de las acciones a ejecutar antes de invocar task().
     */
    protected abstract void pre_task();

    /**
     * Método que debe contener la definición de las tareas a ejecutar.
     */
    protected abstract void task();

    /**
     * Método que debe contener la definición de las acciones a ejecutar justo después de task().
     */
    protected abstract void post_task();
}
