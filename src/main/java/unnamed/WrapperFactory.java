/*
 * Shared singleton that wraps a key entry set in a WrappedPrimitive and reports Primitive as both
 * its input class and its wrapped class.
 */
package unnamed;

import java.util.logging.Logger;

public final class WrapperFactory implements PrimitiveWrapping {
  public static final Logger LOGGER = Logger.getLogger(WrapperFactory.class.getName());
  public static final WrapperFactory INSTANCE = new WrapperFactory();

  @Override
  public Class inputClass() {
    return Primitive.class;
  }

  @Override
  public Object wrap(KeyEntrySet keyset) {
    return new WrappedPrimitive(keyset);
  }

  @Override
  public Class wrappedClass() {
    return Primitive.class;
  }
}
