package ralviza;

/**
 * An event handed to EventSender: its id and name.
 */
public class Event {
    public final int id;
    public final String name;

    public Event(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
