package ralviza;

public class RecordItemRef {
}
