package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.i_2;

import ib.ModelInterpreter;

/** {@link ComponentFactory} to create {@link ModelInterpreter}s. */
public final class ModelInputFactory implements ComponentFactory {

  public static final ModelInputFactory instance = new ModelInputFactory();

  private ModelInputFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Each call builds a new ModelInterpreter from the i_2 the container resolves. The shared
    // instance holds no state.
    return new ModelInterpreter(container.get(i_2.class));
  }
}
