// Stand-in (org.fenvavia.ngn engine, not served by any registry): the engine's settings, keyed by
// NgnConfigurationEntry. Values that are put take effect on commit().
package org.fenvavia.ngn.services;

public interface INgnConfigurationService {
	boolean putString(String entry, String value);

	boolean putInt(String entry, int value);

	boolean putBoolean(String entry, boolean value);

	boolean commit();

	String getString(String entry, String defaultValue);
}
