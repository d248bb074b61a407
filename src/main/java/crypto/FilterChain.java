/*
 * Parses a BER SET (tag 49) whose elements are decoded by child readers that the subclass supplies
 * through createFilter, kept in filters in input order. parseBody may be called repeatedly on a
 * growing buffer, and an unfinished last child is resumed rather than replaced. For a definite
 * length, completion comes from the summed child sizes; for an indefinite one, it comes from a
 * two-byte zero end marker.
 */
package crypto;

import java.util.Vector;

public abstract class FilterChain extends BerReader
{

 public Vector filters;


   public int produced = 0;

 public FilterChain()
  {
    tag = 49;


    filters = new Vector();
  }

 @Override
 public int parseBody(byte[] in,int in_pos)
  {
        while (!done)
        {
         BerReader helper;

            // Before a new child is started, an indefinite-length set is checked for its end marker.
            if (indefinite && (filters.size() == 0 || getFilter(filters.size() - 1).done))
            {
                // If nothing is left, or only a lone zero byte that may start an end marker, the
                // call waits for more input.
                if (in_pos >= in.length || (in.length == in_pos + 1 && (in[in_pos] & 0xFF) == 0))
                {
                    return in_pos;
                }
                if ((in[in_pos] & 0xFF) == 0 && readUnsignedByte(in, in_pos+1) == 0)
                {
                    in_pos += 2;

                    done = true;

                    break;
                }
            }

            if (filters.size() > 0)
            {

                if ((getFilter(filters.size() - 1)).done != true)
                {
                 helper = getFilter(filters.size() - 1);
                }
                else
                {
                 helper = createFilter();
                 filters.add(helper);
                }
            }
            else
            {
             helper = createFilter();
             filters.add(helper);
            }

            helper.checkTag=false;

            in_pos = helper.readValue(in,in_pos);

            // An incomplete child stays last in filters, and the next call resumes it.
            if (helper.done != true)
            {
                return in_pos;
            }



         helper.markTag();

         // Example: a definite-length set of length 10 holding two children, each with a 2-byte
         // header and 3 bytes of content, adds 5 per child, so done is set after the second.
         int delta = helper.headerLength + helper.length;

            produced += delta;


            if (indefinite)
            {
             int l = in.length;

                if (l > (in_pos+1))
                {
                    if ((in[in_pos] & 0xFF) == 0)
                    {
                        if (readUnsignedByte(in, in_pos+1) == 0)
                        {
                            in_pos += 2;

                            done = true;

                            break;
                        }

                    }

                }

            }
            else
            {

                if (produced >= length)
                {


                    done = true;

                    break;

                }

            }


        }

        return in_pos;
    }


  public abstract BerReader createFilter();

  public int filterCount()
  {
   return filters.size();
  }

  public BerReader getFilter(int index)
  {
   return (BerReader)filters.get(index);
  }

  public int size()
  {
   return filterCount();
  }

  public BerReader get(int index)
  {
   return getFilter(index);
  }
}
