package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

/** {@link ComponentFactory} to create {@link ModelFileHelper}s. */
public final class ModelInputFactory implements ComponentFactory {

  public static final ModelInputFactory instance = new ModelInputFactory();

  private ModelInputFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Each call builds a new ModelFileHelper from the MlKitContext the container resolves. The shared
    // instance holds no state.
    return new ModelFileHelper(container.get(MlKitContext.class));
  }
}
