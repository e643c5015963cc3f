// Stand-in (org.fenvavia.ngn engine, not served by any registry): kinds of registration events.
package org.fenvavia.ngn.events;

public enum NgnRegistrationEventTypes {
	REGISTRATION_INPROGRESS,
	REGISTRATION_OK,
	UNREGISTRATION_INPROGRESS,
	UNREGISTRATION_OK,
}
