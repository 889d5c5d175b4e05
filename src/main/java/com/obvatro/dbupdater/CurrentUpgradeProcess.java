/*
 * Holds the start time and host name read from an unfinished row of the upgrade status table, as
 * filled in by DbVersionProvider.getCurrentUpdateProcess.
 */
package com.obvatro.dbupdater;

import java.util.Date;

public class CurrentUpgradeProcess{
	
	private Date upgradeStart;
	private String hostname;
	
	public Date getUpgradeStart() {
		return upgradeStart;
	}
	public void setUpgradeStart(Date upgradeStart) {
		this.upgradeStart = upgradeStart;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	
}
