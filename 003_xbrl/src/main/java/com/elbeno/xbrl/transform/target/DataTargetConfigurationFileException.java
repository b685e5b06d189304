/*
 * Checked exception declared by init in the fact and report handler interfaces; its four
 * constructors mirror Exception's, taking an optional message, cause or both.
 */
package com.elbeno.xbrl.transform.target;

public class DataTargetConfigurationFileException extends Exception {

    private static final long serialVersionUID = 6201578250178827631L;

    public DataTargetConfigurationFileException() {
    }

    public DataTargetConfigurationFileException(String message) {
        super(message);
    }

    public DataTargetConfigurationFileException(Throwable cause) {
        super(cause);
    }

    public DataTargetConfigurationFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
