/*
 * Times Ehcache against a plain HashMap and prints elapsed milliseconds for each phase. It first
 * puts 100000 "a" keys into a cache capped at 100000 entries, then times 1000 gets. It then adds
 * two more entries and prints "a2", then adds 100000 "b" keys, which exceeds the cap. Last, it
 * times the same number of puts and 1000 gets on the map.
 */
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class TestCache
{
  

  public static void main(String[] args)
  {
	try
	{
      (new TestCache()).doIt();
	}
	catch(CacheException ce)
	{
      ce.printStackTrace();
	}
  }

  private void doIt() throws CacheException
  {

    // The cache is registered with the singleton manager before any put, because the manager is
    // what initialises it for use.
    CacheManager manager = CacheManager.create();
    Cache cache = new Cache("testCache",100000,false,false,0,0); 
    manager.addCache(cache);
    long t=System.currentTimeMillis();
    for(int i=0; i<100000; i++)
    {
      cache.put(new Element("a"+i,new Integer(i)));
    }

    System.out.println("time to put elements="+(System.currentTimeMillis()-t));

    t=System.currentTimeMillis();
    // Looks up keys a1000 to a1999; the results are discarded and only the time is printed.
    for(int i=1000; i<2000; i++)
    {
      Element e=cache.get("a"+i);
    }

    System.out.println("time to query 1000 elements="+(System.currentTimeMillis()-t));

	// These two puts take the count past the 100000 cap, so the "a2" printed next may already be
	// gone.
	cache.put(new Element("aA",new Integer(1)));
	cache.put(new Element("aB",new Integer(1)));

	System.out.println("a2="+cache.get("a2")); 

	t=System.currentTimeMillis();
	for(int i=0; i<100000; i++)
	{
	  cache.put(new Element("b"+i,new Integer(i)));
	}

	System.out.println("time to put again elements="+(System.currentTimeMillis()-t));
   


    t=System.currentTimeMillis();
    // The map is sized up front, so this timing does not include rehashing as it grows.
    Map map=new HashMap(100000);
    for(int i=0; i<100000; i++)
    {
      map.put("b"+i,new Integer(i));
    }
    System.out.println("time to put elements in a Map="+(System.currentTimeMillis()-t));

    t=System.currentTimeMillis();
    for(int i=1000; i<2000; i++)
    {
      Object e=map.get("b"+i);
    }

    System.out.println("time to query elements 1="+(System.currentTimeMillis()-t));


  }


}
