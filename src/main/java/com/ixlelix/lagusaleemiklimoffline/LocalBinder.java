package com.ixlelix.lagusaleemiklimoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; they reach the service through serviceReference.
 */
public class LocalBinder<S extends Service> extends Binder {

	public final WeakReference<S> serviceReference;

	public LocalBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
