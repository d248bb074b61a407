/*
 * Holds Config values and hands them out wrapped in ConfigWrapper, converting between the two
 * through the ConvertingList hooks convertIn and convertOut. Bulk inserts and clone store clones
 * of each element, not the element itself.
 */
package crypto;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DeepCopyList2
  extends ConvertingList
  implements Cloneable
{
  public DeepCopyList2(List list, boolean mutable) {
    super(list, mutable);
  }
  
  @Override
  public boolean addAll(Collection c) {
    // Appending inserts at the current size, so it goes through the same cloning path as the
    // indexed form.
    return addAll(super.size(), c);
  }

  
  @Override
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException(ChallengeUtil.xorDecode("", 0, 40, 18));
    }
    // Becomes true once any element is inserted; an empty collection leaves the list unchanged and
    // returns false.
    boolean modified = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      if (!modified) {
        modified = true;
      }
      try {
        // Each element must be a ConfigWrapper or the cast throws ClassCastException; index
        // advances so inserted clones keep the collection's order.
        add(index++, (ConfigWrapper)((ConfigWrapper)it.next()).clone());
      } catch (CloneNotSupportedException cns) {
        add(index++, it.next());
      } 
    } 
    return modified;
  }

  
  @Override
  public int size() {
    return super.size();
  }

  
  @Override
  public Object convertIn(Object elt) {
    return unwrapElement((ConfigWrapper)elt);
  }

  
  @Override
  public Object convertOut(Object elt) {
    Config config = (Config)elt;
    return new ConfigWrapper(config);
  }
  
  public Config unwrapElement(ConfigWrapper elt) {
    return elt.settings;
  }

  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy is built from cloned Config values and keeps this list's readOnly flag.
    Vector vect = new Vector();
    for (int i = 0; i < super.size(); i++) {
      ConfigWrapper elt = (ConfigWrapper)get(i);
      vect.add(unwrapElement(elt).clone());
    } 
    return new DeepCopyList2(vect, readOnly);
  }
}
