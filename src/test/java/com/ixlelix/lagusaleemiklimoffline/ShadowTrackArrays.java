package com.ixlelix.lagusaleemiklimoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a test give the app other track arrays (with @Config(shadows = ShadowTrackArrays.class)):
 * an array put in arrays replaces the resource of that id.
 */
@Implements(Resources.class)
public class ShadowTrackArrays {

	static final Map<Integer, String[]> arrays = new HashMap<>();

	@RealObject
	private Resources resources;

	@Implementation
	protected String[] getStringArray(int id) {
		String[] array = arrays.get(id);
		return array != null ? array : reflector(ResourcesReflector.class, resources).getStringArray(id);
	}

	// Robolectric calls no resetter of a test's own shadow: AppHost calls this for each test.
	static void reset() {
		arrays.clear();
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String[] getStringArray(int id);
	}
}
