/*
 * Modal, undecorated dialog that draws its own title bar and a resize grip, and keeps caller
 * content in an inner frame panel. Dragging the title label moves the dialog, and the close button
 * follows the default close operation. While the dialog is visible, a shading GlassPane sits in
 * the owner's layered pane; it is removed when the dialog is hidden or when windowClosed arrives.
 * When the content counts as a big form in full screen mode, setContentPane and pack size the
 * dialog to the screen or main window instead of packing it.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.ResizeLabel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.ImagePanel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.util.JdkModalDialogBug6568965Fixer;
import si.quasara.common.util.TouchScreenUtils;

public class FullScreenDialog extends JDialog {
	
	public final static Logger LOG = Logger.getLogger(FullScreenDialog.class);
	
	/**
	 * Not referenced by the code shown here.
	 */
	private final static String JSHEET_DIALOG_TOP_MOST_LAYER = "JSheetDialog.topMostLayer";
	
	private JPanel contentPaneFrame;
	private Component contentPane;
	private ResizeLabel resizeLabel;
	private JComponent ownerComponent;
	private GlassPane glassPane;
	private WindowAdapter shadeCloseListener;
	private Icon icon;
	private JLabel titleLabel;
	private JClose closeButton;
	
	public FullScreenDialog(Frame ownerFrame, JComponent owner, String title) throws HeadlessException {
		super(ownerFrame, title, true);
		initDialog(owner);
	}
	
	public FullScreenDialog(Dialog ownerDialog, JComponent owner, String title) throws HeadlessException {
		super(ownerDialog, title, true);
		initDialog(owner);
	}
	
	public FullScreenDialog(Dialog ownerDialog, JComponent owner) throws HeadlessException {
		super(ownerDialog, true);
		initDialog(owner);
	}
	
	public FullScreenDialog(Frame ownerFrame, JComponent owner) throws HeadlessException {
		super(ownerFrame, true);
		initDialog(owner);
	}
	
	/**
	 * The order matters. closeButton, resizeLabel and contentPaneFrame must exist before the
	 * closing calls to setDefaultCloseOperation and setResizable, because the overrides of those
	 * methods use them.
	 */
	private void initDialog(JComponent owner) {
		if(owner==null){
			throw new NullPointerException("owner should not be null!");
		}
		this.ownerComponent = owner;
		// super is called directly because this class's setUndecorated override ignores its
		// argument.
		super.setUndecorated(true);
		
		JPanel contentPane = new ImagePanel(AdvantikConstants.KEYBOARD_BACKGROUND_IMAGE, AdvantikConstants.BACKGROUND_COLOR, null, ImagePanel.StretchMode.FILL);

		contentPane.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

		JPanel titlePanel = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				Color prevColor = g.getColor();
				// The title strip is washed with white at alpha round(255 * 0.6) = 153.
				g.setColor(new Color(255, 255, 255, (int) Math.round(255 * 0.6))); // 60% opacity
				Dimension size = getSize();
				g.fillRect(0, 0, size.width, size.height);
				g.setColor(prevColor);
				super.paintComponent(g);
			}
		};
		
		titlePanel.setBorder(BorderFactory.createCompoundBorder(new MgLineBorder(Color.BLACK, false, false, true, false), BorderFactory.createEmptyBorder(0, 10, 0, 10)));
		
		contentPane.add(titlePanel,BorderLayout.NORTH);
		
		titleLabel = createTitleLabel(getTitle());
		titlePanel.add(titleLabel, BorderLayout.CENTER);
		
		{
			MoveMouseAdapter moveMouseAdapter = new MoveMouseAdapter(this);
			titleLabel.addMouseListener(moveMouseAdapter);
			titleLabel.addMouseMotionListener(moveMouseAdapter);
		}
		
		closeButton = new JClose();
		closeButton.setFocusable(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setBorderPainted(false);
		closeButton.setIconVisible(true);
		closeButton.setTextVisible(false);
		closeButton.setMargin(new Insets(0, 0, 0, 0));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// DO_NOTHING_ON_CLOSE matches no case, so a click does nothing; in that mode the
				// button is also hidden by setDefaultCloseOperation.
				switch (getDefaultCloseOperation()) {
					case DISPOSE_ON_CLOSE:
						dispose();
						break;
					case HIDE_ON_CLOSE:
						setVisible(false);
						break;
				}
			}
		});
		
		titlePanel.add(closeButton, BorderLayout.EAST);
		
		contentPaneFrame = new JPanel(new BorderLayout());
		contentPane.add(contentPaneFrame);
		
		ResizeMouseAdapter resizeMouseAdapter = new ResizeMouseAdapter();
		resizeLabel = new ResizeLabel();
		
		resizeLabel.addMouseListener(resizeMouseAdapter);
		resizeLabel.addMouseMotionListener(resizeMouseAdapter);
		
		contentPane.add(new RightAlignedPanel(resizeLabel), BorderLayout.SOUTH);
		
		// super is used here so the decorated panel becomes the real content pane. This class's
		// own setContentPane instead puts caller content inside contentPaneFrame.
		super.setContentPane(contentPane);
		
		// The owner's decoration state decides whether the dialog frame gets the same touch screen
		// decoration.
		if(TouchScreenUtils.isDecorated(ownerComponent)){
			TouchScreenUtils.decorate(contentPane);
		}
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
	}
	
	@Override
	public void setDefaultCloseOperation(int operation) {
		super.setDefaultCloseOperation(operation);
		// The close button is shown only for operations it can carry out.
		closeButton.setVisible(operation != DO_NOTHING_ON_CLOSE);
	}
	
	@Override
	public void setVisible(boolean visible) {
		
		// Returning early on an unchanged state stops a second glass pane and listener from being
		// added.
		if(isVisible() == visible) {
			return;
		}
		
		// Shade the owner window while this dialog is shown
		if(visible){
			
			JRootPane ownerRootPane = getOwnerRootPane();
			
			// The shade goes in before super.setVisible(true), because that call blocks for a
			// modal dialog until the dialog is hidden.
			glassPane = new GlassPane(true);
			
			// DRAG_LAYER places the shade above the owner's ordinary content, so it also catches
			// the owner's mouse input.
			ownerRootPane.getLayeredPane().add(glassPane,JLayeredPane.DRAG_LAYER);
			
			glassPane.setSize(ownerRootPane.getSize());
			glassPane.setVisible(true);
			
			// The shade is removed on hide or on windowClosed, which follows dispose. The listener
			// removes itself so each one runs only once.
			shadeCloseListener = new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					removeWindowListener(this);
					removeShade();
				}
			};
			addWindowListener(shadeCloseListener);
		}
		
		super.setVisible(visible);
		
		if(!visible){
			removeShade();
			/*
			 * To handle the bug:
			 * AWT: Modal dialog does not return blocked thread to the EDT if it is interrupted
			 */
			JdkModalDialogBug6568965Fixer.cleanupAfterHide(this);
		}
		
	}
	
	private void removeShade() {
		removeWindowListener(shadeCloseListener);
		shadeCloseListener = null;
		if(glassPane == null) {
			return;
		}
		JRootPane ownerRootPane = getOwnerRootPane();
		ownerRootPane.getLayeredPane().remove(glassPane);
		ownerRootPane.repaint();
		glassPane = null;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		/*
		 * To handle the bug:
		 * AWT: Modal dialog does not return blocked thread to the EDT if it is interrupted
		 */
		JdkModalDialogBug6568965Fixer.cleanupAfterHide(this);
	}
	
	public JComponent getOwnerComponent() {
		return ownerComponent;
	}
	
	/**
	 * Only Swing owners are supported. A plain AWT Frame or Dialog owner makes shading fail with
	 * IllegalStateException.
	 */
	private JRootPane getOwnerRootPane() {
		Window ownerWindow = getOwner();
		if(ownerWindow instanceof JFrame) {
			JFrame frame = (JFrame) ownerWindow;
			return frame.getRootPane();
		}
		
		if(ownerWindow instanceof JDialog) {
			JDialog dialog = (JDialog) ownerWindow;
			return dialog.getRootPane();
		}
		
		throw new IllegalStateException("ownerWindow is neither a JFrame nor a JDialog");
	}
	
	@Override
	public void setUndecorated(boolean undecorated) {
		// Ignored - we already handled undecorating in a custom manner
	}
	
	@Override
	public void setResizable(boolean resizable){
		// Resizability is expressed only by whether the grip is visible; super.setResizable is
		// never called. When the grip is hidden, 5 px of bottom padding replaces it under the
		// content.
		resizeLabel.setVisible(resizable);
		contentPaneFrame.setBorder(BorderFactory.createEmptyBorder(0, 0, resizable?0:5, 0));
	}
	
	@Override
	public boolean isResizable() {
		return resizeLabel.isVisible();
	}
	
	@Override
	public void setContentPane(Container contentPane) {
		if(contentPane == null) {
			throw new NullPointerException("contentPane is null");
		}
		
		if(this.contentPane != null){
			contentPaneFrame.remove(this.contentPane);
		}
		
		this.contentPane = contentPane;
		contentPaneFrame.add(contentPane);
		
		if(isContentPaneBig()){
			maximize();
		}
	}
	
	/**
	 * Returns indication whether the content pane is a big POS form and the
	 * workstation runs in full screen mode, so the dialog is maximized.
	 * @return True if big content in full screen mode and false otherwise.
	 */
	public boolean isContentPaneBig(){
		return MgWidgetUtils.isBigPosForm(contentPane) && Workstation.currentWorkstation().isFullScreenMode();
	}
	
	private JLabel createTitleLabel(String title) {
		JLabel titleLabel = new JLabel(title) {
			// setForeground is overridden with an empty body, so any requested colour change on
			// the title is ignored.
			public void setForeground(Color fg) {
			}
			
			public void setFont(Font font) {
				// Each call scales the given font by 1.25; for example, 12 pt becomes 15 pt.
				// Passing the label's own current font back in would therefore keep enlarging it.
				super.setFont(font.deriveFont(1.25f * font.getSize2D()));
			}
		};
		
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titleLabel.setIconTextGap(10);
		titleLabel.putClientProperty("Touchable", true);
		return titleLabel;
	}
	
	public void setIcon(Icon icon) {
		this.icon = icon;
		titleLabel.setIcon(icon);
	}
	
	// Sizes the dialog to the screen, or to the main window area when full screen is emulated
	private void maximize(){
		// A maximized dialog is never user-resizable, and the resize adapter also refuses big
		// content.
		setResizable(false);
		
		// simulate with reduced dimensions
		if(Application.isFullScreenEmulated()){
			java.awt.Point point = Application.getMainWindow().getLocation();
			// With emulation and a main window at (0, 0) sized 1024x768, the dialog goes to (28,
			// 90) with size 968x688.
			setLocation(new java.awt.Point(point.x+28, point.y+90));
			Dimension size = Application.getMainWindow().getSize();
			setSize(new Dimension(size.width-56, size.height-80));
		}else{
			setSize(Toolkit.getDefaultToolkit().getScreenSize());
		}
	}
	
	@Override
	public void pack(){
		// Big content in full screen mode skips preferred-size packing and fills the screen or
		// main window instead.
		if(isContentPaneBig()){
			maximize();
		}else{
			super.pack();
		}
	}
	
	private class ResizeMouseAdapter extends MouseAdapter implements MouseMotionListener {
		
		/**
		 * This is the vector from the pointer to the dialog's bottom-right corner at press time.
		 * It stays set after release, since mouseReleased does nothing.
		 */
		private Point clickOffset;
		
		@Override
		public void mousePressed(MouseEvent e) {
			
			if(isContentPaneBig()){
				return;
			}
			
			if(isEnabled()){
				Component resizePanel = (Component) e.getSource();
				// getLocationOnScreen and getSize here refer to the enclosing dialog, not the grip
				// label.
				Point bottomRightCornerLocation = new Point(getLocationOnScreen().x + getSize().width, getLocationOnScreen().y + getSize().height);
				Point mouseLocation = new Point(resizePanel.getLocationOnScreen().x + e.getPoint().x, resizePanel.getLocationOnScreen().y + e.getPoint().y);
				clickOffset = new Point(bottomRightCornerLocation.x - mouseLocation.x, bottomRightCornerLocation.y - mouseLocation.y);
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			
			if(isContentPaneBig()){
				return;
			}
			
			if(clickOffset == null) {
				return;
			}
			
			if(isEnabled()){
				Component resizePanel = (Component) e.getSource();
				Point mouseLocation = new Point(resizePanel.getLocationOnScreen().x + e.getPoint().x, resizePanel.getLocationOnScreen().y + e.getPoint().y);
				int panelX = getLocationOnScreen().x;
				int panelY = getLocationOnScreen().y;
				// The corner stays at the press offset from the pointer. For example, a dialog at
				// (100, 100) sized 400x300 pressed at (495, 395) gives an offset of (5, 5);
				// dragging to (595, 445) then gives 500x350 before clamping between the minimum
				// and maximum sizes.
				setSize(MgWidgetUtils.minmax(getMinimumSize(), new Dimension(mouseLocation.x + clickOffset.x - panelX, mouseLocation.y + clickOffset.y - panelY), getMaximumSize()));
			}
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
		}
		
		/**
		 * This is the adapter's own check, so the grip only works while resizeLabel is visible.
		 */
		public boolean isEnabled(){
			return resizeLabel.isVisible();
		}
		
	}
	
	/*
	 * Moves the dialog while the title is dragged.
	 */
	private static class MoveMouseAdapter extends MouseAdapter implements MouseMotionListener {
		
		private FullScreenDialog dialog;
		private Point startMouseLocation;
		private Point startComponentLocation;
		
		public MoveMouseAdapter(FullScreenDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			// Screen pointer positions are used rather than event coordinates, because the label
			// moves with the dialog; this keeps the move itself from shifting the offset.
			startMouseLocation = MouseInfo.getPointerInfo().getLocation();
			startComponentLocation = dialog.getLocation();
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			if(startMouseLocation == null) {
				return;
			}
			
			Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
			
			Point offset = new Point(mouseLocation.x - startMouseLocation.x,
									 mouseLocation.y - startMouseLocation.y);
			
			// For example, a press at (300, 200) with the dialog at (100, 50), followed by a drag
			// to (340, 180), gives an offset of (40, -20) and moves the dialog to (140, 30).
			Point newLoc = new Point(startComponentLocation.x + offset.x,
									 startComponentLocation.y + offset.y);
			
			dialog.setLocation(newLoc.x, newLoc.y);
		}
		
	}
	
}
