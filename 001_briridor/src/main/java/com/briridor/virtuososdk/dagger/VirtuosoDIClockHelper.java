package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;

/**
 * Gives code outside the graph (workers, the work manager provider) the component's clock.
 */
public class VirtuosoDIClockHelper {

	@Inject
	IVirtuosoClock clock;

	public VirtuosoDIClockHelper() {
		CommonUtil.getDIContextComponent().inject(this);
	}

	public IVirtuosoClock getClock() {
		return clock;
	}
}
