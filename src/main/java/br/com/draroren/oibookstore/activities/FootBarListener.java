package br.com.draroren.oibookstore.activities;

/**
 * Interface responsible to receive FootBar callbacks
 */
public interface FootBarListener {

	/**
	 * Called with the id of the radio button that became checked.
	 */
	void radioCheckedChanged(int id);

	void configClicked();
	
	void presentationSelectionChanged(int selectionType);
}
