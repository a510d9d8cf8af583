/*
 * Exposes one boolean execution flag through a paired setter and getter.
 */
package br.com.draroren.oibookstore.interfaces;

public interface ExecutionController {
	public void setExecutionFlag(boolean execution);

	public boolean getExecutionFlag();
}
