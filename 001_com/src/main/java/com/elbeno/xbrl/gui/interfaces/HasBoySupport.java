package com.elbeno.xbrl.gui.interfaces;

public interface HasBoySupport {

    /**
     * get boy month.
     *
     * @return month (1..12)
     */
    int getBoyMonth();

    /**
     * get eoy month.
     *
     * @return month (1..12)
     */
    int getEoyMonth();

    void setEoyMonth(int newEoy);

    /**
     * ask user for to set new month.
     *
     * @return new eoy month selected by user or -1 if canceled.
     */
    int askUserNewEoyMonth();

}
