package ua.com.telvolio.fp.driver;

/**
 * OnExecuteListener
 */
public interface OnExecuteListener {
	/**
	 * If all execute success
	 * @param answer array with {@link ua.com.telvolio.fp.Package}
	 */
	void onSuccess(ua.com.telvolio.fp.Package[] answer);
	/**
	 * If we had error
	 * @param answer array with {@link ua.com.telvolio.fp.Package}
	 */
	void onError(ua.com.telvolio.fp.Package[] answer);
}
