/*
 * Callback for a two-choice dialog, with one method for each answer.
 */
package com.neusoft.kora.component.event;

public interface ConfirmEvent {
	
	public void executeCancel();
	
	public void executeConfirm();

}
