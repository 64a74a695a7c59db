/*
 * Unchecked exception for an error element in a response. It carries a flag set from that
 * element's user attribute, and the static isUser tests any Throwable.
 */
package org.jallerex.utils.xml.rpc;

public class ServerErrorException extends RuntimeException {
	private boolean user;
	
	public ServerErrorException(String message, boolean user) {
		super(message);
		this.user = user;
	}

	public boolean isUser() {
		return user;
	}
	
	public static boolean isUser(Throwable e) {
		return e instanceof ServerErrorException && ((ServerErrorException) e).isUser();
	}
}
