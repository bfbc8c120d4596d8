/*
 * Base for readers that notify OwlParsingListeners, kept in an EventListenerList of class and
 * listener pairs.
 */
package fr.unice.bioinfo.util;

import javax.swing.event.EventListenerList;

public abstract class SWReader {

	EventListenerList listenerList = new EventListenerList(); 

	  OwlParsingEvent owlParsingEvent = null; 


	 public void addOwlParsingListener(OwlParsingListener l) { 
		 System.out.println("adding listener="+ l);
	      listenerList.add(OwlParsingListener.class, l);     
	 } 

	 public void removeOwlParsingListener(OwlParsingListener l) { 
	      listenerList.remove(OwlParsingListener.class, l);     
	 } 

	  /**
	   * Walks the pairs from the end, so the latest listener is notified first. One event is built
	   * lazily and shared by all listeners, then cleared so the next call carries its own message.
	   */
	  protected void fireOwlParsingEvent(String message) { 
	      Object[] listeners = listenerList.getListenerList(); 
	      for (int i = listeners.length - 2; i >= 0; i -= 2) 
	       {if (listeners[i] == OwlParsingListener.class) 
	       { if(owlParsingEvent == null) 
	              owlParsingEvent = new OwlParsingEvent(this,message); 
	          ((OwlParsingListener)listeners[i + 1]).owlParsingEventReceived(owlParsingEvent); 
	      } } 
	      owlParsingEvent = null; 
	  }

}
