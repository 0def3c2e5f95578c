package com.elvezo.inc.persela;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself,
 * without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service) {
		// The binder may outlive the service. Once the service is collected, the client gets null.
		serviceReference = new WeakReference<>(service);
	}
}
