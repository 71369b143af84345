/*
 * Creates breakdown models for a symbol or an edge, links them to it through the store's model
 * store, and finds or removes existing links. Symbol breakdowns copy titles and, when they are
 * free in the workspace, the reference ID and prefix. When the target is a core model type and the
 * repository configuration enables breakdown symbols, the symbol itself is drawn into the new
 * model. For some symbol and model type IDs, its neighbours are then added as an input column on
 * the left and an output column on the right. Edge breakdowns always draw both end symbols stacked
 * in one column. The create methods throw RuntimeException when no store is set and wrap
 * MTRemoteChangeException in RuntimeException.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;
import se.pelrabex.mt.types.CoreModelExtension;

/**
 * Handles creating, finding and removing breakdowns of symbols and edges.
 */
public class DefaultBreakdownsModel implements BreakdownsModel {
   /**
    * May be null or replaced through setStore; the create methods check it before use.
    */
   private MTStore store;

   public DefaultBreakdownsModel(MTStore store) {
      this.store = store;
   }

   public void setStore(MTStore store) {
      this.store = store;
   }

   @Override
   public MTModelHeader createBreakdown(ModelType type, MTCompleteVertex sourceVertex) {
      try {
         if (store == null) {
            throw new RuntimeException("No store available to persist data to");
         }
         MTCompleteSymbol symbol = sourceVertex.getSymbol();
         // The second argument is a freshly generated random UUID string.
         MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
         // One title per current store language, taken from the symbol.
         for (MTLanguage lang : store.getCurrentLanguages()) {
            model.setTitle(lang, symbol.getTitle(lang));
         }
         // Copied only when the symbol's reference ID differs from its own UUID and no model in
         // the workspace already has that reference ID.
         if (!symbol.getUUID().equals(symbol.getReferenceID())) {
            if (store.getCurrentWorkspace().findModelByReferenceID(symbol.getReferenceID()) == null) {
               model.setReferenceID(symbol.getReferenceID());
            }
         }
         // Same rule for the prefix: skipped when null, empty, or already used by a model in the
         // workspace.
         if (symbol.getPrefix() != null && !symbol.getPrefix().isEmpty()) {
            if (store.getCurrentWorkspace().findModelByPrefix(symbol.getPrefix()) == null) {
               model.setPrefix(symbol.getPrefix());
            }
         }
         // The model is saved before it is linked as the symbol's breakdown.
         model.save();
         store.getModelStore().createBreakdown(model, symbol);

         final boolean toCoreModel = type.definedBy().getUUID().equals(CoreModelExtension.ID);
         // Example: a symbol of type "ACTIVITY" broken down into a "PROCESS_MODEL" gives true; the
         // same symbol into any model type not listed gives false.
         final boolean copyInputsAndOutputs = Arrays.asList("PROCESS", "ACTIVITY", "PROJECT").contains(symbol.getTypeID())
                 && Arrays.asList("PROCESS_MODEL", "PRODUCT_MODEL", "SWIMLANE_MODEL").contains(type.getID());
         final boolean copyVertexProperties = RepositoryConfigurationDudemeister.instance().isCopyBreakdownAttributes();
         // Both the core model check and the configuration switch are needed.
         final boolean bdSymbolsEnabled = toCoreModel && RepositoryConfigurationDudemeister.instance().isBreakdownSymbols();

         // When false, only the linked, titled model is returned and nothing is drawn in it.
         if (bdSymbolsEnabled) { // these are the conditions for block -- breakdown expressed in diagram
            MTCompleteModel complete = model.load();
            MTSymbol expandedSymbol = symbol.expand();
            // The placement point is overwritten below when the bounds are reset.
            MTCompleteVertex brokenDownVertex = complete.addSymbol(expandedSymbol, new Point(50, 40));

            if (copyVertexProperties) {
               brokenDownVertex.copyAttributes(sourceVertex);
            }
            // Only the position is changed; the vertex's width and height are kept.
            Rectangle vertexBounds = brokenDownVertex.getBounds();
            //Keep components label position relative to the broken down component
            if (vertexBounds.contains(brokenDownVertex.getLabelBounds())) {
               vertexBounds.x = 20;
               vertexBounds.y = 20;
            } else {
               vertexBounds.x = 50;
               vertexBounds.y = 20;
            }
            brokenDownVertex.setBounds(vertexBounds);

            // Each label keeps its offset from the source vertex. For example, a source at
            // (200,100) with a label at (210,150) has an offset of (10,50), so a new vertex at
            // (20,20) gets its label at (30,70), same size.
            for (MTLanguage lang : sourceVertex.getLanguages()) {
               Rectangle slb = sourceVertex.getLabelBounds(lang);
               Rectangle sb = sourceVertex.getBounds();
               brokenDownVertex.setLabelBounds(lang, new Rectangle(vertexBounds.x + (slb.x - sb.x),
                       vertexBounds.y + (slb.y - sb.y),
                       slb.width,
                       slb.height));
            }
            brokenDownVertex.save();

            if (copyInputsAndOutputs) {
               Set<MTSymbolHeader> doNotCopy = new HashSet<>();
               doNotCopy.add(brokenDownVertex.getSymbol());
               Collection<MTCompleteVertex> inputs = new HashSet<>();
               Collection<MTCompleteVertex> outputs = new HashSet<>();
               Collection<Long> inputIDs = new HashSet<>();
               Collection<Long> outputIDs = new HashSet<>();
               // Edge ends other than this symbol become inputs when they are the source and
               // outputs when they are the target; a neighbour linked both ways lands in both.
               List<Long> edgeIDs = symbol.findEdgeIDs();
               if (!edgeIDs.isEmpty()) {
                  for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
                     if (edge.getFromSymbolID() != symbol.getID()) {
                        inputIDs.add(edge.getFromSymbolID());
                     }
                     if (edge.getToSymbolID() != symbol.getID()) {
                        outputIDs.add(edge.getToSymbolID());
                     }
                  }
                  // Union, so each neighbour symbol is fetched and added to the model once.
                  Set<Long> symbolIDs = new HashSet<>(inputIDs);
                  symbolIDs.addAll(outputIDs);
                  List<MTSymbol> symbols = store.getSymbolStore().findSymbols(new ArrayList<>(symbolIDs));
                  for (MTSymbol s : symbols) {
                     // Placed at a provisional point; positionVerticesVertically sets the final
                     // position.
                     MTCompleteVertex newVertex = complete.addSymbol(s, new Point(100, 100));
                     if (inputIDs.contains(s.getID())) {
                        inputs.add(newVertex);
                     }
                     if (outputIDs.contains(s.getID())) {
                        outputs.add(newVertex);
                     }
                     // Copies attributes from the first vertex in the source diagram that sits at
                     // the far end of an in- or out-edge and shows the same symbol; nothing is
                     // copied if there is none.
                     Stream.concat(
                             sourceVertex.getInEdges().stream().map(e -> e.getFrom())
                                     .filter(v -> v.getSymbol().equals(s)),
                             sourceVertex.getOutEdges().stream().map(e -> e.getTo())
                                     .filter(v -> v.getSymbol().equals(s))).findFirst()
                             .ifPresent((v) -> newVertex.copyAttributes(v));
                  }
               }
               // Inputs are centred on x=50 and outputs on x=510, both starting at y=120; the
               // collections are hash sets, so order within a column is not fixed.
               positionVerticesVertically(inputs, 50, 120);
               positionVerticesVertically(outputs, 510, 120);
               // Union, so a vertex that is both input and output is inserted and saved once.
               Collection<MTCompleteVertex> all = new HashSet<>(inputs);
               all.addAll(outputs);
               for (MTCompleteVertex v : all) {
                  complete.insertVertex(v);
                  v.save();
               }
            }
            // The whole model is saved after its vertices.
            complete.save();
         }
         return model;
      } catch (MTRemoteChangeException ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
      // Links an existing model instead of creating one.
      if (store != null) {
         store.getModelStore().createBreakdown(model, symbol);
      } else {
         throw new RuntimeException("No store available to persist data to");
      }
   }

   @Override
   public Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge) {
      // The header is expanded to the full edge to ask for its breakdown headers; the set removes
      // duplicates.
      MTEdge fullEdge = edge.expand();
      List<MTModelHeader> breakdowns = fullEdge.findBreakdownHeaders();
      return new HashSet<>(breakdowns);
   }

   @Override
   public Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol) {
      MTSymbol fullSymbol = symbol.expand();
      List<MTModelHeader> breakdowns = fullSymbol.findBreakdownHeaders();
      return new HashSet<>(breakdowns);
   }

   @Override
   public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
      store.getModelStore().removeBreakdown(model, symbol);
   }

   @Override
   public MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge) {
      try {
         if (store == null) {
            throw new RuntimeException("No store available to persist data to");
         }
         // Edge breakdowns skip the configuration checks and copy no reference ID or prefix.
         MTModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
         for (MTLanguage lang : store.getCurrentLanguages()) {
            // Titles join both end titles per language; for example "Order" and "Invoice" give
            // "Order/Invoice".
            model.setTitle(lang, edge.getFrom().getSymbol().getTitle(lang) + "/" + edge.getTo().getSymbol().getTitle(lang));
         }
         model.save();
         store.getModelStore().createBreakdown(model, edge);
         MTCompleteModel complete = model.load();
         MTCompleteVertex input = complete.addSymbol(edge.getFrom().getSymbol(), new Point(100, 100));
         MTCompleteVertex output = complete.addSymbol(edge.getTo().getSymbol(), new Point(100, 100));

         // Input above output, centred on x=100, starting at y=50.
         positionVerticesVertically(Arrays.asList(input, output), 100, 50);
         for (MTCompleteVertex vertex : Arrays.asList(input, output)) {
            complete.insertVertex(vertex);
            vertex.save();
         }
         complete.save();
         return model;
      } catch (MTRemoteChangeException ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
      if (store != null) {
         store.getModelStore().createBreakdown(model, edge);
      } else {
         throw new RuntimeException("No store available to persist data to");
      }
   }

   @Override
   public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
      store.getModelStore().removeBreakdown(model, edge);
   }

   /**
    * Stacks vertices top to bottom, each centred on x with a 50 gap below the one before it. For
    * example, heights 40 and 60 from y=120 give tops 120 and 210; a width of 80 at x=50 gives
    * bounds.x=10.
    */
   private void positionVerticesVertically(Collection<MTCompleteVertex> vertices, int x, int y) {
      for (MTCompleteVertex vertex : vertices) {
         Rectangle bounds = vertex.getBounds();
         bounds.x = x - bounds.width / 2;
         bounds.y = y;
         vertex.setBounds(bounds);
         y += bounds.height + 50;
      }
   }
}
