package se.pelrabex.extensions.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Actions of a modeling view shown together, under a name and icon.
 */
public class ModelingActionGroup {

    private final String name;
    private final Icon icon;
    private final boolean toggle;
    private final List<ModelingAction> actions = new ArrayList<>();

    /**
     * @param toggle true if the actions are switched on and off
     */
    public ModelingActionGroup(String name, Icon icon, boolean toggle) {
        this.name = name;
        this.icon = icon;
        this.toggle = toggle;
    }

    public void addModelingAction(ModelingAction action) {
        actions.add(action);
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isToggle() {
        return toggle;
    }

    public List<ModelingAction> getModelingActions() {
        return actions;
    }
}
