package com.briridor.virtuososdk.client;

/**
 * Told whether the push service is available.
 */
public interface IPushRegistrationObserver {

	/**
	 * @param pushService the push service kind
	 * @param availabilityCode the availability code the push service returned
	 */
	void onServiceAvailabilityResponse(int pushService, int availabilityCode);
}
