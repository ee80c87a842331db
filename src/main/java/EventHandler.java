/**
 * Callback receiving a source object plus integer action and data.
 */
public interface EventHandler {
    void handle(Object source, int action, int data);
}
