/*
 * Keeps, for each current symbol type and for the model type it applies to, the set of attribute
 * types naturally connected to that type, and answers queries with those sets sorted by position.
 * The map is filled once in the constructor from the given attribute types. After that, the
 * listeners registered on the event handler keep it in step as attribute types or symbol types are
 * added, changed or removed. Every change to the map or to visibility ends by notifying the filter
 * listeners. addFilter and removeFilter hide or show an attribute type for one type and save it on
 * a background thread.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * Filters all available AttributeTypes relative to one other type.
 */
public class AttributeFilter {
   /**
    * Keyed by symbol type, plus one key for appliesTo that stands for every model type; the sets
    * collapse duplicate attribute types.
    */
   private final Map<Type, Set<MTAttributeType>> all = new HashMap<>();
   private final ModelType appliesTo;
   /**
    * Notified synchronously, in the order they were added, on whatever thread raised the change.
    */
   private final List<FilterListener> listeners;
   private final AttributeEventHandler eventHandler;

   public static interface FilterListener {
      public void filterStateChanged();
   }

   /**
    * Create a filter for attribute types.
    *
    * @param appliesTo the model type the filter applies to.
    * @param eventHandler the attribute event handler.
    * @param attributes the attributes.
    */
   public AttributeFilter(final ModelType appliesTo, final AttributeEventHandler eventHandler, final Collection<MTAttributeType> attributes) {
      this.appliesTo = appliesTo;
      listeners = new ArrayList<>();
      this.eventHandler = eventHandler;
      // Passes false because no listener can be registered yet; the event handler must already
      // report its current symbol types here.
      setAttributeTypes(attributes, false);
      eventHandler.addAttributeListener(new AttributeEventHandler.AttributeListener() {
         @Override
         public void attributeChanged(MTSymbolHeader symbol, MTAttributeType type, String data) {
         }

         @Override
         public void attributeChanged(MTModelHeader model, MTAttributeType type, String data) {
         }

         @Override
         public void attributeTypeAdded(MTAttributeType type) {
            // Only types that are already keys receive the new attribute type; no new key is
            // created for it.
            for (Type t : all.keySet()) {
               if (isNaturallyConnected(type, t)) {
                  all.get(t).add(type);
               }
            }
            fireFilterStateChanged();
         }

         @Override
         public void attributeTypeChanged(MTAttributeType type) {
            for (Type t : all.keySet()) {
               if (isNaturallyConnected(type, t)) {
                  // Removing before adding makes the set hold the changed instance, since
                  // HashSet.add keeps an existing equal element instead of replacing it.
                  all.get(t).remove(type);
                  all.get(t).add(type);
               } else {
                  // Drops the attribute type from any type it is no longer connected to.
                  all.get(t).remove(type);
               }
            }
            fireFilterStateChanged();
         }

         @Override
         public void attributeTypeRemoved(MTAttributeType type) {
            for (Type t : all.keySet()) {
               // Removed from every key, whether or not it was connected.
               all.get(t).remove(type);
            }
            fireFilterStateChanged();
         }
      });
      eventHandler.addTypeListener(new AttributeEventHandler.TypeListener() {
         @Override
         public void symbolTypeAdded(SymbolType type) {
            // Candidates are only attribute types already held in some set, so one connected to no
            // keyed type is not considered.
            Set<MTAttributeType> connected = new HashSet<>();
            for (MTAttributeType attribute : getAllAttributeTypes()) {
               if (isNaturallyConnected(attribute, type)) {
                  connected.add(attribute);
               }
            }
            all.put(type, connected);
            fireFilterStateChanged();
         }

         @Override
         public void symbolTypeRemoved(SymbolType type) {
            all.remove(type);
            fireFilterStateChanged();
         }

         // Model type events change nothing, because the single model key is always appliesTo.
         @Override
         public void modelTypeAdded(ModelType type) {
         }

         @Override
         public void modelTypeRemoved(ModelType type) {
         }
      });
   }

   /**
    * Returns all registered attributetypes.
    *
    * @return all attribute types.
    */
   public Collection<MTAttributeType> getAllAttributeTypes() {
      // Union of all sets; an attribute type connected to several types appears once.
      Set<MTAttributeType> result = new HashSet<>();
      for (Set<MTAttributeType> set : all.values()) {
         result.addAll(set);
      }
      return result;
   }

   /**
    * Returns attribute types that are naturally to be connected to symbols of this type.
    *
    * @param objectType the symboltype in question.
    * @return the connected attribute types.
    */
   public List<MTAttributeType> getNaturalConnections(Type objectType) {
      // Any model type is looked up under appliesTo, the only model key in the map.
      objectType = getRealType(objectType);
      List<MTAttributeType> result = new ArrayList<>(all.get(objectType));
      result.sort(new PositionComparator(objectType));
      return result;
   }

   /**
    * Returns attribute types that are or should be visible for symbols of this type. Removes attribute types that are
    * hidden.
    *
    * @param objectType the symboltype in question.
    * @return the allowable attribute types.
    */
   public List<MTAttributeType> getConnections(Type objectType) {
      List<MTAttributeType> result = new ArrayList<>();
      // Unlike getNaturalConnections this does not map through getRealType, so a model type that
      // does not equal appliesTo, or any unknown type, yields an empty list.
      if (!all.containsKey(objectType)) {
         return new ArrayList<>();
      }
      for (MTAttributeType attributeType : all.get(objectType)) {
         if (attributeType.isVisible(appliesTo, objectType)) {
            result.add(attributeType);
         }
      }
      result.sort(new PositionComparator(objectType));
      return result;
   }

   /**
    * Detects if the attribute is a "natural" fit for this type. An attribute is a natural fit if its connections
    * explicitly allows it.
    *
    * @param type the attribute type.
    * @param objectType the objecttype.
    * @return true if it should connect
    */
   public final boolean isNaturallyConnected(MTAttributeType type, Type objectType) {
      // For model types only the models flag counts; for symbol types the type must be a key of
      // the attribute's connection map; any other kind of type gives false.
      return objectType instanceof ModelType ? type.isConnectedToModels() : (objectType instanceof SymbolType && type.getConnectedSymbolTypes().containsKey(objectType));
   }

   public void addFilterListener(FilterListener listener) {
      listeners.add(listener);
   }

   public void removeFilterListener(FilterListener listener) {
      listeners.remove(listener);
   }

   /**
    * Hides the attribute type for this type under appliesTo; listeners fire at once, before the
    * background save has finished.
    */
   public void addFilter(Type type, MTAttributeType attributeType) {
      attributeType.setVisibility(appliesTo, type, false);
      queueSave(attributeType);
      fireFilterStateChanged();
   }

   /**
    * Undoes addFilter by making the attribute type visible again for this type, with the same save
    * and notification.
    */
   public void removeFilter(Type type, MTAttributeType attributeType) {
      attributeType.setVisibility(appliesTo, type, true);
      queueSave(attributeType);
      fireFilterStateChanged();
   }

   private void setAttributeTypes(Collection<MTAttributeType> attributeTypes, boolean fire) {
      // Rebuilds from scratch, so types no longer reported by the event handler lose their
      // entries.
      all.clear();
      // Snapshot of connected symbol types per attribute ID, so putAll can look them up by ID; if
      // two attribute types share an ID, the later one's entry wins.
      Map<Long, Set<SymbolType>> attributeTypeConnections = new HashMap<>();
      for (MTAttributeType type : attributeTypes) {
         Set<SymbolType> symbolTypes = type.getConnectedSymbolTypes().keySet();
         attributeTypeConnections.put(type.getID(), symbolTypes);
      }
      for (Type t : eventHandler.getCurrentSymbolTypes()) {
         putAll(t, attributeTypes, attributeTypeConnections);
      }
      // The model key is built last, under appliesTo.
      putAll(appliesTo, attributeTypes, attributeTypeConnections);
      if (fire) {
         fireFilterStateChanged();
      }
   }

   public void setAttributeTypes(List<MTAttributeType> attributeTypes) {
      setAttributeTypes(attributeTypes, true);
   }

   private void queueSave(MTAttributeType attributeType) {
      // save runs off the calling thread; done runs on the Swing event thread and calls get so
      // that a failure in save, wrapped in ExecutionException, is logged instead of lost.
      SwingWorker<Object, Void> saver = new SwingWorker<Object, Void>() {
         @Override
         protected Object doInBackground() {
            attributeType.save();
            return null;
         }

         @Override
         protected void done() {
            try {
               get();
            } catch (InterruptedException | ExecutionException ex) {
               Logger.getLogger(AttributeFilter.class.getName()).log(Level.SEVERE, "Could not save attribute type", ex);
            }
         }
      };
      saver.execute();
   }

   private void putAll(Type t, Collection<MTAttributeType> attributeTypes, Map<Long, Set<SymbolType>> attributeTypeConnections) {
      Set<MTAttributeType> allSet = new HashSet<>();
      for (MTAttributeType attributeType : attributeTypes) {
         // A model type takes attribute types flagged for models; a symbol type takes those whose
         // snapshot contains it.
         if ((t instanceof ModelType) && attributeType.isConnectedToModels()) {
            allSet.add(attributeType);
         } else if ((t instanceof SymbolType) && attributeTypeConnections.get(attributeType.getID()).contains(t)) {
            allSet.add(attributeType);
         }
      }
      all.put(t, allSet);
   }

   private Type getRealType(Type objectType) {
      if (objectType instanceof ModelType) {
         return appliesTo;
      }
      return objectType;
   }

   private void fireFilterStateChanged() {
      for (FilterListener l : listeners) {
         l.filterStateChanged();
      }
   }

   /**
    * Sorts ascending by the position stored for this type: the model position for model types, or
    * the value in the connected symbol type map. For example, positions 3 and 1 put the attribute
    * at 1 first.
    */
   private static class PositionComparator implements Comparator<MTAttributeType> {
      private final Type type;

      public PositionComparator(Type type) {
         this.type = type;
      }

      @Override
      public int compare(MTAttributeType o1, MTAttributeType o2) {
         Integer pos1, pos2;
         if (type instanceof ModelType) {
            pos1 = o1.getConnectedToModelPosition();
            pos2 = o2.getConnectedToModelPosition();
         } else if (type instanceof SymbolType) {
            pos1 = o1.getConnectedSymbolTypes().get(type);
            pos2 = o2.getConnectedSymbolTypes().get(type);
         } else {
            return 0; // this should not happen
         }
         return pos1.compareTo(pos2);
      }
   }
}
