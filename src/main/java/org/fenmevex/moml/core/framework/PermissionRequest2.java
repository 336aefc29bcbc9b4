/*
 * Pairs a permission request code with a one-shot latch. One thread blocks in waitForResult until
 * another sets granted and calls notifyResult. Codes come from a class-wide counter masked to 16
 * bits, so requests created one after another get distinct codes within that range.
 */
package org.fenmevex.moml.core.framework;

/**
 * One pending permission request of a PermissionChecker: registered with it under its request
 * code on creation, so onRequestPermissionsResult can find it, set granted and wake the thread
 * waiting in owner.waitForResult. The request is its own monitor, so owner is the request itself.
 */
final class PermissionRequest2
{
	/**
	 * Shared by all requests and changed only under the class lock in the constructor.
	 */
	private static int sequence = 0;
	
	final int requestCode;
	boolean granted = false;
	final PermissionRequest2 owner = this;
	
	/**
	 * Set once under the request's own monitor. The wait loop tests it, so a spurious wake-up
	 * keeps waiting and a result that arrived before the wait returns at once.
	 */
	private boolean answered = false;
	
	PermissionRequest2(PermissionChecker checker)
	{
		synchronized (PermissionRequest2.class)
		{
			sequence++;
			// Support-library activities accept only request codes of 16 bits.
			requestCode = (PermissionChecker.requestCodeBase + sequence) & 0xFFFF;
		}
		
		checker.pendingRequests.put(requestCode, this);
	}
	
	/**
	 * Blocks until notifyResult was called; returns at once if it already was.
	 */
	final synchronized void waitForResult()
	{
		boolean interrupted = false;
		
		while (!answered)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		
		// An interrupt does not end the wait. It is remembered and the flag is restored after the
		// result arrives, so the caller still sees it.
		if (interrupted)
			Thread.currentThread().interrupt();
	}
	
	final synchronized void notifyResult()
	{
		answered = true;
		notifyAll();
	}
}
