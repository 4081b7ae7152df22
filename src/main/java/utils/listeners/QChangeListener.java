package utils.listeners;

/**
 * Told of a new value of T.
 */
public interface QChangeListener<T>
{
    void changedSimple(T value);
}
