package crypto;

import java.util.List;

/**
 * A view of a session's item list, like its siblings DeepCopyList and DeepCopyList2, with the
 * elements passed through as they are.
 */
public class ListWrapper extends ConvertingList {
    public ListWrapper(List list, boolean readOnly) {
        super(list, readOnly);
    }

    @Override
    public Object convertIn(Object elt) {
        return elt;
    }

    @Override
    public Object convertOut(Object elt) {
        return elt;
    }
}
