package ralviza;

/**
 * The groups of statistics Stats keeps, each with the int code callers send over StatsService.
 */
public enum EventType {
    TIMER(1),
    COUNTER(2),
    GAUGE(3),
    EVENT(4);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with the given code, or null when no type has it.
     */
    public static EventType fromValue(int value) {
        for (EventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
