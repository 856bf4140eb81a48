/*
 * A BaseComponent subclass that adds only a no-argument constructor.
 */
package unnamed;

public final class DefaultCue extends BaseComponent {

  public DefaultCue() {
    super();
  }

}
