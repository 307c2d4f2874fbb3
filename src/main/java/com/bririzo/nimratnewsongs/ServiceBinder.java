/*
 * Hands a bound client the service instance through a weak reference, so the binder alone does not
 * keep the service alive.
 */
package com.bririzo.nimratnewsongs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's process: a bound client reads the service itself.
 */
public class ServiceBinder extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	final WeakReference<Service> service;

	ServiceBinder(Service service) {
		this.service = new WeakReference<>(service);
	}
}
