package com.daltetro.heliumcore;

import com.daltetro.heliumcore.util.NonFatalException;

/**
 * Non-fatal exception for reports sent by the user.
 */
class UserReportException extends NonFatalException {

    /**
     * Fixed serial version for this serializable exception.
     */
    private static final long serialVersionUID = 1L;

    UserReportException(String msg) {
        super(msg);
    }

}
