// Stand-in for Vungle's AdConfig: the settings of one video ad play (unused, since no ad plays).
package com.vungle.publisher;

public class AdConfig {

	public void setIncentivized(boolean incentivized) {
	}

	public void setIncentivizedUserId(String userId) {
	}
}
