package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.util.LoadDTSInThread;

public interface HasReceiveXBRLLoadingEvents {

    /**
     * Event name string; listeners match on this exact value.
     */
    String DTS_CREATED_EVENT = "DTSCREATED";

    /**
     * Result codes passed to loadingFinished; every value except SUCCESS and UNDEFINED reports an
     * error kind.
     */
    enum LoadingStatus {
        LOADING_RESULT_UNDEFINED,
        LOADING_RESULT_SUCCESS,
        LOADING_RESULT_ERROR_XBRLRUNTIMEEXCEPTION,
        LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION,
        LOADING_RESULT_ERROR_XBRLVALIDATIONEXCEPTION,
        LOADING_RESULT_ERROR_OTHEREXCEPTION,
        LOADING_RESULT_ERROR_MAYBE_INTERRUPTED
    }

    /**
     * can be called by other thread trough gui when job is done. It is advised
     * to make sure it is called in AWT thread.
     *
     * @param t    the loading thread
     * @param stat the loading result
     */
    void loadingFinished(LoadDTSInThread t, LoadingStatus stat);

    /**
     * called in worker thread when DTS is created. some data is available. GUI
     * need to call Platform.runLater for manipulating visual components.
     */
    void dtsCreated(DTSContainer currentDTS);

}
