/*
 * A read-only pair of a validity flag and an expiry date; because the constructor is private,
 * instances can only be created from within this class.
 */
package com.solvador.license;

import java.util.Date;

public final class LicenseValidity
{
	private boolean valid;
	
	private Date expiryDate;
	
	private LicenseValidity(boolean valid, Date expiryDate)
	{
		this.valid = valid;
		this.expiryDate = expiryDate;
	}

	public final boolean getValid()
	{
		return valid;
	}

	public final Date getExpiryDate()
	{
		return expiryDate;
	}
}
