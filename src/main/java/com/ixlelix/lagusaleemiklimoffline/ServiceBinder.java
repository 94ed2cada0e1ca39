package com.ixlelix.lagusaleemiklimoffline;

import android.app.Service;

/**
 * The binder AudioCacheService returns from onBind.
 */
public class ServiceBinder<S extends Service> extends LocalBinder<S> {

	public ServiceBinder(S service) {
		super(service);
	}
}
