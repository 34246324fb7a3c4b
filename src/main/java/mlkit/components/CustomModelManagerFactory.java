/*
 * Supplies the factory that Firebase's component container calls to build a custom model's remote
 * model manager from the MlKitContext it resolves.
 */
package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/** Component factory to create {@link zzg}s, the remote model managers of custom models. */
public final class CustomModelManagerFactory implements ComponentFactory {

  /**
   * The private constructor makes this the only instance.
   */
  public static final CustomModelManagerFactory instance = new CustomModelManagerFactory();

  private CustomModelManagerFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Each call wraps the container's MlKitContext in a new zzg, the same source
    // ModelFileHelperFactory uses.
    return new zzg(container.get(MlKitContext.class));
  }
}
