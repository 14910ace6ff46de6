/*
 * Orders permission levels for each element type, using rank lists parsed lazily from
 * PURVIEW_TYPE_COMPARE. Each entry has the form "TYPE.COMPARE=a,b,c/d": the part before the first
 * dot is the element type key, '/' separates independent rank lists and ',' separates levels in
 * ascending rank. Every public method calls init first, so the three maps are filled once and then
 * shared read-only.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.util.StringUtil;

public class PurviewTypeComparator
{
  private static PurviewTypeComparator instance = new PurviewTypeComparator();
  /**
   * Parses to the key "DEFAULT" with two lists: REF 0, READ 1, WRITE 2, DELETE 3, OWNER 4, and a
   * separate list holding only GRANT at 0.
   */
  private static String[] PURVIEW_TYPE_COMPARE = new String[] {
    "DEFAULT.COMPARE=REF,READ,WRITE,DELETE,OWNER/GRANT"
    };
  private Map<String, Comparator> comparators;
  private Map<String, List<String>> purviewTypesMap;
  /**
   * For each element type, the parsed lists in written order, e.g. DEFAULT gives [[REF, READ,
   * WRITE, DELETE, OWNER], [GRANT]].
   */
  private Map<String, List<List<String>>> purviewTypeListMap;

  public static PurviewTypeComparator getInstance()
  {
    return instance;
  }

  private class Comparator
  {
    /**
     * One map per '/'-separated list, from level name to its position in that list.
     */
    private List<Map<String, Integer>> compares;

    private Comparator()
    {
      compares = new ArrayList<Map<String, Integer>>();
    }
  }
  
  public List<String> getAvailablePurviewTypes(String type)
  {
    init();
    // Returns every level named for the type once, in first-seen order; unknown types give null
    // because there is no DEFAULT fallback here.
    return purviewTypesMap.get(type);
  }
  
  public List<List<String>> getPurviewTypeOrdersList(String type)
  {
    init();
    return purviewTypeListMap.get(type);
  }

  /**
   * Element types without their own entry use DEFAULT. The first rank list holding both names
   * decides, e.g. READ against OWNER gives 1 - 4 = -3.
   */
  public int compare(String elementType, PurviewType t1, PurviewType t2)
  {
    init();
    Comparator comparator = comparators.get(elementType);
    if (comparator == null)
      comparator = comparators.get("DEFAULT");
    for (Map<String, Integer> compareItem : comparator.compares)
    {
      Integer t1Value = compareItem.get(t1.getName());
      Integer t2Value = compareItem.get(t2.getName());
      if (t1Value != null && t2Value != null)
      {
        return t1Value.intValue() - t2Value.intValue();
      }
    }

    // Levels that never share a list, such as OWNER and GRANT, give Integer.MIN_VALUE rather than
    // an ordering.
    return Integer.MIN_VALUE;
  }

  private synchronized void init()
  {
    // The null check on comparators guards the lazy fill; synchronized keeps concurrent first
    // calls from parsing twice.
    if (comparators == null)
    {
      comparators = new HashMap<String, Comparator>();
      purviewTypesMap = new HashMap<String, List<String>>();
      purviewTypeListMap = new HashMap<String, List<List<String>>>();
      for (int i = 0; i < PURVIEW_TYPE_COMPARE.length; i++)
      {
        String item[] = PURVIEW_TYPE_COMPARE[i].split("=");
        String key = item[0];
        String value = item[1];
        // Keeps only the text before the first dot, so "DEFAULT.COMPARE" becomes "DEFAULT".
        key = key.substring(0, key.indexOf('.'));
        Comparator comp = new Comparator();
        List<String> types = new ArrayList<String>();
        parseComparator(key, value, comp, types);
        comparators.put(key, comp);
        purviewTypesMap.put(key, types);
      }
    }
  }

  private void parseComparator(String key, String compareStr, Comparator comparator, List<String> types)
  {
    List<String> compareList = StringUtil.split(compareStr, "/");
    List<List<String>> typesList = new ArrayList<List<String>>();
    for (String compare : compareList)
    {
      Map<String, Integer> compareMap = new HashMap<String, Integer>();
      List<String> typeList = new ArrayList<String>();
      List<String> comareItems = StringUtil.split(compare.trim(), ",");
      for (int i = 0; i < comareItems.size(); i++)
      {
        String item = comareItems.get(i).trim();
        // Keeps the flat list free of duplicates when a level appears in more than one rank list.
        if (!types.contains(item))
          types.add(item);
        // The rank is the position within this list only, so each list counts from 0.
        compareMap.put(item, i);
        typeList.add(item);
      }
      typesList.add(typeList);
      comparator.compares.add(compareMap);
    }
    purviewTypeListMap.put(key, typesList);
  }
}
