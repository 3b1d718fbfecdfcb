package ralviza;

/**
 * Thrown when a server answer arrived but its data cannot be used; the request layer reports it
 * as a data error (R.string.err_data).
 */
public class DataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
