/*
 * Lets a client in the same process reach the service object through serviceRef; get() on it gives
 * null once the service has been collected.
 */
package com.belbedex.ghassanalshorbaji;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it hands the service itself to the bound client, through a
 * reference that is cleared once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
