/*
 * Builds a Swing panel for a symbol whose revision is locked, showing the models listed by the
 * revision operation. The panel offers an unlock button that runs the operation on a background
 * thread while the shell shows progress. When the configuration enables editing locked revisions
 * and the current user has the EDIT_APPROVED privilege, it also offers a button to edit the
 * approved revision directly. Both actions run the disposer first, then start their work.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The LockedSymbolEditor warns the user and/or asks the user to open the approved revision of a symbol in exchange for
 * creating a new pending revision.
 */
public class LockedSymbolEditor extends JPanel {
   /**
    * Resolved once, when the panel is built.
    */
   private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
   private final MTStore store;
   private final RepositoryConfiguration config;
   private final Shell shell;
   private final MTCompleteSymbol symbol;
   private final MTRevisionOperation op;
   private final JButton unlockButton;
   /**
    * Run at the start of either action, before the operation or the editor starts.
    */
   private final Runnable disposer;

   /**
    * Create the editor that warns the user and/or asks the user to open the approved revision of a symbol in exchange
    * for creating a new pending revision.
    *
    * @param symbol the symbol.
    * @param op the workflow operation.
    * @param disposer the disposer.
    */
   public LockedSymbolEditor(MTCompleteSymbol symbol, MTRevisionOperation op, Runnable disposer) {
      this.symbol = symbol;
      this.op = op;
      this.store = ExtensionFramework.getStore();
      this.shell = ExtensionFramework.getService(Shell.class);
      this.config = ExtensionFramework.getService(RepositoryConfiguration.class);
      this.disposer = disposer;
      // Both the configuration switch and the user privilege are needed for the extra message and
      // the edit button.
      final boolean canEditApproved = config.isEditLockedRevisionsEnabled()
              && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
      // One column; rows 0 to 4 hold heading, optional message, model list, unlock button and
      // optional edit button, and the optional rows stay empty when not allowed.
      setLayout(new MigLayout("fillx, gapy 10", "[]", ""));
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      JLabel heading = new JLabel(langBundle.getString("LockedSymbolEditor.message1"));
      add(heading, "cell 0 0, growx, w 400!");
      if (canEditApproved) {
         add(new JLabel(langBundle.getString("LockedSymbolEditor.message2")), "cell 0 1, growx, w 400!");
      }
      JList models = createModelList();
      models.setVisibleRowCount(10);
      JScrollPane sp = new JScrollPane();
      sp.setViewportView(models);
      add(sp, "cell 0 2, growx");

      // The icon comes from the editable workflow state; the edit button below uses the approved
      // state.
      unlockButton = new JButton(new AbstractAction(langBundle.getString("LockedSymbolEditor.unlock"),
              new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.EDITABLE.getLargeIconName()))) {
         @Override
         public void actionPerformed(ActionEvent e) {
            unlock();
         }
      });
      add(unlockButton, "cell 0 3, growx");
      if (canEditApproved) {
         JButton editButton = new JButton(new AbstractAction(langBundle.getString("LockedSymbolEditor.editApproved"),
                 new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.APPROVED.getLargeIconName()))) {
            @Override
            public void actionPerformed(ActionEvent e) {
               editApproved();
            }
         });
         add(editButton, "cell 0 4, growx");
      }
   }

   /**
    * Get the default button, that is the unlock button.
    *
    * @return the unlock button.
    */
   public JButton getDefaultButton() {
      // Lets the caller pick the unlock action as the default for the enclosing window.
      return unlockButton;
   }

   private JList createModelList() {
      JList modelList = new JList();
      DefaultListModel listModel = new DefaultListModel();
      // One list element per model from the operation, in the order given.
      op.getModels().stream().forEach(listModel::addElement);
      modelList.setModel(listModel);
      JLabel renderLabel = new JLabel();
      renderLabel.setOpaque(true);
      // Every selection request is turned into (-1,-1), which does not select, so clicking never
      // selects a row.
      modelList.setSelectionModel(new DefaultListSelectionModel() {
         @Override
         public void setSelectionInterval(int index0, int index1) {
            super.setSelectionInterval(-1, -1);
         }
      });
      // A single label is reused for every cell and isSelected is ignored, so all rows look the
      // same.
      modelList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
         if (value instanceof MTModel) {
            MTModel m = (MTModel) value;
            String text = m.getTitle();
            // The icon is chosen by the model's type ID at size 24.
            Icon icon = new HiDpiIcon(URLS.createURL("icon:model/24/" + m.getTypeID()));
            renderLabel.setText(text);
            renderLabel.setIcon(icon);
         } else {
            // Elements that are not models are shown by their toString text, with no icon.
            renderLabel.setText(value.toString());
            renderLabel.setIcon(null);
         }
         return renderLabel;
      });
      return modelList;
   }

   private void unlock() {
      disposer.run();
      // performOperation gets an empty string and runs off the Swing event thread.
      SwingWorker worker = new SwingWorker<Void, Void>() {
         @Override
         protected Void doInBackground() throws Exception {
            op.performOperation("");
            return null;
         }

         @Override
         protected void done() {
            // get surfaces a failure of the operation, which is rethrown on the event thread
            // wrapped in RuntimeException.
            try {
               get();
            } catch (InterruptedException | ExecutionException ex) {
               throw new RuntimeException(ex);
            }
         }
      };
      worker.execute();
      // The shell tracks this worker and shows the progress message while it runs.
      shell.showProgress(worker, langBundle.getString("WorkflowTransitionPopup.updatingVersions"));
   }

   private void editApproved() {
      disposer.run();
      // Opens the symbol itself, under the "edit-locked-revision" key, without performing the
      // revision operation.
      shell.edit(symbol, "edit-locked-revision");
   }
}
