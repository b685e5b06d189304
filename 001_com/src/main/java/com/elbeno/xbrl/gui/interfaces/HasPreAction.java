package com.elbeno.xbrl.gui.interfaces;

import java.awt.event.ActionEvent;

/**
 *
 * Classes da GUI que implementam esta interface devem realizar alguma ação
 * previa para atualização dos dados ou qualquer outra operação antes das
 * ação principal.
 */
public interface HasPreAction {
	/**
	 * Ação prévia.
	 * 
	 * @param e evento que dispara a ação
	 */
	public void preAction(ActionEvent e);
}
