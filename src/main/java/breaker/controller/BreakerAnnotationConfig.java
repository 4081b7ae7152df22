package breaker.controller;

/**
 * An annotation a breaker controller asks to place on the chart when it acts on the device (a
 * hot-swap or a glitch run).
 */
public class BreakerAnnotationConfig
{
  private final String annotationType;
  private final String annotationString;
  private final double verticalPosition;
  private final String marker;

  public BreakerAnnotationConfig( String annotationType, String annotationString, double verticalPosition, String marker )
  {
    this.annotationType = annotationType;
    this.annotationString = annotationString;
    this.verticalPosition = verticalPosition;
    this.marker = marker;
  }

  public String getAnnotationType()
  {
    return annotationType;
  }

  public String getAnnotationString()
  {
    return annotationString;
  }

  public double getVerticalPosition()
  {
    return verticalPosition;
  }

  /**
   * @return the user type to give the annotation, or null for the default
   */
  public String getMarker()
  {
    return marker;
  }
}
