package mlkit.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/** Component factory to create {@link zzg}s. */
public final class SecondaryComponentFactory implements ComponentFactory {

  public static final SecondaryComponentFactory instance = new SecondaryComponentFactory();

  private SecondaryComponentFactory() {}

  @Override
  public final Object create(ComponentContainer container) {
    // Each call wraps the container's MlKitContext in a new zzg, the same source
    // ModelInputFactory uses.
    return new zzg(container.get(MlKitContext.class));
  }
}
