package breaker.controller;

/**
 * Told of errors from a breaker controller or the breaker device behind it.
 */
@FunctionalInterface
public interface ErrorListener
{
  void notifyError( String error );
}
