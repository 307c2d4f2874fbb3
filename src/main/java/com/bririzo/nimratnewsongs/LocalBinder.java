/*
 * Binds a service of type S, holding it through ServiceBinder's weak reference.
 */
package com.bririzo.nimratnewsongs;

import android.app.Service;

public class LocalBinder<S extends Service> extends ServiceBinder {

	LocalBinder(S service) {
		super(service);
	}
}
