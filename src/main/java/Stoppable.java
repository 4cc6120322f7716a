/**
 * Receives the progress texts of a running search.
 */
public interface Stoppable {
    void report(String text);
}
