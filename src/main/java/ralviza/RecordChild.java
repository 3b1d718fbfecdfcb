package ralviza;

public class RecordChild {
}
