// Stand-in (org.fenvavia.ngn engine, not served by any registry): kinds of subscription events.
package org.fenvavia.ngn.events;

public enum NgnSubscriptionEventTypes {
	SUBSCRIPTION_NOK,
}
