package com.belsaria.mbdiag;

/**
 * Buffer holding a request, a response and a status value.
 */
public class DiagBuffer {
    private byte [] request;
    private byte [] response;
    private int status;

    /**
     * Returns the response.
     * @return always null.
     */
    public byte[] getResponse() {
        return null;
    }

    /**
     * Stores the status value.
     * @param status the status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the stored request.
     * @return the request byte array.
     */
    public byte[] getRequest(){
        return request;
    }

    /**
     * Copies the given bytes into the response buffer.
     * @param status the bytes to copy.
     */
    public void setResponse(byte[] status) {
        // Copies into the response array, which this class never allocates, and requires
        // status.length to fit inside it.
        System.arraycopy(status, 0, response, 0, status.length);
    }
}
