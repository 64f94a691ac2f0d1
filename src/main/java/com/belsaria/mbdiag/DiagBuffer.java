package com.belsaria.mbdiag;

/**
 * Buffer holding a request, a response and a status value.
 */
public class DiagBuffer {
    private byte [] request;
    private byte [] response;
    private int status;

    /**
     * Returns the stored response.
     * @return the response byte array.
     */
    public byte[] getResponse() {
        return response;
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
     * Copies the given bytes into a new response buffer.
     * @param data the bytes to copy.
     */
    public void setResponse(byte[] data) {
        response = new byte[data.length];
        System.arraycopy(data, 0, response, 0, data.length);
    }
}
