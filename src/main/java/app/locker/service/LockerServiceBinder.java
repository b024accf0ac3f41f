package app.locker.service;

import app.tracking.DebugLog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import net.obnolin.applocker.MainApp;

public class LockerServiceBinder {

    //region вспомогательные функции для работы с соединением
    public Handler handler;
    public IBinder binder;
    public final AtomicBoolean bound = new AtomicBoolean(false);

    public interface ConnectionListener {
        void onConnected(IBinder binder);
        void onDisconnected();
    }

    /**
     * Can fire on a binder thread; notifyDisconnected hands the listener call to the handler.
     */
    public final IBinder.DeathRecipient deathRecipient = () -> {
        DebugLog.logDebug("LockerServiceBindHelper binderDied, thread:" + Thread.currentThread().getName());
        notifyDisconnected();
    };

    public ConnectionListener listener;
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Linked before binder is stored; if linking throws, nothing is stored and no
                // connection is reported.
                service.linkToDeath(deathRecipient, 0);
                binder = service;
                notifyConnected();
            } catch (Exception ignored) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.logDebug("LockerServiceBindHelper onServiceDisconnected: " + name + " thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    public void connect(Intent intent, ConnectionListener listener) {
        connect(intent, listener, null);
    }

    public void connect(Intent intent, ConnectionListener listener, Handler handler) {
        // A repeat connect replaces listener and handler even when the binding is reused, and the
        // new listener is told of the connection.
        this.listener = listener;
        this.handler = resolveHandler(handler);

        if (bound.get() && binder != null) {
            bound.set(false);
            notifyConnected();//уже подключены, повторно не привязываемся
            return;
        }

        if (intent == null) return;//нечего нам делать с нулевым интентом

        try {//попытка подключения к сервису
            MainApp.getInstance().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {//не получилось подключиться к сервису, очистим соединение
            notifyDisconnected();
        }
    }

    public final Handler resolveHandler(Handler handler) {//если обработчик не передан, берём цикл текущего потока или главный
        if (handler == null) {
            Looper looper = Looper.myLooper();
            handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
        }
        return handler;
    }

    public void notifyConnected() {//сервис подключен, оповестим ConnectionListener
        // The false-to-true switch lets onConnected fire once per connection (and once per repeat
        // connect, which clears it first), whichever thread gets here.
        if (bound.compareAndSet(false, true)) {
            if (handler.getLooper() == Looper.myLooper() && listener != null) {
                listener.onConnected(binder);
            } else {
                // The posted task reads listener and binder when it runs, so it sees any change
                // made meanwhile.
                handler.post(() -> {
                    if (listener != null) listener.onConnected(binder);
                });
            }
        }
    }

    public void notifyDisconnected() {
        // binderDied and onServiceDisconnected can both arrive; only the first one unlinks and
        // notifies.
        if (bound.compareAndSet(true, false)) {
            try {
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception ignored) {}
            binder = null;
            if (handler.getLooper() == Looper.myLooper() && listener != null) {
                listener.onDisconnected();
            } else {
                handler.post(() -> {
                    if (listener != null) listener.onDisconnected();
                });
            }
        }
    }

    public void unbind() {
        try {//скажем сервису, что мы отключаемся
            // unbindService reports no disconnect, so notifyDisconnected resets bound and binder.
            if (binder != null) {//мы были подключены, но и отключиться можно только по факту подключения
                MainApp.getInstance().unbindService(serviceConnection);
                notifyDisconnected();
            }
        } catch (Throwable e) {//при отключении возникла ошибка, сбросим соединение
            notifyDisconnected();
        }
    }
    //endregion

}
