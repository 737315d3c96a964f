/*
 * Callbacks for sending packages; only onSuccess must be overridden, and the other stages do
 * nothing by default.
 */
package ua.com.telvolio.fp;

public abstract class OnSendListener {
	public void prepareSend() {}
	
	public void beforeSend(Package[] packages) {}
	public abstract void onSuccess(Package[] packages);
	public void onError(Package[] failed, Package[] sent, Package[] notSent) {}
	public void complete(boolean success) {}

}
