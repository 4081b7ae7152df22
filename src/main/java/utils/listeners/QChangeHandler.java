package utils.listeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps QChangeListeners of T and tells each of them of a new value. Listeners may be added from
 * any thread, also while a value is being fired.
 */
public class QChangeHandler<T>
{
    private final List<QChangeListener<T>> listeners = new CopyOnWriteArrayList<>();

    public QChangeHandler()
    {
    }

    public void addListener(QChangeListener<T> listener)
    {
        listeners.add(listener);
    }


    public void fire(T value)
    {
        for (QChangeListener<T> listener : listeners)
        {
            listener.changedSimple(value);
        }
    }
}
