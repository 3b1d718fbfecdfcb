package ralviza;

/**
 * Marks an object that holds items of type T, such as the owner a HomeSubDataModel keeps.
 */
public interface ItemContainer<T> {
}
