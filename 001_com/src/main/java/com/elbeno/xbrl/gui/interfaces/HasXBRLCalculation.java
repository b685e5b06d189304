package com.elbeno.xbrl.gui.interfaces;

/**
 * Calculation trigger plus the GUI flag saying whether calculation runs automatically.
 */
public interface HasXBRLCalculation {

    /**
     * tools calculate selected XBRL.
     */
    void calculateXBRL();

    /**
     * is calculation selected (on gui).
     *
     * @return true or false
     */
    boolean isAutoCalculationSelected();
}
