/*
 * Supplies a new empty ArrayList for each call, as the collection factory passed to
 * Collectors.toCollection.
 */
package app.calveza.ui;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class ListSupplier implements Supplier {
   @Override
   public final Object get() {
      return new ArrayList();
   }
}
