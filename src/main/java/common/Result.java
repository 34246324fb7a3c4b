/*
 * Holds a code, a message and data: code 0 means success, and setError records -1.
 */
package common;

/**
 * Outcome of a blocking device call: code 0 with data, or an error code with a message.
 */
public class Result<T> {
    private int code = 0;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    /**
     * Also sets code back to 0, clearing an earlier error, but leaves any old message in place.
     */
    public void setData(T data) {
        this.data = data;
        this.code = 0;
    }

    public void setError(String message) {
        setResult(-1, message);
    }

    public void setResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Changes only the message; the code keeps its current value.
     */
    public void setErrorMessage(String message) {
        this.message = message;
    }
}
