package com.elbeno.xbrl.gui.interfaces;

/**
 * 
 * Classes da interface gráfica devem implementar esta interface.
 * Desabilita e habilita as ações de menu Fechar e Salvar
 *
 */
public interface HasEnableDisableSaveCloseExitMenus  {
	/**
	 * Disables the Save, Close and Exit menu actions until enableSaveCloseExit is called.
	 */
	public void disableSaveCloseExit();
	public void enableSaveCloseExit();
}
