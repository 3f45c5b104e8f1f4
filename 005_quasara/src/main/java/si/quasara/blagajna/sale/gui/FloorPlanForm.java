/*
 * Draws one Table shape per service point on a DrawingCanvas and keeps a map from each service
 * point to its table. updateForm rebuilds everything from a list. Service points with no stored
 * shape are placed in a grid, and that generated layout is remembered so that updateData later
 * writes a shape back only when it differs from the generated one. A selection that includes a
 * table fires "ServicePointSelected" to registered action listeners. In editable mode the panel
 * also offers printing, instructions, and a right-click menu to switch selected tables between
 * round and rectangular.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.gui.drawingcanvas.DrawingCanvas;
import si.quasara.blagajna.sale.gui.drawingcanvas.Shape;
import si.quasara.blagajna.sale.gui.drawingcanvas.Table;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.ui.MgPopupMenu;

public class FloorPlanForm extends JPanel {

	/**
	 * Grid used for service points without a stored shape: gap between cells, cell width, cell
	 * height, and number of cells per row.
	 */
	public static final int SPACING = 10;
	public static final int WIDTH = 60;
	public static final int HEIGHT = 40;
	public static final int COLS = 10;

	private DrawingCanvas drawingCanvas;
	/**
	 * Filled by updateForm and read by updateData, so updateData only sees service points from the
	 * last updateForm call.
	 */
	private Map<ServicePoint, Table> map = new HashMap<ServicePoint, Table>();
	/**
	 * Generated grid shapes, kept so updateData can tell whether the user actually changed a
	 * generated layout.
	 */
	private Map<ServicePoint, ServicePoint.ShapeData> automaticShapeDatas = new HashMap<ServicePoint, ServicePoint.ShapeData>();
	private MgPopupMenu popupMenu;
	private PopupMenuItemListener popupMenuItemListener;

	public FloorPlanForm(boolean editable) {
		super(new BorderLayout());

		drawingCanvas = new DrawingCanvas(editable);
		// Fires only when the new selection holds at least one Table; clearing the selection or
		// selecting other shapes fires nothing.
		drawingCanvas.addPropertyChangeListener("selectedShapes", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				@SuppressWarnings("unchecked")
				Set<Shape> selectedShapes = (Set<Shape>) evt.getNewValue();
				if (containsTable(selectedShapes)) {
					fireActionPerformed("ServicePointSelected");
				}
			}

			private boolean containsTable(Set<Shape> shapes) {
				for (Shape shape : shapes) {
					if (shape instanceof Table) {
						return true;
					}
				}
				return false;
			}
		});
		add(drawingCanvas);

		if (editable) {
			MgAction printAction = new MgAction(ActionGroup.FILE, I18n.actionI18n(
					"Actions.PrintAction", "&Print", "control P", "Print table", "Print the table", "/icons16/Print_16x16.png")) {
				@Override
				public void performAction(ActionEvent e) {
					drawingCanvas.print();
				}
			};

			JTextArea instructionsTextArea = new JTextArea(I18n.i18n("FloorPlanForm.InstructionsText",
					"* You can move tables around, click on them and then resize them.\n" +
					"* You can select multiple tables at once and resize them all at once.\n" +
					"* By right-clicking on a table, you can change its shape (from rectangular to oval)."));
			instructionsTextArea.setEditable(false);
			instructionsTextArea.setOpaque(false);

			JPanel bottomPanel = new JPanel(new BorderLayout());
			bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			bottomPanel.add(new BorderAlignedPanel(new MgButton(printAction), BorderLayout.SOUTH), BorderLayout.WEST);
			bottomPanel.add(instructionsTextArea, BorderLayout.EAST);
			add(bottomPanel, BorderLayout.SOUTH);

			createPopupMenu();
			drawingCanvas.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Right-click opens the shape menu only when something is selected, since the
					// menu acts on the selection.
					if (e.getButton() == MouseEvent.BUTTON3 && !drawingCanvas.getSelectedShapes().isEmpty()) {
						popupMenu.show(FloorPlanForm.this, e.getX(), e.getY());
					}
				}
			});
		}
	}

	private void createPopupMenu() {
		// Each item's action command matches its label ("Round" or "Square"). The shared listener
		// dispatches on that command, not on the variable that holds the item.
		MgMenuItem squareMenuItem = new MgMenuItem(I18n.widgetI18n("FloorPlanForm.TableType.Round", "Round"), "Round");
		MgMenuItem roundMenuItem = new MgMenuItem(I18n.widgetI18n("FloorPlanForm.TableType.Square", "Square"), "Square");
		popupMenuItemListener = new PopupMenuItemListener();
		squareMenuItem.addActionListener(popupMenuItemListener);
		roundMenuItem.addActionListener(popupMenuItemListener);

		popupMenu = new MgPopupMenu();
		popupMenu.add(squareMenuItem);
		popupMenu.add(roundMenuItem);
	}

	public void updateForm(List<ServicePoint> servicePoints) {
		// All three collections are reset so no table or generated shape from a previous area
		// survives.
		drawingCanvas.clear();
		map.clear();
		automaticShapeDatas.clear();

		// offset counts only auto-placed service points. Example: the 13th one has offset 12,
		// giving column 12%10=2 and row 1, so x=10+2*70=150 and y=10+50*1=60.
		int offset = 0;
		for (ServicePoint servicePoint : servicePoints) {
			ServicePoint.ShapeData shapeData = servicePoint.getShapeData();
			if (shapeData == null) {
				// lay out service points without a stored shape in a grid
				shapeData = new ServicePoint.ShapeData(
						new Rectangle(SPACING + offset%COLS * (WIDTH + SPACING), SPACING + (HEIGHT + SPACING) * (offset/COLS),
								WIDTH, HEIGHT), false);
				automaticShapeDatas.put(servicePoint, shapeData);
				offset++;
			}
			// Created with zero size; the real bounds are applied below from shapeData.
			Table table = new Table(servicePoint, 0, 0); // whatever, we'll set the bounds
			table.setType(shapeData.isRound() ? Table.Type.ELLIPSE : Table.Type.RECTANGLE);
			// A service point without a display colour keeps the table's own (white).
			if (servicePoint.getDisplayColor() != null) {
				table.setColor(servicePoint.getDisplayColor());
			}
			table.setBounds(shapeData.getBounds());
			drawingCanvas.addShape(table);
			map.put(servicePoint, table);
		}
	}

	/**
	 * Copies each table's current bounds and round/rectangle type back to its service point. A
	 * service point with no table in the map is skipped. A service point whose generated shape is
	 * unchanged keeps having no stored shape. One that already had a stored shape is always
	 * rewritten, since its automatic entry is null.
	 */
	public void updateData(List<ServicePoint> servicePoints) {
		for (ServicePoint servicePoint : servicePoints) {
			Table table = map.get(servicePoint);
			ServicePoint.ShapeData automaticShapeData = automaticShapeDatas.get(servicePoint);
			ServicePoint.ShapeData newShapeData = getShapeData(table);
			if (newShapeData != null && !newShapeData.equals(automaticShapeData)) {
				servicePoint.setShapeData(newShapeData);
			}
		}
	}

	/**
	 * Returns null when there is no table, which updateData uses to skip the service point.
	 */
	private ServicePoint.ShapeData getShapeData(Table table) {
		return table == null
				? null
						: new ServicePoint.ShapeData(table.getBounds(), table.getType() == Table.Type.ELLIPSE);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Calls each registered listener synchronously with the same event.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Builds a new set on each call and ignores any selected shape that is not a Table.
	 */
	public Set<ServicePoint> getSelectedServicePoints() {
		Set<ServicePoint> servicePoints = new HashSet<ServicePoint>();
		Set<Shape> shapes = drawingCanvas.getSelectedShapes();
		for (Shape shape : shapes) {
			if (shape instanceof Table) {
				Table table = (Table) shape;
				servicePoints.add(table.getServicePoint());
			}
		}
		return servicePoints;
	}

	/**
	 * Applies the chosen type to every selected table, ignores other commands, then repaints the
	 * canvas once.
	 */
	private class PopupMenuItemListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			for (Shape shape : drawingCanvas.getSelectedShapes()) {
				if (shape instanceof Table) {
					Table table = (Table) shape;
					if ("Square".equals(e.getActionCommand())) {
						table.setType(Table.Type.RECTANGLE);
					} else if ("Round".equals(e.getActionCommand())) {
						table.setType(Table.Type.ELLIPSE);
					}
				}
			}
			drawingCanvas.repaint();
		}
	}
}
