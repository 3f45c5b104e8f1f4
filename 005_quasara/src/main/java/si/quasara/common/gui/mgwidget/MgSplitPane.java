/*
 * A split pane that remembers its divider position per user, under "<name>.dividerLocation" in the
 * current user's internal properties. Only panes with a non-empty name take part. addNotify
 * schedules the restore on the event queue. The dividerLocationLoaded flag blocks saving until
 * that restore is done, so positions set earlier cannot overwrite the stored value. removeNotify
 * clears the flag, so adding the pane again restores once more.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JSplitPane;

import si.quasara.blagajna.user.data.User;

public class MgSplitPane extends JSplitPane {
	private boolean dividerLocationLoaded;
	
	public MgSplitPane() {
		super();
	}

	
	public MgSplitPane(int newOrientation) {
		super(newOrientation);
	}

	
	public MgSplitPane(int newOrientation, boolean newContinuousLayout) {
		super(newOrientation, newContinuousLayout);
	}

	
	public MgSplitPane(int newOrientation, Component newLeftComponent,
			Component newRightComponent) {
		super(newOrientation, newLeftComponent, newRightComponent);
	}


	public MgSplitPane(int newOrientation, boolean newContinuousLayout,
			Component newLeftComponent, Component newRightComponent) {
		super(newOrientation, newContinuousLayout, newLeftComponent,
				newRightComponent);
	}

	
	@Override
	public void setDividerLocation(int location) {
		super.setDividerLocation(location);
		if (getName() != null && getName().length() > 0 && dividerLocationLoaded) {
			// What is saved is the location actually in effect after the superclass call.
			User.currentUser().getInternalProperties().setProperty(getName() + ".dividerLocation", getDividerLocation());
		}
	}

	
	@Override
	public void removeNotify() {
		super.removeNotify();
		dividerLocationLoaded = false;
	}


	@Override
	public void addNotify() {
		super.addNotify();
		if (getName() != null && getName().length() > 0 && !dividerLocationLoaded) {
			EventQueue.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					// When nothing is stored yet, the current location is used as the default.
					int storedDividerLocation = User.currentUser().getInternalProperties().getIntProperty(getName() + ".dividerLocation", getDividerLocation());
					// The stored value is clamped to the maximum, for example 600 becomes 450 when
					// the maximum is 450. The flag is only set afterwards, so this restoring call
					// is not saved back.
					setDividerLocation(storedDividerLocation > getMaximumDividerLocation() ? getMaximumDividerLocation() : storedDividerLocation);
					dividerLocationLoaded = true;
				}
			});
		}
	}
	

}
