package common;

/**
 * Outcome of a blocking device call: code 0 with data, or -1 with an error text.
 */
public class Result<T> {
    private int code = 0;
    private String error;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        this.code = 0;
    }

    public void setError(String error) {
        this.error = error;
        this.code = -1;
    }
}
