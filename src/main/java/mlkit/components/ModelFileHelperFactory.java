/*
 * Tells the component container how to make a ModelFileHelper: create resolves the MlKitContext
 * from the container and wraps it.
 */
package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

/** {@link ComponentFactory} to create {@link ModelFileHelper}s. */
public final class ModelFileHelperFactory implements ComponentFactory {

  public static final ModelFileHelperFactory instance = new ModelFileHelperFactory();

  /**
   * The private constructor leaves instance as the only factory object.
   */
  private ModelFileHelperFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Each call builds a new ModelFileHelper from the MlKitContext the container resolves. The shared
    // instance holds no state.
    return new ModelFileHelper(container.get(MlKitContext.class));
  }
}
