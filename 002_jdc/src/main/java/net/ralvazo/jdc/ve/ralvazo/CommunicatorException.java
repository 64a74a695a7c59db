package net.ralvazo.jdc.ve.ralvazo;

import java.io.IOException;

/**
 * Extends IOException, so code that handles IOException also catches protocol failures. The
 * message is the generic text for errorType plus optional detail.
 */
public class CommunicatorException extends IOException {
    private ErrorType errorType;
    private String errorMessage;
    
    /**
     * Communicator error types
     */   
    public enum ErrorType {
        /**
         * Connection failure
         */
        connect, 
        
        /** 
         * Failure when sending data
         */
        send, 
        
        /** 
         * Failure when receiving data
         */
        receive, 
        
        /**
         * Errors in RALVAZO input file
         */
        errorsInInput,
        
        /**
         * Response from the server was malformed
         */
        malformedResponse,
        
        /**
         * Response from the server was unexpected
         */
        protocolError
    }
    
    /**
     * Exception thrown when errors in RALVAZO input file
     */    
    public static class ErrorsInInput extends CommunicatorException {
        /**
         * Detail is null, so getMessage returns only the generic text for errorsInInput.
         */
        ErrorsInInput()
        {
            super(ErrorType.errorsInInput, null);
        }
    }
    
    static String getMessage(ErrorType errorType)
    {
        switch (errorType)
        {
            case connect: return "failed to connect";
            case send: return "failed to send data";
            case receive: return "failed to receive";
            case errorsInInput: return "connection not established " 
                + "(probably errors in RALVAZO input file)"; 
            case malformedResponse: return "malformed response from the server";
            case protocolError: return "protocol error";
        }
        // Every current constant has a case, so this is not reached with them.
        return "";
    }
    
    CommunicatorException(ErrorType errorType)
    {
        // Detail stays null.
        this.errorType = errorType;
    }
    
    CommunicatorException(ErrorType errorType, String errorMessage)
    {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Gets verbose message describing the error
     *
     * @return verbose message giving as much information as is avaliable
     */
    @Override public String getMessage()
    {
        String s = getMessage(errorType);
        // For example, connect with the detail "Connection refused" gives "failed to connect:
        // Connection refused".
        if (errorMessage != null) s += ": " + errorMessage;
        return s;
    }
    
    /**
     * Get kind of error
     *
     * @return error type
     */
    public ErrorType getType()
    {
        return errorType;
    }
}
